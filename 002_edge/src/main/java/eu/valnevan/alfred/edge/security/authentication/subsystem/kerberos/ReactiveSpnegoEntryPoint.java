/*
 * Answers requests that need authentication by starting an SPNEGO exchange: a 401 with a Negotiate
 * challenge, after which the client is expected to retry with a Kerberos token.
 */
package eu.valnevan.alfred.edge.security.authentication.subsystem.kerberos;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseCookie;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.server.ServerAuthenticationEntryPoint;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Slf4j
public class ReactiveSpnegoEntryPoint implements ServerAuthenticationEntryPoint {

    private static final String NEGOTIATE = "Negotiate";

    @Override
    public Mono<Void> commence(ServerWebExchange exchange, AuthenticationException e) {
        ServerHttpResponse response = exchange.getResponse();
        // Runs only on subscription. Besides the challenge header and status, it sets the SESSION
        // cookie to an empty value, replacing any session cookie the client sent.
        return Mono.fromRunnable(
                () -> {
                    log.debug("Starting WWW-Authenticate Negotiate...");
                    response.getHeaders().set(HttpHeaders.WWW_AUTHENTICATE, NEGOTIATE);
                    ResponseCookie cookie = ResponseCookie.from("SESSION", "").build();
                    response.getCookies().set("SESSION", cookie);
                    response.setStatusCode(HttpStatus.UNAUTHORIZED);
                });
    }
}
