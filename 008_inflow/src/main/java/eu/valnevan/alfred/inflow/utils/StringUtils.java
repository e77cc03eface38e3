package eu.valnevan.alfred.inflow.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean nullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * True when the string holds at least one non-whitespace character.
     */
    public static boolean hasText(String s) {
        return s != null && !s.trim().isEmpty();
    }

    /**
     * Splits on the literal separator and drops the empty parts: "a//b/" with "/" gives [a, b].
     * A null or empty string gives an empty array.
     */
    public static String[] splitAndRemoveEmpty(String s, String separator) {
        List<String> parts = new ArrayList<>();
        if (s != null) {
            for (String part : s.split(java.util.regex.Pattern.quote(separator))) {
                if (!part.isEmpty()) {
                    parts.add(part);
                }
            }
        }
        return parts.toArray(new String[0]);
    }

    /**
     * The elements' toString joined by the separator; a null collection gives "null".
     */
    public static String toString(Collection<?> collection, String separator) {
        if (collection == null) {
            return "null";
        }
        return collection.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }
}
