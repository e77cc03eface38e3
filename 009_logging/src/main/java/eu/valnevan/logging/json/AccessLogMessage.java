/*
 * Holds one access-log entry as an immutable Lombok value with a builder; toJson turns it into a
 * JSON object through one shared Jackson ObjectMapper, via the getters Lombok generates.
 */
package eu.valnevan.logging.json;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;

import lombok.Builder;
import lombok.Value;

/**
 * One line of the access log, written as one JSON object.
 */
@Value
@Builder
public class AccessLogMessage {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    String time;
    BigDecimal timestamp;
    int responseStatus;
    String type;
    BigDecimal requestTime;
    String requestMethod;
    String remoteAddr;
    String requestUri;

    public String toJson() throws IOException {
        return MAPPER.writeValueAsString(this);
    }
}
