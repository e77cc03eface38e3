package eu.valnevan.alfred.edge.security.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpMethod;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * Matches only when the path matcher matches and every configured query parameter name is present.
 * Parameter values are not checked, and extra parameters are allowed.
 */
@Slf4j
public final class PathAndQueryParameterServerWebExchangeMatcher implements ServerWebExchangeMatcher {

    private final ServerWebExchangeMatcher pathPatternParserServerWebExchangeMatcher;
    private final List<String> queryParameters;

    /**
     * Creates a new instance matching both the path {@literal pattern} and {@link HttpMethod}
     * (optional) and any query parameters.
     *
     * @param method The HTTP method to use (or {@code null})
     * @param patterns The patterns to match against (by default treated as path pattern matching patterns)
     * @param queryParameters The URI query parameters to match (URI query parameter names are stored in a
     * fixed-size {@code List}); {@code null} or an empty array is not allowed
     */
    public PathAndQueryParameterServerWebExchangeMatcher(HttpMethod method, String[] patterns,
            String[] queryParameters) {
        if (queryParameters == null || queryParameters.length == 0) {
            throw new IllegalArgumentException("queryParameters must not be null or empty");
        }

        this.pathPatternParserServerWebExchangeMatcher = ServerWebExchangeMatchers.pathMatchers(method, patterns);
        // The list is backed by the caller's array, so later writes to that array change what is
        // matched.
        this.queryParameters = Arrays.asList(queryParameters);
    }

    @Override
    public Mono<MatchResult> matches(ServerWebExchange exchange) {
        return pathPatternParserServerWebExchangeMatcher.matches(exchange)
                .flatMap(pathMatch -> matchQueryParameters(pathMatch, exchange));
    }

    private Mono<MatchResult> matchQueryParameters(MatchResult pathMatch, ServerWebExchange exchange) {
        // Query parameters are checked only after the path has matched.
        if (!pathMatch.isMatch()) {
            return MatchResult.notMatch();
        }

        ServerHttpRequest request = exchange.getRequest();
        // Only names are compared, so a parameter with an empty value still counts as present.
        boolean match = request.getQueryParams().keySet().containsAll(queryParameters);
        if (!match) {
            return MatchResult.notMatch().doOnNext(result -> log.debug(
                    "Request '" + request.getMethod()
                            + " " + request.getURI() + " '"
                            + " does not match expected query parameters "
                            + Arrays.toString(queryParameters.toArray(new String[0]))));
        }

        // Query parameters are added after the path variables, so a query parameter with the same
        // name replaces the path variable. Its value is the list of all values given for that
        // name.
        Map<String, Object> map = new HashMap<>(pathMatch.getVariables());
        map.putAll(request.getQueryParams());
        return MatchResult.match(map);
    }
}
