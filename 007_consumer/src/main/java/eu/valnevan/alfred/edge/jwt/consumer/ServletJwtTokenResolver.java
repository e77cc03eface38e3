/*
 * Adapts the JWT resolver to servlet requests. The token is read from the first value of the
 * configured header and verified, and every failure becomes an empty Optional.
 */
package eu.valnevan.alfred.edge.jwt.consumer;

import eu.valnevan.alfred.edge.jwt.config.JwtTokenProperties;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("ClassCanBeRecord")
public final class ServletJwtTokenResolver {

    private static final Logger logger = LoggerFactory.getLogger(ServletJwtTokenResolver.class);

    private final JwtTokenResolver jwtTokenResolver;

    public ServletJwtTokenResolver(JwtTokenProperties jwtTokenProperties) {
        this(new JwtTokenResolver(jwtTokenProperties));
    }

    public ServletJwtTokenResolver(Properties properties, String prefix) {
        this(new JwtTokenResolver(properties, prefix));
    }

    private ServletJwtTokenResolver(JwtTokenResolver jwtTokenResolver) {
        this.jwtTokenResolver = jwtTokenResolver;
    }

    /**
     * An empty result covers a missing or empty header, a header without the configured schema,
     * and a token that fails verification. Only the last is logged here, after JwtTokenResolver
     * has already logged it once.
     */
    public Optional<JwtTokenValidationResult> resolveToken(final HttpServletRequest request) {
        final Optional<String> token = jwtTokenResolver
                .extractToken(request, ServletJwtTokenResolver::getHeaders);
        try {
            if (token.isPresent()) {
                return Optional.of(jwtTokenResolver.resolveToken(token.get()));
            }
        } catch (Exception e) {
            logger.error("Problem resolving token: " + e.getMessage(), e);
        }
        return Optional.empty();
    }

    public JwtTokenResolver getJwtTokenResolver() {
        return jwtTokenResolver;
    }

    // The header may be absent; a null entry is skipped by the extractor
    private static List<String> getHeaders(HttpServletRequest request, String key) {
        // getHeader returns only the first value of a repeated header, so later values are never
        // considered.
        return Collections.singletonList(request.getHeader(key));
    }
}
