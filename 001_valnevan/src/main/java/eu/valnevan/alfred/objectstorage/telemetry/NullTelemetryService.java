/*
 * No-op TelemetryService used when Micrometer is not available. Every monitor method returns its
 * argument untouched, so callers can wrap objects the same way whether telemetry is active or not.
 */
package eu.valnevan.alfred.objectstorage.telemetry;

import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import eu.valnevan.alfred.objectstorage.swarm.http.HttpClientConnectionPoolStats;
import eu.valnevan.alfred.objectstorage.swarm.model.SwarmCluster;

import org.apache.http.impl.client.HttpClientBuilder;

public class NullTelemetryService implements TelemetryService {

    @Override
    public <R extends HttpClientConnectionPoolStats> R monitor(R stats) {
        return stats;
    }

    @Override
    public HttpClientBuilder monitor(HttpClientBuilder httpClientBuilder) {
        return httpClientBuilder;
    }

    @Override
    public SwarmCluster monitor(SwarmCluster swarmCluster) {
        return swarmCluster;
    }

    @Override
    public AmazonS3ClientBuilder monitor(AmazonS3ClientBuilder amazonS3ClientBuilder) {
        return amazonS3ClientBuilder;
    }
}
