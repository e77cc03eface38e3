/*
 * Checks that JwtTokenResolver and ServletJwtTokenResolver accept tokens that JWTProducer signs
 * and refuse expired, wrongly signed, malformed or unmatched ones. The @BeforeAll method runs once
 * before the tests: it creates an RSA key in a PKCS12 keystore in a temporary directory, then
 * builds one producer with four specifications, each test reading the static keystore path and
 * producer. Each resolver is configured from Properties whose keys carry the "svc." prefix, and
 * that same prefix is passed to its constructor. The servlet variant is checked on which header
 * and scheme it reads, and on answering empty rather than throwing.
 */
package eu.valnevan.alfred.edge.jwt.consumer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.nimbusds.jwt.JWTClaimsSet;

import eu.valnevan.alfred.edge.config.JWTProperties;
import eu.valnevan.alfred.edge.config.jwt.KeyStoreProperties;
import eu.valnevan.alfred.edge.config.jwt.Specification;
import eu.valnevan.alfred.edge.jwt.JWTProducer;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.UnsupportedJwtException;
import io.jsonwebtoken.security.SignatureException;

import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Tokens signed by the gateway's JWTProducer (HS256 secret and RS256 key of a keytool-made PKCS12
 * keystore), verified by the resolvers.
 */
class JwtTokenResolverTest {

    /**
     * Shared by the HS256 specifications and by the secret-based resolvers, so a token from spec
     * "hs" verifies against them. At 37 bytes (296 bits) it is above the 256 bits HS256 keys need.
     */
    static final String SECRET = "a-secret-of-at-least-thirty-two-bytes";
    /**
     * The subject comes back as the result's username, and the extra claim is checked to pass
     * through unchanged.
     */
    static final JWTClaimsSet CLAIMS = new JWTClaimsSet.Builder().subject("bob").claim("role", "admin").build();

    @TempDir
    static Path dir;
    static String keystore;
    static JWTProducer producer;

