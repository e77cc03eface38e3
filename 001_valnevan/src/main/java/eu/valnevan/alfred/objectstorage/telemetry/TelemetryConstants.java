/*
 * Meter names, tag keys, tag values and meter descriptions shared by the telemetry code. Every
 * meter name starts with "object-storage", so pool and client meters group under one root.
 */
package eu.valnevan.alfred.objectstorage.telemetry;

public class TelemetryConstants {

    /**
     * Only holds constants, so it can't be instantiated.
     */
    private TelemetryConstants() {
    }

    public static final String KEY_BASE = "object-storage";
    /**
     * Connection pool meters are nested under this prefix: route count, total max and count, and
     * per-route max and count.
     */
    public static final String KEY_BASE_HTTP_POOL = "object-storage.http.pool";
    public static final String KEY_ROUTES = "object-storage.http.pool.routes";
    public static final String KEY_CONNECTIONS_TOTAL_MAX = "object-storage.http.pool.total.max";
    public static final String KEY_CONNECTIONS_TOTAL_COUNT = "object-storage.http.pool.total.count";
    public static final String KEY_CONNECTIONS_ROUTE_MAX = "object-storage.http.pool.route.max";
    public static final String KEY_CONNECTIONS_ROUTE_COUNT = "object-storage.http.pool.route.count";
    /**
     * Tag key whose three values below separate leased, available and pending connections, which
     * are the states named in DESCRIPTION_ROUTE_COUNT.
     */
    public static final String TAG_KEY_CONNECTION_STATE = "state";
    public static final String TAG_KEY_NODE = "node";
    public static final String TAG_VALUE_CONNECTION_STATE_LEASED = "leased";
    public static final String TAG_VALUE_CONNECTION_STATE_AVAILABLE = "available";
    public static final String TAG_VALUE_CONNECTION_STATE_PENDING = "pending";

    public static final String DESCRIPTION_ROUTES_COUNT = "The number of http routes";
    public static final String DESCRIPTION_ROUTE_MAX = "The configured maximum number of allowed persistent connections.";
    public static final String DESCRIPTION_ROUTE_COUNT = "The number of available, leased and pending connections.";

    /**
     * HTTP client meters for requests and request and response sizes, tagged with the method,
     * status and target keys below.
     */
    public static final String KEY_BASE_HTTP_CLIENT = "object-storage.http.client";
    public static final String KEY_REQUEST = "object-storage.http.client.request";
    public static final String KEY_REQUEST_SIZE = "object-storage.http.client.request.size";
    public static final String KEY_RESPONSE_SIZE = "object-storage.http.client.response.size";
    public static final String TAG_KEY_METHOD = "method";
    public static final String TAG_KEY_STATUS = "status";
    public static final String TAG_KEY_TARGET = "target";

}
