package eu.valnevan.alfred.inflow.backend.server.telemetry.util;

import eu.valnevan.alfred.inflow.utils.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentDataParserUtils {

    private ContentDataParserUtils() {

    }

    /**
     * Extracts size from contentUrl string from node metadata. See {@link #extractSize(String)} for more
     * information
     *
     * @param contentData the contentUrl (or contentData) string from node metadata
     * @return the size of the content in bytes or <code>null</code> if it could not be found or the size could not be
     * parsed (as it is a number).
     * @see #extractSize(String)
     */
    public static Long extractSizeSafe(String contentData) {
        try {
            return extractSize(contentData);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Extracts size from contentUrl string from node metadata,
     *
     * @param contentData the contentUrl (or contentData) string from node metadata
     * @return the size of the content in bytes or <code>null</code> if it could not be found.
     * @throws NumberFormatException if the size could not be parsed (as it is a number)
     */
    public static Long extractSize(String contentData) {
        String sizeString = extractField(contentData, ContentDataField.SIZE);
        // A key that is present with an empty value, as in "size=|", gives null instead of a parse
        // failure.
        if (StringUtils.nullOrEmpty(sizeString)) {
            return null;
        }
        // A non-numeric value throws NumberFormatException here; extractSizeSafe turns that into
        // null.
        return Long.parseLong(sizeString);
    }

    /**
     * Extracts specified field from contentData string
     *
     * @param contentData the contentUrl (or contentData) string from node metadata
     * @param field       the field to retrieve
     * @return the value of the field or <code>null</code>.
     */
    public static String extractField(String contentData, ContentDataField field) {
        if (StringUtils.nullOrEmpty(contentData)) {
            return null;
        }

        Matcher matcher = field.getPattern().matcher(contentData);
        if (!matcher.find()) {
            return null;
        }

        // group() is the whole match including "key=", so that prefix is stripped; "size=123"
        // gives "123".
        return matcher.group().replace(field.getKey() + "=", "");
    }

    public enum ContentDataField {
        CONTENT_URL("contentUrl"),
        MIME_TYPE("mimetype"),
        SIZE("size");

        private final Pattern pattern;
        private final String key;

        ContentDataField(String key) {
            this.key = key;
            // The value runs to the next '|' or to the end of the string, and find() uses only the
            // first match.
            this.pattern = Pattern.compile(key + "=([^\\|]*)");
        }

        public String getKey() {
            return key;
        }

        public Pattern getPattern() {
            return pattern;
        }
    }
}
