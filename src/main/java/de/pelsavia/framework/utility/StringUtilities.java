package de.pelsavia.framework.utility;

import java.util.Locale;

public class StringUtilities extends BasicClass {

    /**
     * @return true, wenn der String nur aus Ziffern besteht
     */
    public boolean isStringNumeric(String str) {
        return str != null && str.matches("\\d+");
    }

    /**
     * Ersetzt jedes Vorkommen von pattern (als Text, nicht als Regex) durch replacement.
     */
    public String replaceStringPattern(String text, String pattern, String replacement) {
        if (text == null || pattern == null || replacement == null) {
            return text;
        }
        return text.replace(pattern, replacement);
    }

    public String toLowerCase(String str) {
        if (str == null) {
            return null;
        }
        return str.toLowerCase(Locale.ROOT);
    }
}
