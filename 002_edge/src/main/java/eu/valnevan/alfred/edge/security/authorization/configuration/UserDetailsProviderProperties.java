package eu.valnevan.alfred.edge.security.authorization.configuration;

/**
 * Base interface for all User Details Properties
 */
public interface UserDetailsProviderProperties {
    /**
     * Returns false unless an implementation overrides it, so properties count as non-empty by
     * default.
     */
    default boolean isEmpty() {
        return false;
    }
}
