package eu.valnevan.alfred.objectstorage.util;

/**
 * Null-safe string checks.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * True for null, empty or whitespace only.
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * True when the value holds at least one non-whitespace character.
     */
    public static boolean hasText(String value) {
        return !isBlank(value);
    }

    /**
     * The value without leading and trailing whitespace; null stays null.
     */
    public static String trim(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * The trimmed value, or null when that is empty.
     */
    public static String trimToNull(String value) {
        String trimmed = trim(value);
        return trimmed == null || trimmed.isEmpty() ? null : trimmed;
    }
}
