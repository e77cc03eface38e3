/*
 * Creates an RSA key pair with keytool in a PKCS12 keystore in a temporary directory and passes
 * its path and the backend port to the gateway of jwt-keystore-test.yml. The test then checks that
 * /keys publishes only the public half of the key with id edge. It also checks that a request
 * routed to the backend carries a bearer token which ServletJwtTokenResolver, set up from the same
 * keystore, resolves to bob. The backend is GatewayTest's recording server, with its own header
 * map.
 */
package eu.valnevan.alfred.edge.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.sun.net.httpserver.HttpServer;

import eu.valnevan.alfred.edge.jwt.consumer.ServletJwtTokenResolver;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * The gateway of jwt-keystore-test.yml signs with the RS256 key of a keytool-made PKCS12 keystore,
 * publishes its public key on /keys, and a service behind it verifies the forwarded token with 007.
 */
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.config.location=classpath:jwt-keystore-test.yml")
class JwtKeystoreTest {

    @TempDir
    static Path dir;
    /**
     * Read lazily by the keystore.file supplier, so it must be set before the context first
     * resolves that property.
     */
    static String keystore;
    static final Map<String, String> backendHeaders = new ConcurrentHashMap<>();
    static final HttpServer backend = GatewayTest.startBackend(backendHeaders);

    @Autowired
    WebTestClient client;

    @BeforeAll
    static void keystoreAndBackend() throws Exception {
        keystore = dir.resolve("edge.p12").toString();
        // The alias edge becomes the key id the test looks up on /keys. changeit is the store
        // password here and again in the consumer settings.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "edge", "-keyalg", "RSA", "-dname", "CN=edge", "-storetype", "PKCS12",
                "-keystore", keystore, "-storepass", "changeit").inheritIO().start();
        assertThat(keytool.waitFor()).isZero();
    }

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        registry.add("keystore.file", () -> keystore);
        registry.add("backend.port", () -> backend.getAddress().getPort());
    }

    @AfterAll
    static void stopBackend() {
        backend.stop(0);
    }

    @Test
    void publishesTheKeyAndForwardsATokenThatTheConsumerVerifies() throws Exception {
        String keys = client.get().uri("/keys").headers(h -> h.setBasicAuth("bob", "bob-password")).exchange()
                .expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(keystore), "changeit".toCharArray());
        // getKeyByKeyId returns null when no key has the id edge, so toRSAKey would then fail with
        // a NullPointerException.
        RSAKey key = JWKSet.parse(keys).getKeyByKeyId("edge").toRSAKey();
        assertThat(key.isPrivate()).isFalse();
        // The published key must equal the public key of the keystore's certificate, so the
        // gateway signs with the same pair.
        assertThat(key.toPublicKey()).isEqualTo(store.getCertificate("edge").getPublicKey());

        // This call only fills backendHeaders; the token it forwards is checked outside the
        // gateway below.
        client.get().uri("/backend/data").headers(h -> h.setBasicAuth("bob", "bob-password")).exchange()
                .expectStatus().isOk();
        Properties settings = new Properties();
        settings.setProperty("service.jwt.keystore.path", keystore);
        settings.setProperty("service.jwt.keystore.password", "changeit");
        settings.setProperty("service.jwt.keystore.alias", "edge");
        MockHttpServletRequest forwarded = new MockHttpServletRequest();
        forwarded.addHeader("Authorization", backendHeaders.get("authorization"));
        // The resolver reads its keystore path, password and alias from properties under the
        // prefix "service.". The test expects a result whose username is bob.
        assertThat(new ServletJwtTokenResolver(settings, "service.").resolveToken(forwarded))
                .hasValueSatisfying(result -> assertThat(result.getUsername()).isEqualTo("bob"));
    }
}
