/*
 * Describes a connection pool that reports its routes and its per-route or total statistics, and
 * that accepts listeners told when routes are updated.
 */
package eu.valnevan.alfred.objectstorage.swarm.http;

import java.util.Set;

import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.pool.PoolStats;

public interface HttpClientConnectionPoolStats {

    void addRoutesUpdatedListener(Runnable listener);

    void removeRoutesUpdatedListener(Runnable listener);

    Set<HttpRoute> getRoutes();

    PoolStats getTotalStats();

    PoolStats getStats(HttpRoute route);

}
