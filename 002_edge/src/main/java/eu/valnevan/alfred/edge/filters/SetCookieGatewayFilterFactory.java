/*
 * Adds a cookie that carries only the configured name and value, with no path, domain or expiry
 * attributes, then passes the exchange on unchanged. The cookie is added before the rest of the
 * chain runs.
 */
package eu.valnevan.alfred.edge.filters;

import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.factory.AbstractNameValueGatewayFilterFactory;
import org.springframework.http.ResponseCookie;

/**
 * Route filter SetCookie=name, value: adds that cookie to the response.
 */
public class SetCookieGatewayFilterFactory extends AbstractNameValueGatewayFilterFactory {

    @Override
    public GatewayFilter apply(NameValueConfig config) {
        return (exchange, chain) -> {
            exchange.getResponse().addCookie(ResponseCookie.from(config.getName(), config.getValue()).build());
            return chain.filter(exchange);
        };
    }
}
