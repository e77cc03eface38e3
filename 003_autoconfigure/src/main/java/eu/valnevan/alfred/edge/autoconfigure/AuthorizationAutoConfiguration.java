/*
 * Registers the authorization provider settings bound from "authorization.*" keys, unless the
 * context already defines a bean of that type.
 */
package eu.valnevan.alfred.edge.autoconfigure;

import eu.valnevan.alfred.edge.security.authorization.configuration.AuthorizationProvidersProperties;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties
public class AuthorizationAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    @ConfigurationProperties(prefix = "authorization")
    public AuthorizationProvidersProperties authorizationProperties() {
        return new AuthorizationProvidersProperties();
    }
}
