/*
 * A JavaFX control that only holds state, a progress value, a ring width and an indeterminate
 * flag, while RingProgressIndicatorSkin draws it by listening to these three properties through
 * the package-private accessors. Calling setProgress leaves the spinning state, while
 * makeIndeterminate keeps the stored progress for later.
 */
package cz.jalsanex.damePradlo.elements.ProgressIndicator;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;

/**
 * A ring that fills with the progress in percent, or spins while indeterminate.
 */
public class RingProgressIndicator extends Control {
    private final IntegerProperty progress = new SimpleIntegerProperty(0);
    private final IntegerProperty ringWidth = new SimpleIntegerProperty(100);
    private final BooleanProperty indeterminate = new SimpleBooleanProperty(false);

    @Override
    protected Skin<?> createDefaultSkin() {
        // The default skin draws a 1 px track and fills the ring clockwise.
        return new RingProgressIndicatorSkin(this, 1, false);
    }

    public void setProgress(int progress) {
        // Clearing the flag first makes the skin redraw the filled ring; values outside 0 to 100
        // are kept here and clamped only when drawn.
        this.indeterminate.set(false);
        this.progress.set(progress);
    }

    public void makeIndeterminate() {
        indeterminate.set(true);
    }

    public void setRingWidth(int ringWidth) {
        this.ringWidth.set(ringWidth);
    }

    IntegerProperty progressProperty() {
        return progress;
    }

    IntegerProperty ringWidthProperty() {
        return ringWidth;
    }

    BooleanProperty indeterminateProperty() {
        return indeterminate;
    }
}
