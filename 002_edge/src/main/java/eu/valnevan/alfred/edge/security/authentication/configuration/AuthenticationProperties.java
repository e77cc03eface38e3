package eu.valnevan.alfred.edge.security.authentication.configuration;

/**
 * Used as configuration properties for auth registry subsystems.
 */
public interface AuthenticationProperties {

    /**
     * Implementations return true when their required settings are absent.
     */
    default boolean isEmpty() {
        return false;
    }
}
