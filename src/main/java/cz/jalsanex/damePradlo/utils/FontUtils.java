package cz.jalsanex.damePradlo.utils;

import javafx.scene.control.Labeled;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

public class FontUtils {

    /**
     * The largest size, up to the font's own size and at least 1, at which the text is no wider
     * than maxWidth.
     */
    public static Integer findFontSizeThatCanFit(Font font, String text, int maxWidth) {
        Text measured = new Text(text == null ? "" : text);
        int size = (int) font.getSize();
        for (; size > 1; size--) {
            measured.setFont(new Font(font.getName(), size));
            if (measured.getLayoutBounds().getWidth() <= maxWidth) {
                break;
            }
        }
        return Math.max(size, 1);
    }

    public static Font getFontThatCanFit(Font font, Labeled labeled) {
        return getFontThatCanFit(font, labeled.getText(), labeled.getPrefWidth());
    }

    public static Font getFontThatCanFit(Font font, String text, double maxWidth) {
        return new Font(font.getName(), findFontSizeThatCanFit(font, text, (int) maxWidth));
    }
}
