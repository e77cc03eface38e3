package eu.valnevan.logging.json;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Formats the time values of JSON log messages.
 */
public final class ValnevanJsonUtil {

    private ValnevanJsonUtil() {
    }

    /**
     * ISO-8601 local date and time, e.g. "2026-12-17T09:12:37.123".
     */
    public static String formatLocalDateTime(LocalDateTime localDateTime) {
        return localDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    }

    /**
     * Milliseconds as seconds with millisecond precision: an epoch time in milliseconds gives the
     * epoch seconds (1734430357123 gives 1734430357.123), a duration of 15 ms gives 0.015.
     */
    public static BigDecimal getTimestamp(long millis) {
        return BigDecimal.valueOf(millis, 3);
    }
}
