/*
 * Registers the authentication chain settings bound from "authentication.*" keys, unless the
 * context already defines a bean of that type.
 */
package eu.valnevan.alfred.edge.autoconfigure;

import eu.valnevan.alfred.edge.security.authentication.configuration.AuthenticationChainProperties;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties
public class AuthenticationChainAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    @ConfigurationProperties(prefix = "authentication")
    public AuthenticationChainProperties authChainConfig() {
        return new AuthenticationChainProperties();
    }

}
