package eu.valnevan.alfred.inflow.backend.server.telemetry;

/**
 * Constants for the telemetry keys (= metric names) and tags used inside the inflow-backend.
 * It's OK to create multiple constants having the same String value (but distinct Java constant names).
 * For example, the value {@code "inflow.backend"} is used for several lower-level metric keys.
 * Lowercase dashes should be used to separate words in the telemetry keys, e.g. {@code "store-content"}.
 */
public interface TelemetryConstants {
    // Base for all inflow metrics
    String KEY_BASE = "inflow";

    // Root key for generic metrics in the inflow-backend
    String KEY_BASE_BACKEND = KEY_BASE + ".backend";

    // Number of items (documents or packages, see below) entering or leaving an operation
    String KEY_BACKEND_DOCUMENTS_IN_COUNTER = KEY_BASE_BACKEND + ".documents.in.counter";
    String KEY_BACKEND_DOCUMENTS_OUT_COUNTER = KEY_BASE_BACKEND + ".documents.out.counter";
    String KEY_BACKEND_PACKAGES_IN_COUNTER = KEY_BASE_BACKEND + ".packages.in.counter";
    String KEY_BACKEND_PACKAGES_OUT_COUNTER = KEY_BASE_BACKEND + ".packages.out.counter";

    // Job counters
    String KEY_JOBS = KEY_BASE_BACKEND + ".jobs";

    // Storing content
    String KEY_BASE_STORE_CONTENT = KEY_BASE_BACKEND + ".store-content";
    String KEY_STORE_CONTENT_LOAD = KEY_BASE_STORE_CONTENT + ".load";
    /**
     * Registered with base unit "bytes" and increased by the parsed size of each stored content.
     */
    String KEY_STORE_CONTENT_SIZE = KEY_BASE_STORE_CONTENT + ".size";

    // Search for existing nodes
    String KEY_FIND_EXISTING_NODE = KEY_BASE_BACKEND + ".find-existing-node";

    // Creating content
    String KEY_CREATE_PACKAGES = KEY_BASE_BACKEND + ".create-packages";
    /**
     * These counter names are registered as gauges, one per Status, tagged with TAG_STATUS.
     * Changing a value here renames the exported metric.
     */
    String KEY_CREATE_PACKAGES_COUNTER = KEY_CREATE_PACKAGES + ".packages.counter";
    String KEY_CREATE_DOCUMENTS_COUNTER = KEY_CREATE_PACKAGES + ".documents.counter";

    /**
     * Times a single package retry, while KEY_CREATE_PACKAGES times a whole batch.
     */
    String KEY_RETRY_CREATE_PACKAGE = KEY_BASE_BACKEND + ".retry-create-package";
    String KEY_RETRY_CREATE_PACKAGES_COUNTER = KEY_RETRY_CREATE_PACKAGE + ".packages.counter";
    String KEY_RETRY_CREATE_DOCUMENTS_COUNTER = KEY_RETRY_CREATE_PACKAGE + ".documents.counter";

    // Names of metric tags
    String TAG_OPERATION = "operation";
    /**
     * Values are Status enum names for the create counters and the state descriptions "ACTIVE" or
     * "CLOSED" for job gauges.
     */
    String TAG_STATUS = "status";
}
