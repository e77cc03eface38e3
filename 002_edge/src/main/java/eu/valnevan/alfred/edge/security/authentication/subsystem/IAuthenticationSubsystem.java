package eu.valnevan.alfred.edge.security.authentication.subsystem;

import eu.valnevan.alfred.edge.security.authorization.UserDetailsProvider;

import java.util.function.Function;

import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.web.server.ServerHttpSecurity;

/**
 * A pluggable authentication mechanism. It is configured once for each chain link that uses it.
 */
public interface IAuthenticationSubsystem {
    /**
     * Configure the authentication subsystem.
     *
     * @param auth authentication manager builder
     * @param authChainLinkId Authentication chain link id,
     *                        with which chain link can be identified.
     * @param userDetailsProviderFunction Function which returns {@link UserDetailsProvider}
     *      for a given key.
     * @throws ConfigurationException when the subsystem cannot be configured
     */
    void configure(AuthenticationManagerBuilder auth, String authChainLinkId,
                   Function<String, UserDetailsProvider> userDetailsProviderFunction)
            throws ConfigurationException;

    /**
     * Configure the authentication subsystem on the reactive http security.
     * @param http            the ServerHttpSecurity to modify
     * @param authManager     authenticationManager to use
     */
    default void configure(ServerHttpSecurity http, ReactiveAuthenticationManager authManager) {
        // empty by default
    }

    /**
     * Checked exception, so callers must handle a subsystem that cannot be set up. It keeps the
     * underlying cause.
     */
    class ConfigurationException extends Exception {

        public ConfigurationException(String message, Throwable cause) {
            super(message, cause);
        }

    }
}
