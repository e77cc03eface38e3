/*
 * Implements TelemetryService by attaching Micrometer meters to connection pool stats, Apache
 * HttpClient request execution, Swarm clusters and AWS S3 client builders. The common tags are
 * turned into Tag objects once, in the constructor. Every binder and collector then shares that
 * tag list and the one registry. Each monitor method hands back its argument (or the same builder,
 * now configured), so callers can wrap an object inline where it is created.
 */
package eu.valnevan.alfred.objectstorage.telemetry;

import com.amazonaws.metrics.RequestMetricCollector;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import eu.valnevan.alfred.objectstorage.s3.telemetry.micrometer.CompositeRequestMetricCollector;
import eu.valnevan.alfred.objectstorage.s3.telemetry.micrometer.S3HttpClientMetricCollector;
import eu.valnevan.alfred.objectstorage.s3.telemetry.micrometer.S3HttpPoolMetricCollector;
import eu.valnevan.alfred.objectstorage.swarm.http.HttpClientConnectionPoolStats;
import eu.valnevan.alfred.objectstorage.swarm.model.SwarmCluster;
import eu.valnevan.alfred.objectstorage.swarm.telemetry.micrometer.HttpClientConnectionPoolMeterBinder;
import eu.valnevan.alfred.objectstorage.swarm.telemetry.micrometer.MicrometerHttpRequestExecutor;
import eu.valnevan.alfred.objectstorage.swarm.telemetry.micrometer.SwarmClusterMeterBinder;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tag;

import java.util.Map;
import java.util.stream.Collectors;

import org.alfresco.util.PropertyCheck;
import org.apache.http.impl.client.HttpClientBuilder;

public class MicrometerTelemetryService implements TelemetryService {

    private final MeterRegistry registry;
    private final Iterable<Tag> commonTags;

    /**
     * Registers on Micrometer's global registry, so the meters show up wherever that registry is
     * exported.
     */
    public MicrometerTelemetryService(Map<String, String> commonTags) {
        this(Metrics.globalRegistry, commonTags);
    }

    /**
     * The registry is mandatory. A null commonTags map fails with a NullPointerException at
     * entrySet, and an empty map yields no extra tags.
     */
    MicrometerTelemetryService(MeterRegistry registry, Map<String, String> commonTags) {
        PropertyCheck.mandatory(this, "meterRegistry", registry);
        this.registry = registry;
        this.commonTags = commonTags.entrySet()
            .stream()
            .map((e) -> Tag.of(e.getKey(), e.getValue()))
            .collect(Collectors.toList());
    }

    /**
     * Binds the pool meters and returns the same instance typed as R, so the caller keeps the
     * concrete stats subtype.
     */
    public <R extends HttpClientConnectionPoolStats> R monitor(R stats) {
        new HttpClientConnectionPoolMeterBinder(stats, commonTags).bindTo(registry);
        return stats;
    }

    /**
     * Replaces the builder's request executor with a timing one, so call this before build(). An
     * executor set earlier on the same builder is overwritten.
     */
    public HttpClientBuilder monitor(HttpClientBuilder httpClientBuilder) {
        return httpClientBuilder.setRequestExecutor(MicrometerHttpRequestExecutor.builder(registry)
            .tags(commonTags)
            .build());
    }

    public SwarmCluster monitor(SwarmCluster swarmCluster) {
        new SwarmClusterMeterBinder(swarmCluster, commonTags).bindTo(registry);
        return swarmCluster;
    }

    /**
     * withMetricsCollector takes a single collector, so the HTTP client and pool collectors are
     * combined into one composite.
     */
    public AmazonS3ClientBuilder monitor(AmazonS3ClientBuilder amazonS3ClientBuilder) {
        RequestMetricCollector metricCollector = new CompositeRequestMetricCollector(
            new S3HttpClientMetricCollector(commonTags, registry),
            new S3HttpPoolMetricCollector(commonTags, registry)
        );

        return amazonS3ClientBuilder.withMetricsCollector(metricCollector);
    }
}
