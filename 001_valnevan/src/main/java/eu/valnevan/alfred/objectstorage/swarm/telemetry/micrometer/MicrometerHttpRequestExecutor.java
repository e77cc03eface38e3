/*
 * Records a Micrometer timer around each request that the HttpClient's executor sends. The Builder
 * takes the registry and optional extra tags, and it is the only way to create the executor.
 * execute starts a sample, hands the request to the parent class, and stops the sample in a
 * finally block on a timer registered for that tag combination, so requests that throw are timed
 * too.
 */
package eu.valnevan.alfred.objectstorage.swarm.telemetry.micrometer;

import eu.valnevan.alfred.objectstorage.telemetry.TelemetryConstants;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;

import java.io.IOException;

import org.apache.http.HttpClientConnection;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.protocol.HttpRequestExecutor;

/**
 * Times every request the HttpClient sends as {@link TelemetryConstants#KEY_REQUEST}, tagged with the
 * method, the status ("UNKNOWN" when no response came) and the target (scheme_host_port).
 */
public class MicrometerHttpRequestExecutor extends HttpRequestExecutor {

    private static final String UNKNOWN = "UNKNOWN";

    private final MeterRegistry registry;
    private final Iterable<Tag> tags;

    /**
     * Private so that instances come only from the Builder.
     */
    private MicrometerHttpRequestExecutor(MeterRegistry registry, Iterable<Tag> tags) {
        this.registry = registry;
        this.tags = tags;
    }

    public static Builder builder(MeterRegistry registry) {
        return new Builder(registry);
    }

    @Override
    public HttpResponse execute(HttpRequest request, HttpClientConnection conn, HttpContext context)
            throws IOException, HttpException {
        Timer.Sample sample = Timer.start(registry);
        // Stays UNKNOWN when the parent execute throws before any response exists.
        String status = UNKNOWN;
        try {
            HttpResponse response = super.execute(request, conn, context);
            status = Integer.toString(response.getStatusLine().getStatusCode());
            return response;
        } finally {
            HttpHost target = HttpCoreContext.adapt(context).getTargetHost();
            String targetTag = target == null ? UNKNOWN
                    : target.getSchemeName() + "_" + target.getHostName() + "_" + target.getPort();
            // Registering with the same name and tags returns the timer already in the registry,
            // so every request with the same method, status and target adds to one timer. The
            // builder's extra tags come first.
            sample.stop(Timer.builder(TelemetryConstants.KEY_REQUEST)
                    .description("Duration of Apache HttpClient request execution")
                    .tags(Tags.of(tags)
                            .and(TelemetryConstants.TAG_KEY_METHOD, request.getRequestLine().getMethod())
                            .and(TelemetryConstants.TAG_KEY_STATUS, status)
                            .and(TelemetryConstants.TAG_KEY_TARGET, targetTag))
                    .register(registry));
        }
    }

    public static class Builder {

        private final MeterRegistry registry;
        /**
         * Without a call to tags, the timers carry only method, status and target.
         */
        private Iterable<Tag> tags = Tags.empty();

        private Builder(MeterRegistry registry) {
            this.registry = registry;
        }

        /**
         * Replaces any tags set earlier rather than adding to them.
         */
        public Builder tags(Iterable<Tag> tags) {
            this.tags = tags;
            return this;
        }

        public MicrometerHttpRequestExecutor build() {
            return new MicrometerHttpRequestExecutor(registry, tags);
        }
    }
}
