/*
 * Logs each request from both sides of the gateway. The WebFilter half stamps the start time on
 * the exchange and clears the user entry from the MDC before and after the whole chain. The
 * GlobalFilter half resolves the principal, records its name in an exchange attribute and the MDC,
 * then logs method and path before routing, and afterwards logs the response status and elapsed
 * milliseconds. The elapsed time depends on the WebFilter half having run earlier on the same
 * exchange.
 */
package eu.valnevan.alfred.edge.filters;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.MDC;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

@Slf4j
public class LogFilter implements WebFilter, GlobalFilter, Ordered {

    /**
     * Carries the principal name from the before-log to the after-log within one exchange.
     */
    public static final String PRINCIPAL_ATTRIBUTE = "principal_attribute";

    public static final String USER_MDC_ENTRY = "user";

    /**
     * Key under which the exchange is placed in the Reactor context for downstream operators.
     */
    public static final String EXCHANGE_KEY = "exchange_key";
    private static final String START_ATTRIBUTE = "start_attribute";

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        exchange.getAttributes().put(START_ATTRIBUTE, System.currentTimeMillis());
        // The MDC is thread-local, so clearing it before and after keeps a previous request's user
        // from showing up in this request's log lines.
        MDC.remove(USER_MDC_ENTRY);
        return chain.filter(exchange)
                .then(Mono.fromRunnable(() -> MDC.remove(USER_MDC_ENTRY))
                );
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        // doOnSuccess also fires with null when there is no principal, which is logged as "-".
        return exchange.getPrincipal()
                .doOnSuccess(principal -> doLogBefore(principal == null ? "-" : principal.getName(), exchange))
                .then(chain.filter(exchange))
                .then(Mono.fromRunnable(() -> doLogAfter(exchange)))
                .then()
                .contextWrite(ctx -> ctx.put(EXCHANGE_KEY, exchange));
    }

    private void doLogBefore(String name, ServerWebExchange exchange) {
        ServerHttpRequest request = exchange.getRequest();
        exchange.getAttributes().put(PRINCIPAL_ATTRIBUTE, name);
        MDC.put(USER_MDC_ENTRY, name);
        log.debug("User '{}' - {} {}", name, request.getMethod(), request.getPath());
        log.debug("  Authorization header present = {}", request.getHeaders().containsKey(HttpHeaders.AUTHORIZATION));
    }

    private void doLogAfter(ServerWebExchange exchange) {
        ServerHttpRequest request = exchange.getRequest();
        ServerHttpResponse response = exchange.getResponse();
        String user = exchange.getAttribute(PRINCIPAL_ATTRIBUTE);
        // For example, a start time of 1000 and a current time of 1250 give 250 ms.
        long delta = System.currentTimeMillis() - (Long) exchange.getAttribute(START_ATTRIBUTE);
        log.info("User '{}' - {} {} - status {} {} ms", user, request.getMethod(), request.getPath(),
                response.getStatusCode(), delta);
        log.debug("  Authorization header present = {}", request.getHeaders().containsKey(HttpHeaders.AUTHORIZATION));
        // Removed after logging so the name does not linger on the exchange.
        exchange.getAttributes().remove(PRINCIPAL_ATTRIBUTE);
    }

    @Override
    public int getOrder() {
        // Sorts ahead of other ordered filters, so the timing and MDC set-up wrap the rest of the
        // chain.
        return Ordered.HIGHEST_PRECEDENCE;
    }
}
