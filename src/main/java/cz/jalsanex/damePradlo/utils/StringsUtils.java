package cz.jalsanex.damePradlo.utils;

import java.util.HashMap;
import java.util.Locale;

public class StringsUtils {

    /**
     * The text under key in the loaded language file; the key itself when there is no such text,
     * so untranslated status messages and config texts still show.
     */
    public static String getTranslatedString(HashMap<String, Object> strings, String key) {
        if (strings == null || !strings.containsKey(key)) {
            return key;
        }
        return String.valueOf(strings.get(key));
    }

    /**
     * Two decimals with a decimal comma, e.g. 12.5 gives "12,50".
     */
    public static String formatCurrency(double value) {
        return String.format(Locale.GERMANY, "%.2f", value);
    }
}
