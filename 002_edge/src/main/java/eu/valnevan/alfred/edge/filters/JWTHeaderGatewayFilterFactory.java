/*
 * A gateway filter factory that adds a signed JWT and the user name to each routed request. The
 * subject comes from the route's fixed configuration or, failing that, from the current
 * authentication's name. The producer signs a claims set that holds only that subject, using the
 * configured specification id. Requests with no usable name go down the chain unchanged.
 */
package eu.valnevan.alfred.edge.filters;

import com.nimbusds.jwt.JWTClaimsSet;

import eu.valnevan.alfred.edge.jwt.JWTProducer;
import eu.valnevan.alfred.edge.security.authentication.ReactiveAuthenticationFacade;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.factory.AbstractGatewayFilterFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.security.core.Authentication;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Slf4j
public class JWTHeaderGatewayFilterFactory extends
        AbstractGatewayFilterFactory<JWTHeaderGatewayFilterFactory.Config> {

    private final ReactiveAuthenticationFacade authenticationFacade;
    private final JWTProducer producer;

    public JWTHeaderGatewayFilterFactory(ReactiveAuthenticationFacade authenticationFacade, JWTProducer producer) {
        super(Config.class);
        this.authenticationFacade = authenticationFacade;
        this.producer = producer;
    }

    /**
     * Maps positional shortcut arguments in order, so "spec1,alice" sets jwt-specification to
     * spec1 and subject to alice.
     */
    @Override
    public List<String> shortcutFieldOrder() {
        return List.of(Config.JWT_SPECIFICATION_NAME, Config.SUBJECT_NAME);
    }

    @Override
    public GatewayFilter apply(Config config) {
        return (exchange, chain) -> {
            String id = config.getJWTSpecification();
            String subject = config.getSubject();
            log.debug("JWTHeader with spec {} and subject {}", id, subject);

            // A configured subject overrides the logged-in user. Otherwise mapNotNull drops the
            // null that userName returns for a blank name, which leaves the Mono empty.
            Mono<String> userName = subject == null
                    ? authenticationFacade.getAuthentication()
                            .mapNotNull(JWTHeaderGatewayFilterFactory::userName)
                    : Mono.just(subject);

            // defaultIfEmpty runs the rest of the chain even when no user name is emitted, so
            // anonymous requests pass through without the headers.
            return userName
                    .map(name -> generateAuthorizationHeader(exchange, id, name))
                    .defaultIfEmpty(exchange)
                    .flatMap(chain::filter);
        };
    }

    private ServerWebExchange generateAuthorizationHeader(ServerWebExchange exchange,
            String id,
            String userName) {
        if (userName == null) {
            return exchange;
        }
        // The id picks the producer's JWT specification, and the subject is the only claim set
        // here.
        String token = producer.generate(id,
                new JWTClaimsSet.Builder()
                        .subject(userName)
                        .build());

        // The builder's header method sets or overrides values, so any incoming Authorization
        // header is replaced. For user "alice" the request carries "Bearer <token>" and
        // X-Forwarded-User "alice".
        ServerHttpRequest request = exchange.getRequest()
                .mutate()
                .header(HttpHeaders.AUTHORIZATION, "Bearer " + token)
                .header("X-Forwarded-User", userName)
                .build();
        log.debug("Added JWT for user {}", userName);
        // The mutated copy must be the exchange passed on; the original request stays unchanged.
        return exchange.mutate().request(request).build();
    }

    /**
     * Returns null when there is no authentication or its name is empty or whitespace only, so ""
     * and "  " both give null.
     */
    private static String userName(Authentication authentication) {
        return authentication != null && StringUtils.hasText(authentication.getName())
            ? authentication.getName()
            : null;
    }

    /**
     * Bound per route; both fields stay null unless configured.
     */
    public static class Config {

        private static final String JWT_SPECIFICATION_NAME = "jwt-specification";
        private static final String SUBJECT_NAME = "subject";

        private String jwtSpecification;
        private String subject;

        public String getJWTSpecification() {
            return jwtSpecification;
        }

        public void setJWTSpecification(String jwtSpecification) {
            this.jwtSpecification = jwtSpecification;
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }
    }
}
