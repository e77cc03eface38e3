/*
 * Contract for adding telemetry to HTTP connection pool stats, HTTP client builders, Swarm
 * clusters and S3 client builders. Callers use each monitor's return value in place of its
 * argument.
 */
package eu.valnevan.alfred.objectstorage.telemetry;

import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import eu.valnevan.alfred.objectstorage.swarm.http.HttpClientConnectionPoolStats;
import eu.valnevan.alfred.objectstorage.swarm.model.SwarmCluster;

import org.apache.http.impl.client.HttpClientBuilder;

public interface TelemetryService {

    /**
     * Same value as TelemetryConstants.KEY_BASE.
     */
    String METRIC_KEY_SUBJECT = "object-storage";

    <R extends HttpClientConnectionPoolStats> R monitor(R stats);

    HttpClientBuilder monitor(HttpClientBuilder httpClientBuilder);

    SwarmCluster monitor(SwarmCluster swarmCluster);

    AmazonS3ClientBuilder monitor(AmazonS3ClientBuilder amazonS3ClientBuilder);
}
