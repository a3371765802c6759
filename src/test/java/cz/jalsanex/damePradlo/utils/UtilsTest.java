/*
 * Checks helpers that need no kiosk: translation lookup with fallback to the key, currency
 * formatting, shrinking a font until text fits a width, and the coin channel mask string.
 * Registering the primary stage starts the JavaFX toolkit before any Font is built and measured.
 */
package cz.jalsanex.damePradlo.utils;

import cz.jalsanex.damePradlo.models.EnabledChannels;

import java.util.HashMap;

import javafx.scene.text.Font;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UtilsTest {

    @BeforeAll
    static void startToolkit() throws Exception {
        FxToolkit.registerPrimaryStage();
    }

    @Test
    void translationFallsBackToTheKey() {
        HashMap<String, Object> strings = new HashMap<>();
        strings.put("Back", "Zpět");
        assertEquals("Zpět", StringsUtils.getTranslatedString(strings, "Back"));
        assertEquals("Machine Free", StringsUtils.getTranslatedString(strings, "Machine Free"));
        assertEquals("Back", StringsUtils.getTranslatedString(null, "Back"));
        // The output uses a comma as the decimal separator and has no thousands grouping or
        // currency sign.
        assertEquals("1234,50", StringsUtils.formatCurrency(1234.5));
    }

    @Test
    void fontShrinksUntilTheTextFits() {
        Font font = new Font(60);
        assertEquals(60, FontUtils.findFontSizeThatCanFit(font, "OK", 1000));
        int size = FontUtils.findFontSizeThatCanFit(font, "A rather long button text", 300);
        assertTrue(size < 60 && size > 1, "size " + size);
        // Starting one size above the found size must not come out larger than the found size.
        assertTrue(FontUtils.getFontThatCanFit(new Font(size + 1), "A rather long button text", 300).getSize() <= size);
        // A width of 0 can never fit, so the search stops at size 1.
        assertEquals(1, FontUtils.findFontSizeThatCanFit(font, "Too wide", 0));
    }

    @Test
    void inhibitMaskPutsChannelOneInBitZeroOfTheFirstByte() {
        EnabledChannels channels = new EnabledChannels();
        channels.setChannel1(true);
        channels.setChannel2(true);
        channels.setChannel3(true);
        channels.setChannel9(true);
        // Channels 1 to 3 set the low three bits of the first byte (00000111), and channel 9 sets
        // bit 0 of the second byte; each byte is written most significant bit first.
        assertEquals("0000011100000001", PaymentUtils.getChannelsBinaryString(channels));
    }
}