    @BeforeAll
    static void gateway() throws Exception {
        keystore = dir.resolve("edge.p12").toString();
        // keytool is taken from the running JDK's java.home, so the test does not depend on PATH;
        // inheritIO sends its output to the test log.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "edge", "-keyalg", "RSA", "-dname", "CN=edge", "-storetype", "PKCS12",
                "-keystore", keystore, "-storepass", "changeit").inheritIO().start();
        // A nonzero exit stops setup here, before the producer tries to open a keystore that was
        // never written.
        assertThat(keytool.waitFor()).isZero();
        KeyStoreProperties store = new KeyStoreProperties();
        store.setPath(keystore);
        store.setPassword("changeit");
        JWTProperties properties = new JWTProperties();
        properties.setKeyStore(store);
        // "hs" and "rs" are valid for 60; "old" has a negative expiration, so its tokens are
        // already expired; "other" signs with a different secret, so the signature check fails.
        properties.setSpecifications(List.of(spec("hs", SECRET, null, 60), spec("rs", null, "edge", 60),
                spec("old", SECRET, null, -10), spec("other", "another-secret-of-thirty-two-bytes", null, 60)));
        producer = new JWTProducer(properties);
    }

    static Specification spec(String id, String secret, String alias, int expiration) {
        Specification spec = new Specification();
        spec.setId(id);
        spec.setSecret(secret);
        spec.setAlias(alias);
        // A null alias means a secret and HS256; any alias means the keystore key and RS256.
        spec.setAlgorithm(alias == null ? "HS256" : "RS256");
        spec.setExpiration(expiration);
        return spec;
    }

    /**
     * The arguments alternate key and value, and each key gets the "svc." prefix:
     * settings("jwt.secret", SECRET) gives svc.jwt.secret=SECRET. An odd count fails on pairs[i +
     * 1].
     */
    static Properties settings(String... pairs) {
        Properties properties = new Properties();
        for (int i = 0; i < pairs.length; i += 2) {
            properties.setProperty("svc." + pairs[i], pairs[i + 1]);
        }
        return properties;
    }

    @Test
    void resolvesTokensOfTheGatewayAndRefusesBadOnes() {
        // One resolver per key source, a shared secret or a keystore alias, both using the prefix
        // that settings adds.
        JwtTokenResolver bySecret = new JwtTokenResolver(settings("jwt.secret", SECRET), "svc.");
        JwtTokenResolver byKeystore = new JwtTokenResolver(settings("jwt.keystore.path", keystore,
                "jwt.keystore.password", "changeit", "jwt.keystore.alias", "edge"), "svc.");
        // The same assertions run for an HS256 token checked by secret and an RS256 token checked
        // by the keystore.
        for (JwtTokenValidationResult result : List.of(bySecret.resolveToken(producer.generate("hs", CLAIMS)),
                byKeystore.resolveToken(producer.generate("rs", CLAIMS)))) {
            assertThat(result.getUsername()).isEqualTo("bob");
            // The "exp" key shows that the producer set an expiry and that the resolver returns
            // every claim, not only the subject.
            assertThat(result.getClaims()).containsEntry("role", "admin").containsKey("exp");
        }

        // Faults of the token are jjwt's JwtExceptions; a keystore that cannot be read is a JwtTokenResolverException.
        assertThatThrownBy(() -> bySecret.resolveToken(producer.generate("old", CLAIMS))).isInstanceOf(ExpiredJwtException.class);
        // Both the "other" token and the resolver are HS256, but with different secrets, so only
        // the signature fails.
        assertThatThrownBy(() -> bySecret.resolveToken(producer.generate("other", CLAIMS))).isInstanceOf(SignatureException.class);
        // A string that is not a compact signed token is refused before any key is used.
        assertThatThrownBy(() -> bySecret.resolveToken("not.a-token")).isInstanceOf(MalformedJwtException.class);
        // A token signed in a way that the settings have no key for is refused as such.
        assertThatThrownBy(() -> bySecret.resolveToken(producer.generate("rs", CLAIMS))).isInstanceOf(UnsupportedJwtException.class);
        assertThatThrownBy(() -> byKeystore.resolveToken(producer.generate("hs", CLAIMS))).isInstanceOf(UnsupportedJwtException.class);
        // The test expects construction with a bad password to succeed, and the failure to appear
        // only when resolveToken first needs the key.
        JwtTokenResolver wrongPassword = new JwtTokenResolver(settings("jwt.keystore.path", keystore,
                "jwt.keystore.password", "wrong", "jwt.keystore.alias", "edge"), "svc.");
        assertThatThrownBy(() -> wrongPassword.resolveToken(producer.generate("rs", CLAIMS)))
                .isInstanceOf(JwtTokenResolverException.class);
    }

    @Test
    void servletResolverReadsTheConfiguredHeader() {
        // One HS256 token is reused for every request below.
        String token = producer.generate("hs", CLAIMS);
        ServletJwtTokenResolver byDefault = new ServletJwtTokenResolver(settings("jwt.secret", SECRET), "svc.");
        // Both the header name and the scheme word in front of the token are configurable.
        ServletJwtTokenResolver custom = new ServletJwtTokenResolver(settings("jwt.secret", SECRET,
                "jwt.header.name", "X-Token", "jwt.header.schema", "Token"), "svc.");

        assertThat(byDefault.resolveToken(request("Authorization", "Bearer " + token)))
                .hasValueSatisfying(result -> assertThat(result.getUsername()).isEqualTo("bob"));
        assertThat(custom.resolveToken(request("X-Token", "Token " + token))).isPresent();
        // Once a custom header is configured, the default Authorization header is not read.
        assertThat(custom.resolveToken(request("Authorization", "Bearer " + token))).isEmpty();
        assertThat(byDefault.resolveToken(new MockHttpServletRequest())).isEmpty();
        // A scheme other than the configured one gives an empty result.
        assertThat(byDefault.resolveToken(request("Authorization", "Basic " + token))).isEmpty();
        // A token that fails verification gives an empty result here, whereas JwtTokenResolver
        // throws for such tokens.
        assertThat(byDefault.resolveToken(request("Authorization", "Bearer " + token + "x"))).isEmpty();
    }

    /**
     * Builds a request carrying exactly one header.
     */
    static MockHttpServletRequest request(String header, String value) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader(header, value);
        return request;
    }
}
