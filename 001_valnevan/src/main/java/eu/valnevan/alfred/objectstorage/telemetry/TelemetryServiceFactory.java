/*
 * Picks the telemetry implementation at runtime. If Micrometer's Metrics class can be loaded, it
 * returns a Micrometer-backed service, otherwise a no-op one. Access goes through a lazily created
 * singleton.
 */
package eu.valnevan.alfred.objectstorage.telemetry;

import java.util.Map;

import org.springframework.util.ClassUtils;

public class TelemetryServiceFactory {

    /**
     * Checked once, when the class initialises, using the class loader that loaded
     * TelemetryConstants. This keeps MicrometerTelemetryService from being loaded when Micrometer
     * is absent.
     */
    private static final boolean isMicrometerPresent = ClassUtils.isPresent(
        "io.micrometer.core.instrument.Metrics",
        TelemetryConstants.class.getClassLoader());

    private static TelemetryServiceFactory instance = null;

    private TelemetryServiceFactory() {
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized TelemetryServiceFactory getInstance() {
        if (instance == null) {
            instance = new TelemetryServiceFactory();
        }
        return instance;
    }

    /**
     * Each call builds a new service; only the factory itself is shared.
     */
    public TelemetryService createTelemetryService(Map<String, String> commonTags) {
        if (isMicrometerPresent) {
            return new MicrometerTelemetryService(commonTags);
        }
        return new NullTelemetryService();
    }

}
