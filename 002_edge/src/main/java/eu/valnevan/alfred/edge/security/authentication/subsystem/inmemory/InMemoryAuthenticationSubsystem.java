/*
 * Registers a fixed set of users with Spring Security's in-memory user store, using settings
 * loaded from configuration for one authentication chain link. The chain-link entry point loads
 * the properties for the given id and passes them to the second configure. That method picks a
 * password encoder, merges the roles for each user and applies the result to the builder. The user
 * details lookup function is not used here.
 */
package eu.valnevan.alfred.edge.security.authentication.subsystem.inmemory;

import eu.valnevan.alfred.edge.security.authentication.configuration.PasswordEncoderProperties;
import eu.valnevan.alfred.edge.security.authentication.subsystem.IAuthenticationSubsystem;
import eu.valnevan.alfred.edge.security.authentication.util.AuthenticationPropertiesLoader;
import eu.valnevan.alfred.edge.security.authorization.UserDetailsProvider;

import java.util.function.Function;
import java.util.stream.Stream;

import org.springframework.boot.context.properties.source.ConfigurationPropertySource;
import org.springframework.boot.context.properties.source.ConfigurationPropertySources;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.authentication.configurers.provisioning.InMemoryUserDetailsManagerConfigurer;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.NoOpPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

public class InMemoryAuthenticationSubsystem implements IAuthenticationSubsystem {

    private final Iterable<ConfigurationPropertySource> propertySources;

    public InMemoryAuthenticationSubsystem(ConfigurableEnvironment environment) {
        this.propertySources = ConfigurationPropertySources.get(environment);
    }

    @Override
    public void configure(AuthenticationManagerBuilder auth, String authChainLinkId,
            Function<String, UserDetailsProvider> userDetailsProviderFunction) throws ConfigurationException {
        configure(auth, getConfig(authChainLinkId));
    }


    public void configure(AuthenticationManagerBuilder builder, InMemoryAuthenticationProperties config)
            throws ConfigurationException {

        // The encoder is chosen before any user is added, so every password below is checked with
        // that single encoder.
        InMemoryUserDetailsManagerConfigurer<AuthenticationManagerBuilder> configurer = inMemoryConfigurer()
                .passwordEncoder(getPasswordEncoder(config.getEncoder()));

        for (InMemoryUserProperties user :config.getUsers()) {
            // Default roles come first, then the user's own, so defaults USER with user roles
            // ADMIN give USER, ADMIN; duplicates are not removed.
            String[] roles = Stream.of(config.getDefaultRoles(), user.getRoles())
                    .flatMap(Stream::of)
                    .toArray(String[]::new);
            configurer.withUser(user.getId())
                    .password(user.getPassword())
                    .roles(roles);
        }

        // Only failures from applying the configurer become ConfigurationException; an unknown
        // encoder type fails earlier with IllegalArgumentException.
        try {
            configurer.configure(builder);
        } catch (Exception e) {
            throw new ConfigurationException("Failed to configure InMemoryAuthenticationSubsystem", e);
        }
    }

    private InMemoryUserDetailsManagerConfigurer<AuthenticationManagerBuilder> inMemoryConfigurer() {
        return new InMemoryUserDetailsManagerConfigurer<>();
    }

    public InMemoryAuthenticationProperties getConfig(String linkId) {
        return AuthenticationPropertiesLoader.getConfig(
                propertySources, linkId, InMemoryAuthenticationProperties.class);
    }

    /**
     * A missing properties object or a null type falls back to BCrypt. Matching is
     * case-insensitive, so PlainText selects the no-op encoder, which compares passwords as stored
     * text. Any other value, such as sha256, throws.
     */
    private PasswordEncoder getPasswordEncoder(PasswordEncoderProperties encoderConfig) {
        if (encoderConfig == null || encoderConfig.getType() == null) {
            return new BCryptPasswordEncoder();
        }
        else if ("bcrypt".equalsIgnoreCase(encoderConfig.getType())) {
            return new BCryptPasswordEncoder();
        } else if ("plaintext".equalsIgnoreCase(encoderConfig.getType())) {
            return NoOpPasswordEncoder.getInstance();
        }
        else {
            throw new IllegalArgumentException("Unknown encoder '" + encoderConfig.getType() + "'");
        }
    }

}
