/*
 * Turns text into a double, giving back a caller-chosen fallback whenever the text is null, empty
 * or not a number.
 */
package app.numbers;

import kotlin.text.StringsKt;

/*
 * Parses numeric text.
 */
public final class DoubleParser {
    public static final double parseDoubleOrDefault(String text, double fallback) {
        if (text != null && text.length() != 0) {
            Double parsed = StringsKt.toDoubleOrNull(text);
            if (parsed != null) {
                fallback = parsed;
            }
        }
        return fallback;
    }

    /**
     * Uses 0.0 as the fallback.
     */
    public static double parseDoubleOrDefault(String text) {
        return parseDoubleOrDefault(text, 0.0);
    }

    // Default-argument bridge: bit 0 of the mask selects the default fallback of 0.0.
    public static double parseDoubleOrDefault$default(String text, double fallback, int mask, Object marker) {
        return parseDoubleOrDefault(text, (mask & 1) != 0 ? 0.0 : fallback);
    }
}
