/*
 * Builds the JWT feature as a chain of conditional beans: the properties exist only when the first
 * specification names a secret or an alias, the producer needs those properties, and the header
 * filter factory and the public key controller need the producer. The controller also requires a
 * keystore path.
 */
package eu.valnevan.alfred.edge.autoconfigure;

import eu.valnevan.alfred.edge.config.JWTProperties;
import eu.valnevan.alfred.edge.controllers.PublicKeyController;
import eu.valnevan.alfred.edge.filters.JWTHeaderGatewayFilterFactory;
import eu.valnevan.alfred.edge.jwt.JWTProducer;
import eu.valnevan.alfred.edge.security.authentication.ReactiveAuthenticationFacade;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class JwtAutoConfiguration {

    @Bean
    @ConditionalOnExpression("('${filter.jwt.specifications[0].secret:null}' != 'null' ) or ('${filter.jwt.specifications"
            + "[0].alias:null}' != 'null')")
    @ConfigurationProperties("filter.jwt")
    public JWTProperties jwtProperties() {
        return new JWTProperties();
    }

    @Bean
    @ConditionalOnBean(name = "jwtProperties")
    public JWTProducer jwtProducer(JWTProperties properties) {
        return new JWTProducer(properties);
    }

    @Bean
    @ConditionalOnBean(name = "jwtProducer")
    public JWTHeaderGatewayFilterFactory jwtHeaderGatewayFilterFactory(ReactiveAuthenticationFacade authenticationFacade, JWTProducer producer) {
        return new JWTHeaderGatewayFilterFactory(authenticationFacade, producer);
    }

    /**
     * Without havingValue, the condition matches when keystore.path is present with any value
     * other than "false".
     */
    @Bean
    @ConditionalOnBean(name = "jwtProducer")
    @ConditionalOnProperty(prefix="filter.jwt", name="keystore.path")
    public PublicKeyController publicKeyController(JWTProducer jwtProducer) {
        return new PublicKeyController(jwtProducer);
    }


}
