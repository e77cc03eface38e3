/*
 * Micrometer-backed telemetry is used when Micrometer's Metrics class is visible to this class's
 * loader, otherwise the no-op service.
 */
package eu.valnevan.alfred.inflow.backend.server.telemetry;

import java.util.Map;

import org.springframework.util.ClassUtils;

public class TelemetryServiceFactory {

    /**
     * Evaluated once, at class initialisation.
     */
    private static final boolean isMicrometerPresent = ClassUtils.isPresent(
            "io.micrometer.core.instrument.Metrics",
            TelemetryServiceFactory.class.getClassLoader()
    );

    public TelemetryService createTelemetryService(Map<String, String> commonTags) {
        if (isMicrometerPresent) {
            return new MicrometerTelemetryService(commonTags);
        } else {
            return new NoopTelemetryService();
        }
    }
}
