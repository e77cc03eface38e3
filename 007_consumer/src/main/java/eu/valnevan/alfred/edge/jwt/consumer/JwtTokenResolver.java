/*
 * Verifies signed JWTs and pulls them out of request carriers. extractToken finds the raw token
 * among header values supplied by an Extractor and strips the configured schema prefix.
 * resolveToken then verifies it and wraps the claims in a JwtTokenValidationResult. The key is
 * chosen from each token's header algorithm: RSA-family tokens use a certificate's public key from
 * the configured keystore file, and all others use an HMAC key built from the shared secret.
 */
package eu.valnevan.alfred.edge.jwt.consumer;

import eu.valnevan.alfred.edge.jwt.config.JwtTokenProperties;
import eu.valnevan.alfred.edge.jwt.config.KeyStoreProperties;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SigningKeyResolver;
import io.jsonwebtoken.UnsupportedJwtException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JwtTokenResolver {

    private static final Logger logger = LoggerFactory.getLogger(JwtTokenResolver.class);

    private final JwtTokenProperties jwtTokenProperties;

    public JwtTokenResolver(JwtTokenProperties jwtTokenProperties) {
        this.jwtTokenProperties = validate(jwtTokenProperties);
    }

    public JwtTokenResolver(Properties properties, String prefix) {
        this(JwtTokenProperties.fromProperties(properties, prefix));
    }

    /**
     * A non-blank secret skips both checks, even when a keystore is also set. Otherwise the
     * keystore's own validate runs, or validateSecret when no keystore is configured. The same
     * instance is returned so the constructor can assign it directly.
     */
    private static JwtTokenProperties validate(JwtTokenProperties jwtProperties) {
        final String secret = jwtProperties.getSecret();
        if (secret == null || secret.trim().isEmpty()) {
            if (jwtProperties.getKeystore().isEmpty()) {
                jwtProperties.validateSecret();
            } else {
                jwtProperties.getKeystore().validate();
            }
        }
        return jwtProperties;
    }

    /**
     * Any JwtException or IllegalArgumentException from parsing, such as an expired or badly
     * signed token, is logged with its stack trace and rethrown unchanged.
     */
    public JwtTokenValidationResult resolveToken(final String token) throws JwtException, IllegalArgumentException {
        try {
            return new JwtTokenValidationResult(resolveClaimsFromToken(token));
        } catch (JwtException | IllegalArgumentException e) {
            logger.error("Error while parsing claims: " + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Candidates are tried in order, and the first non-null, non-empty one decides the result. If
     * it lacks the schema, the exception from extractTokenFromContainer empties the whole result
     * and later candidates are never tried.
     */
    public <C> Optional<String> extractToken(C carrier, Extractor<C> extractor) {
        final List<String> tokenContainers = extractor
                .tokenContainer(carrier, jwtTokenProperties.getHeader().getName());
        try {
            for (String container : tokenContainers) {
                if (container != null && !"".equals(container)) {
                    return Optional.of(extractTokenFromContainer(container));
                }
            }
            return Optional.empty();
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Example with schema "Bearer": the container "Bearer abc " loses its first six characters and
     * trims to "abc". A blank schema makes the whole trimmed container the token.
     */
    private String extractTokenFromContainer(String tokenContainer) {
        final String producedSchema = jwtTokenProperties.getHeader().getSchema();
        if (producedSchema == null || "".equals(producedSchema)) {
            return tokenContainer.trim();
        } else if (tokenContainer.startsWith(producedSchema)) {
            return tokenContainer.substring(producedSchema.length()).trim();
        } else {
            // This is caught in extractToken, so a container that does not start with the schema
            // yields an empty result.
            throw new NullPointerException();
        }
    }

    /**
     * The key is resolved from each token's own header rather than fixed on the parser, so one
     * resolver accepts both HMAC and RSA tokens. parseClaimsJws only accepts signed tokens with a
     * claims body.
     */
    private Claims resolveClaimsFromToken(final String token) throws ExpiredJwtException, UnsupportedJwtException, MalformedJwtException, SecurityException, IllegalArgumentException {
        return Jwts.parserBuilder().setSigningKeyResolver(new SigningKeyResolver() {
            @Override
            public Key resolveSigningKey(@SuppressWarnings("rawtypes") JwsHeader jwsHeader, Claims claims) {
                return resolveVerificationKey(jwsHeader.getAlgorithm());
            }

            @Override
            public Key resolveSigningKey(@SuppressWarnings("rawtypes") JwsHeader jwsHeader, String plaintext) {
                return resolveVerificationKey(jwsHeader.getAlgorithm());
            }
        }).build().parseClaimsJws(token).getBody();
    }

    /**
     * RSA algorithms use the keystore public key; all others use the UTF-8 bytes of the secret
     * under the algorithm's JCA name. A token whose algorithm needs a key that is not configured is
     * unsupported.
     */
    private Key resolveVerificationKey(String signatureAlgorithmStr) {
        // For example "HS256" maps to the JCA name HmacSHA256, while "RS256" and "PS256" both
        // report the RSA family and take the keystore branch.
        final SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.forName(signatureAlgorithmStr);
        if (signatureAlgorithm.getFamilyName().equals("RSA")) {
            if (jwtTokenProperties.getKeystore().isEmpty()) {
                throw new UnsupportedJwtException("No keystore configured for " + signatureAlgorithmStr + " tokens");
            }
            return resolvePublicKey();
        } else {
            final String secret = jwtTokenProperties.getSecret();
            if (secret == null || secret.trim().isEmpty()) {
                throw new UnsupportedJwtException("No secret configured for " + signatureAlgorithmStr + " tokens");
            }
            return new SecretKeySpec(
                    secret.getBytes(StandardCharsets.UTF_8),
                    signatureAlgorithm.getJcaName());
        }
    }

    /**
     * The keystore file is opened and loaded anew for every RSA token, with nothing cached between
     * calls. Loading, type and certificate errors become the unchecked JwtTokenResolverException.
     */
    private PublicKey resolvePublicKey() {
        final KeyStoreProperties keyStoreConfiguration = jwtTokenProperties.getKeystore();
        try (InputStream inputStream = inputStream()) {
            KeyStore keystore = KeyStore.getInstance(keyStoreConfiguration.getType());
            keystore.load(inputStream, keyStoreConfiguration.getPassword().toCharArray());
            Certificate certificate = keystore.getCertificate(keyStoreConfiguration.getAlias());
            return certificate.getPublicKey();
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
            throw new JwtTokenResolverException("Problem resolving JWT", e);
        }
    }

    private InputStream inputStream() throws IOException {
        return Files.newInputStream(Path.of(jwtTokenProperties.getKeystore().getPath()));
    }

    /**
     * Supplies candidate values for a header name from any carrier type. Entries may be null or
     * empty, and extractToken skips those.
     */
    @FunctionalInterface
    public interface Extractor<C> {

        List<String> tokenContainer(C carrier, String tokenHeaderKey);

    }

}
