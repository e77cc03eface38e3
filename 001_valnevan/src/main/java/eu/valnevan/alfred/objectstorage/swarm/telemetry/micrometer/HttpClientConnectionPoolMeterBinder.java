/*
 * Publishes Micrometer gauges over HTTP connection pool statistics. These are a route count,
 * pool-wide max and leased/available/pending counts, and the same figures per route tagged with
 * the target host name. Each gauge reads the stats object lazily at every scrape, through a lambda
 * over the pool. bindTo registers the global gauges, then per-route gauges for the routes present
 * now, and subscribes a listener so that routes appearing later get gauges too. updateRoutes
 * registers every current route again each time; Micrometer returns the existing gauge when name
 * and tags match, so repeats add no duplicate meters.
 */
package eu.valnevan.alfred.objectstorage.swarm.telemetry.micrometer;

import eu.valnevan.alfred.objectstorage.swarm.http.HttpClientConnectionPoolStats;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.util.ArrayList;

import javax.annotation.Nonnull;

import org.apache.http.HttpHost;
import org.apache.http.conn.routing.HttpRoute;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A MeterBinder to monitor the connection pool of an {@link org.apache.http.client.HttpClient}
 */
public class HttpClientConnectionPoolMeterBinder implements MeterBinder {

    private static final Logger LOG = LoggerFactory.getLogger(HttpClientConnectionPoolMeterBinder.class);

    /**
     * Micrometer gauges hold their state object weakly by default; this field keeps the pool
     * reachable while the binder lives.
     */
    private final HttpClientConnectionPoolStats connectionPool;

    private final Iterable<Tag> tags;

    /**
     * Without tags, an empty list is used, so the gauges carry only their own tags.
     */
    public HttpClientConnectionPoolMeterBinder(HttpClientConnectionPoolStats connectionPoolStats) {
        this(connectionPoolStats, new ArrayList<>());
    }

    public HttpClientConnectionPoolMeterBinder(HttpClientConnectionPoolStats connectionPoolStats, Iterable<Tag> tags) {
        this.connectionPool = connectionPoolStats;
        // Tags.of turns the given tags into Micrometer's own immutable Tags.
        this.tags = Tags.of(tags);
    }

    @Override
    public void bindTo(@Nonnull MeterRegistry registry) {
        // The route count is recomputed from getRoutes() on every read, so it tracks route changes
        // without re-registering.
        Gauge.builder("object-storage.http.pool.routes", connectionPool, s -> s.getRoutes().size())
                .tags(tags)
                .description("The number of http routes")
                .register(registry);

        registerGlobalPoolStats(registry);
        updateRoutes(registry);
        // The listener captures the registry, so routes reported after bindTo are registered there
        // as well.
        connectionPool.addRoutesUpdatedListener(() -> {
            // The guard skips computing the route count when info logging is off.
            if (LOG.isInfoEnabled()) {
                LOG.info("addRoutesUpdatedListener -> updating routes - count: {}",
                        connectionPool.getRoutes().size());
            }
            updateRoutes(registry);
        });
    }

    public void updateRoutes(MeterRegistry registry) {
        connectionPool.getRoutes().forEach(route -> registerRoutePoolMetrics(route, registry));
    }

    void registerGlobalPoolStats(MeterRegistry registry) {
        Gauge.builder("object-storage.http.pool.total.max", connectionPool, pool -> pool.getTotalStats().getMax())
                .tags(tags)
                .description("The configured maximum number of allowed persistent connections.")
                .register(registry);

        // These three gauges share one name and differ only in the state tag value; the
        // route-level gauges follow the same pattern.
        Gauge.builder("object-storage.http.pool.total.count", connectionPool,
                pool -> pool.getTotalStats().getLeased())
                .tags(tags)
                .tag("state", "leased")
                .description(
                        "The number of available, leased and pending connections.")
                .register(registry);
        Gauge.builder("object-storage.http.pool.total.count", connectionPool,
                pool -> pool.getTotalStats().getAvailable())
                .tags(tags)
                .tag("state", "available")
                .description(
                        "The number of available, leased and pending connections.")
                .register(registry);
        Gauge.builder("object-storage.http.pool.total.count", connectionPool,
                pool -> pool.getTotalStats().getPending())
                .tags(tags)
                .tag("state", "pending")
                .description(
                        "The number of available, leased and pending connections.")
                .register(registry);
    }

    void registerRoutePoolMetrics(HttpRoute route, MeterRegistry registry) {
        HttpHost host = route.getTargetHost();

        // Only the host name goes into the node tag. Routes to the same host on different ports or
        // schemes therefore share meter ids, and the first registered route's gauges are the ones
        // kept.
        Iterable<Tag> tagsForRoute = Tags
                .concat(tags, "node", host.getHostName());

        // The route is captured in the lambda, so each read asks the pool for that route's current
        // stats.
        Gauge.builder("object-storage.http.pool.route.max", connectionPool, pool -> pool.getStats(route).getMax())
                .tags(tagsForRoute)
                .description("The configured maximum number of allowed persistent connections.")
                .register(registry);

        Gauge.builder("object-storage.http.pool.route.count", connectionPool, pool -> pool.getStats(route).getLeased())
                .tags(tagsForRoute)
                .tag("state", "leased")
                .description("The number of available, leased and pending connections.")
                .register(registry);

        Gauge.builder("object-storage.http.pool.route.count", connectionPool,
                pool -> pool.getStats(route).getAvailable())
                .tags(tagsForRoute)
                .tag("state", "available")
                .description("The number of available, leased and pending connections.")
                .register(registry);

        Gauge.builder("object-storage.http.pool.route.count", connectionPool, pool -> pool.getStats(route).getPending())
                .tags(tagsForRoute)
                .tag("state", "pending")
                .description("The number of available, leased and pending connections.")
                .register(registry);
    }
}
