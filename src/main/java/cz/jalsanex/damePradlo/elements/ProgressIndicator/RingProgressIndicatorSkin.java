/*
 * Draws a RingProgressIndicator as a grey circular track under a coloured arc, with a percent
 * label in the middle, or spins a quarter arc while indeterminate. The constructor builds the
 * nodes once and registers listeners on the control's three properties. Each property change, and
 * each new label format, runs update, which resizes everything from the ring width and switches
 * between the spinning and filled states.
 */
package cz.jalsanex.damePradlo.elements.ProgressIndicator;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.scene.Group;
import javafx.scene.control.Label;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

public class RingProgressIndicatorSkin extends SkinBase<RingProgressIndicator> {
    private final Circle track = new Circle();
    private final Arc arc = new Arc();
    private final Label label = new Label();
    private final Group ring = new Group(track, arc);
    private final RotateTransition spin = new RotateTransition(Duration.seconds(1), ring);
    private final boolean counterClockwise;
    private String labelFormat = "%d%%";

    /**
     * @param trackWidth width in px of the grey track under the filling arc
     * @param counterClockwise false fills the ring clockwise from the top
     */
    public RingProgressIndicatorSkin(RingProgressIndicator indicator, int trackWidth, boolean counterClockwise) {
        super(indicator);
        this.counterClockwise = counterClockwise;
        track.setFill(null);
        track.setStroke(Color.LIGHTGRAY);
        track.setStrokeWidth(trackWidth);
        arc.setFill(null);
        arc.setType(ArcType.OPEN);
        arc.setStroke(Color.web("#1e88e5"));
        // Angle 90 is the top of the ring, and negative lengths run clockwise from there.
        arc.setStartAngle(90);
        spin.setByAngle(360);
        spin.setCycleCount(Animation.INDEFINITE);
        spin.setInterpolator(Interpolator.LINEAR);
        // Replaces the nodes of the skin this one succeeds.
        getChildren().setAll(new StackPane(ring, label));
        registerChangeListener(indicator.progressProperty(), o -> update());
        registerChangeListener(indicator.ringWidthProperty(), o -> update());
        registerChangeListener(indicator.indeterminateProperty(), o -> update());
        update();
    }

    public void setLabelFormat(String labelFormat) {
        this.labelFormat = labelFormat;
        update();
    }

    private void update() {
        RingProgressIndicator indicator = getSkinnable();
        // The stroke is a tenth of the ring width and the radius leaves room for it: width 100
        // gives stroke 10 and radius (100 - 10) / 2 = 45.
        double stroke = indicator.ringWidthProperty().get() / 10.0;
        double radius = (indicator.ringWidthProperty().get() - stroke) / 2;
        track.setRadius(radius);
        arc.setRadiusX(radius);
        arc.setRadiusY(radius);
        arc.setStrokeWidth(stroke);
        if (indicator.indeterminateProperty().get()) {
            arc.setLength(-90);
            label.setText("");
            spin.play();
        } else {
            spin.stop();
            // Resets the angle the spin left behind so the filled arc starts at the top again.
            ring.setRotate(0);
            int progress = Math.max(0, Math.min(100, indicator.progressProperty().get()));
            // At 3.6 degrees per percent, 25 gives -90, a clockwise quarter ring, or +90 when
            // counterClockwise is set.
            arc.setLength((counterClockwise ? 3.6 : -3.6) * progress);
            label.setText(String.format(labelFormat, progress));
        }
    }
}
