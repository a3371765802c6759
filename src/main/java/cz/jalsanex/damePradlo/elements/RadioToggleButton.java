package cz.jalsanex.damePradlo.elements;

import javafx.scene.control.ToggleButton;

/**
 * A toggle button that behaves like a radio button: pressing the selected one again keeps it
 * selected.
 */
public class RadioToggleButton extends ToggleButton {

    @Override
    public void fire() {
        if (getToggleGroup() == null || !isSelected()) {
            super.fire();
        }
    }
}
