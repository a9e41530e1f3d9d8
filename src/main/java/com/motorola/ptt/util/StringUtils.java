/*
 * Static string helpers: splitting comma separated values, stripping accents for search, deriving
 * an upper-case section letter from a name, and trimming, each passing null through or mapping it
 * to an empty result.
 */
package com.motorola.ptt.util;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * String helpers for lists, search and section indexes.
 */
public class StringUtils {

    /**
     * Splits comma separated values, trimming each and leaving out empty ones; null gives an
     * empty list.
     */
    public static List<String> cslToList(String csl) {
        List<String> result = new ArrayList<>();
        if (csl != null) {
            // e.g. " a, ,b " gives [a, b].
            for (String value : csl.split(",")) {
                String trimmed = value.trim();
                if (!trimmed.isEmpty()) {
                    result.add(trimmed);
                }
            }
        }
        return result;
    }

    /**
     * The text without accents ("Ação" gives "Acao"); null stays null.
     */
    public static String getNormalizedString(String text) {
        if (text == null) {
            return null;
        }
        // NFD splits each accented letter into its base letter plus combining marks, and \p{M}
        // removes the marks.
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /**
     * The section index of a name: its first letter without accent, upper case, or "#" when the
     * name does not start with a letter.
     */
    public static String getNormalizedIndex(String name) {
        String normalized = getNormalizedString(name);
        // e.g. "Émile" gives "E", while "1st" and "" give "#".
        if (normalized == null || normalized.isEmpty()
                || !Character.isLetter(normalized.charAt(0))) {
            return "#";
        }
        // Upper-cased in the default locale, so the result can differ between locales, as with "i"
        // in Turkish.
        return normalized.substring(0, 1).toUpperCase(Locale.getDefault());
    }

    /**
     * The text without leading and trailing white space; null stays null.
     */
    public static String getStringWithoutEmptySpaces(String text) {
        return text == null ? null : text.trim();
    }
}
