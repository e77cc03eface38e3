package eu.valnevan.alfred.edge.filters;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * WebFilter that replaces the default login page (<i>/login</i> or the configured default location), in case of
 * a redirection to it, with another, more specific, page, based on the user-agent header's value.
 * It checks if the <i>Location</i> header of the current redirection is the default login page, and
 * then it verifies the user-agent header (if present) against a map of (<i>Agent, URI</i>) pairs.
 * If it matches against some key, its value becomes the <i>Location</i> header of the current redirection.
 */
@Slf4j
public class SpecificLoginLocationWriterFilter implements WebFilter {

    private static final URI DEFAULT_LOGIN_LOCATION = URI.create("/login");

    private final URI defaultLocation;
    private final Map<String, URI> loginLocations;

    public SpecificLoginLocationWriterFilter(
        String defaultLocation,
        Map<String, String> loginLocations) {
        this.defaultLocation = URI.create(defaultLocation);
        this.loginLocations = loginLocations(loginLocations);
    }


    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        return chain.filter(exchange)
            .then(Mono.fromRunnable(() -> {
                // Only 302 redirects are considered; other redirect codes keep their Location.
                if (exchange.getResponse().getStatusCode() == HttpStatus.FOUND
                    && isDefaultLocation(exchange.getResponse().getHeaders())) {
                    specificLogin(exchange.getRequest().getHeaders())
                        .ifPresent(exchange.getResponse().getHeaders()::setLocation);
                }
            }));
    }

    private Optional<URI> specificLogin(HttpHeaders headers) {
        final List<String> header = headers.get("user-agent");
        if (header == null || header.isEmpty()) {
            return Optional.empty();
        }
        // Only the first user-agent value is checked, lowercased; the keys are lowercased when the
        // filter is built, so matching is a case-insensitive substring test.
        final String userAgent = header.get(0).toLowerCase();
        // When several keys match, which URI wins is unspecified.
        return loginLocations.entrySet().stream()
            .filter(e -> userAgent.contains(e.getKey()))
            .map(Map.Entry::getValue)
            .findAny();
    }

    private boolean isDefaultLocation(HttpHeaders headers) {
        // Both the fixed "/login" and the configured default location count as the login page.
        return headers != null
            && (DEFAULT_LOGIN_LOCATION.equals(headers.getLocation())
            || this.defaultLocation.equals(headers.getLocation()));
    }

    /**
     * Keys that differ only in case, e.g. "Android" and "android", collide after lowercasing and
     * make construction fail.
     */
    private static Map<String, URI> loginLocations(Map<String, String> loginLocations) {
        return loginLocations.entrySet().stream()
            .collect(Collectors.toUnmodifiableMap(
                e -> e.getKey().toLowerCase(),
                e -> URI.create(e.getValue()), (u1, u2) -> {
                    log.error("Invalid configuration of specific logins: two URIs for same user-agent");
                    throw new IllegalStateException("Duplicate user agent login with url " + u1 + " and " + u2);
                }));
    }
}
