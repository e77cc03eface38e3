package eu.valnevan.alfred.objectstorage.swarm.http;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HttpUtil {

    private static final Logger LOG = LoggerFactory.getLogger(HttpUtil.class);

    private HttpUtil() {
    }

    /**
     * Closes the response and so releases its connection. Null is ignored, a failure is only logged,
     * and closing an already closed response does nothing.
     */
    public static void close(CloseableHttpResponse response) {
        if (response == null) {
            return;
        }
        try {
            response.close();
        } catch (IOException e) {
            LOG.debug("Failed to close response: {}", e.getMessage());
        }
    }
}
