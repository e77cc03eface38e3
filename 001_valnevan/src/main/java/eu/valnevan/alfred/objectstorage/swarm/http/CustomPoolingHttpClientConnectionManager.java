/*
 * Extends the pooling connection manager so that registered Runnable listeners run each time the
 * pool completes a route for a connection. Listeners sit in a copy-on-write list, so they can be
 * added or removed while a notification is in progress. A listener that throws a RuntimeException
 * is logged and skipped, and the remaining listeners still run.
 */
package eu.valnevan.alfred.objectstorage.swarm.http;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpClientConnection;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomPoolingHttpClientConnectionManager extends PoolingHttpClientConnectionManager
        implements HttpClientConnectionPoolStats {

    private static final Logger LOG = LoggerFactory.getLogger(CustomPoolingHttpClientConnectionManager.class);

    private final List<Runnable> routeCompleteListeners = new CopyOnWriteArrayList<>();

    @Override
    public void addRoutesUpdatedListener(Runnable listener) {
        routeCompleteListeners.add(listener);
    }

    @Override
    public void removeRoutesUpdatedListener(Runnable listener) {
        routeCompleteListeners.remove(listener);
    }

    @Override
    public void routeComplete(HttpClientConnection managedConn, HttpRoute route, HttpContext context)
            throws IOException {
        // The superclass step runs first, and if it throws IOException the listeners are not
        // notified.
        super.routeComplete(managedConn, route, context);
        onRouteCompleted();
    }

    private void onRouteCompleted() {
        routeCompleteListeners.forEach(listener -> {
            try {
                listener.run();
            } catch (RuntimeException ex) {
                LOG.warn("HttpRouteListener.onRouteCompleted(route) failed: {}", ex.getMessage(), ex);
            }
        });
    }
}
