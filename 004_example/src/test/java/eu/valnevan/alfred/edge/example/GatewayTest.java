/*
 * Runs the example application with gateway-test.yml against a JDK HttpServer on loopback that
 * records the headers of the request it last received. It checks form and basic login, request
 * rules, security headers, the login choice by user agent, and a route that forwards a signed JWT
 * and sets a cookie. The backend starts in a static initialiser so backendPort can hand its port
 * to the context before it starts. Managers adds the bobOnly authorization manager bean to the
 * context. Because each backend request clears backendHeaders, assertions on it see only the most
 * recent forwarded request.
 */
package eu.valnevan.alfred.edge.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.ReactiveAuthorizationManager;
import org.springframework.security.web.server.authorization.AuthorizationContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.EntityExchangeResult;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.BodyInserters;

/**
 * The gateway with the settings of gateway-test.yml: two in-memory links (plaintext and bcrypt),
 * request rules, headers, a specific login and one route with JWTHeader and SetCookie to a backend
 * on loopback that records the headers it is sent.
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(classes = {Application.class, GatewayTest.Managers.class},
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.config.location=classpath:gateway-test.yml")
class GatewayTest {

    // A ConcurrentHashMap is used because the handler writes on the server's threads while the
    // test reads on its own.
    static final Map<String, String> backendHeaders = new ConcurrentHashMap<>();
    static final HttpServer backend = startBackend(backendHeaders);

    @Autowired
    WebTestClient client;

    static HttpServer startBackend(Map<String, String> backendHeaders) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                backendHeaders.clear();
                exchange.getRequestHeaders().forEach((name, values) -> backendHeaders.put(name.toLowerCase(), values.get(0)));
                byte[] body = "ok".getBytes();
                // The content length is the byte count of the body, here 2.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void backendPort(DynamicPropertyRegistry registry) {
        registry.add("backend.port", () -> backend.getAddress().getPort());
    }

    @AfterAll
    static void stopBackend() {
        backend.stop(0);
    }

    static class Managers {

        @Bean
        ReactiveAuthorizationManager<AuthorizationContext> bobOnly() {
            return (authentication, context) -> authentication
                    .map(a -> new AuthorizationDecision("bob".equals(a.getName())))
                    .defaultIfEmpty(new AuthorizationDecision(false));
        }
    }

    // Adds basic credentials only when a user is given, and returns the numeric status. This lets
    // each test line compare an unauthenticated 401, a forbidden 403 and a passed 200.
    private int status(String path, String user, String password) {
        WebTestClient.RequestHeadersSpec<?> request = client.get().uri(path);
        if (user != null) {
            request = request.headers(h -> h.setBasicAuth(user, password));
        }
        return request.exchange().returnResult(Void.class).getStatus().value();
    }

    @Test
    void loginPagesAndFormLogin() {
        // The login page's response supplies both the SESSION cookie and the CSRF token, and both
        // must accompany every later POST.
        EntityExchangeResult<String> page = client.get().uri("/login").exchange()
                .expectStatus().isOk().expectBody(String.class).returnResult();
        String session = page.getResponseCookies().getFirst("SESSION").getValue();
        // Takes the token from the value attribute of the hidden _csrf input. find must succeed
        // before group(1) is usable below.
        Matcher csrf = Pattern.compile("name=\"_csrf\" value=\"([^\"]+)\"").matcher(page.getResponseBody());
        assertThat(csrf.find()).isTrue();

        EntityExchangeResult<Void> wrong = client.post().uri("/login").cookie("SESSION", session)
                .body(BodyInserters.fromFormData("username", "alice").with("password", "bad").with("_csrf", csrf.group(1)))
                .exchange().expectStatus().isFound().expectBody(Void.class).returnResult();
        // A wrong password is expected to redirect back to the login page with the error flag.
        assertThat(wrong.getResponseHeaders().getLocation()).hasToString("/login?error");

        EntityExchangeResult<Void> login = client.post().uri("/login").cookie("SESSION", session)
                .body(BodyInserters.fromFormData("username", "alice").with("password", "alice-password").with("_csrf", csrf.group(1)))
                .exchange().expectStatus().isFound().expectHeader().location("/").expectBody(Void.class).returnResult();
        // Later requests use the SESSION cookie returned by the successful login, not the one from
        // the login page.
        String loggedIn = login.getResponseCookies().getFirst("SESSION").getValue();
        client.get().uri("/").cookie("SESSION", loggedIn).exchange().expectStatus().isOk()
                .expectBody(String.class).value(body -> assertThat(body).contains("Signed in"));
        client.get().uri("/logout").cookie("SESSION", loggedIn).exchange().expectStatus().isOk()
                .expectBody(String.class).value(body -> assertThat(body).contains("action=\"/logout\"", "_csrf"));
        // The logout POST reuses the token from the login page. A redirect to /login?logout shows
        // the logout was accepted.
        client.post().uri("/logout").cookie("SESSION", loggedIn).body(BodyInserters.fromFormData("_csrf", csrf.group(1)))
                .exchange().expectStatus().isFound().expectHeader().location("/login?logout");
    }

    @Test
    void basicLoginWithBothEncoders() {
        // Alice and bob come from the two in-memory links, plaintext and bcrypt. Both must pass,
        // while bob with alice's password and a request without credentials both get 401.
        assertThat(status("/anything", "alice", "alice-password")).isEqualTo(200);
        assertThat(status("/anything", "bob", "bob-password")).isEqualTo(200);
        assertThat(status("/anything", "bob", "alice-password")).isEqualTo(401);
        assertThat(status("/anything", null, null)).isEqualTo(401);
    }

    @Test
    void routeForwardsSignedJwtAndSetsCookie(CapturedOutput output) throws Exception {
        // The route must answer through to the backend and set the cookie edge=test on the
        // response.
        client.get().uri("/backend/data").headers(h -> h.setBasicAuth("bob", "bob-password")).exchange()
                .expectStatus().isOk().expectCookie().valueEquals("edge", "test");

        assertThat(backendHeaders).containsEntry("x-forwarded-user", "bob");
        // The bearer prefix is cut off before parsing. MACVerifier checks the HMAC signature with
        // the configured shared secret.
        SignedJWT jwt = SignedJWT.parse(backendHeaders.get("authorization").substring("Bearer ".length()));
        assertThat(jwt.verify(new MACVerifier("test-secret-of-at-least-thirty-two-bytes"))).isTrue();
        assertThat(jwt.getJWTClaimsSet().getSubject()).isEqualTo("bob");
        // Expiry is expected about two minutes after issue. The window of 110 to 121 seconds from
        // now allows for time spent between issuing and checking.
        assertThat(jwt.getJWTClaimsSet().getExpirationTime().toInstant())
                .isBetween(Instant.now().plusSeconds(110), Instant.now().plusSeconds(121));

        // The output must hold both the plain log line and one JSON access entry with its fields
        // in exactly this order.
        assertThat(output).contains("User 'bob' - GET /backend/data - status 200")
                .containsPattern("\\{\"time\":\"[^\"]+\",\"timestamp\":[0-9.]+,\"responseStatus\":200,\"type\":\"access\","
                        + "\"requestTime\":[0-9.]+,\"requestMethod\":\"GET\",\"remoteAddr\":\"[^\"]+\",\"requestUri\":\"/backend/data\"}");
    }

    // A default zone of GMT+05:30 would shift a timestamp built from local time by 19800 seconds.
    // The test therefore checks that the logged timestamp is epoch seconds, and the finally block
    // restores the zone for the other tests.
    @Test
    void accessLogTimestampIsEpochTimeInAnyTimeZone(CapturedOutput output) throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        try {
            long before = System.currentTimeMillis();
            client.get().uri("/backend/zone").headers(h -> h.setBasicAuth("bob", "bob-password")).exchange()
                    .expectStatus().isOk();
            Pattern entry = Pattern.compile("\"timestamp\":([0-9.]+),[^}]*\"requestUri\":\"/backend/zone\"");
            Matcher timestamp = entry.matcher(output);
            // The access entry may be written after the response returns, so the output is
            // searched up to 50 times, 100 ms apart, about five seconds in all. A new matcher each
            // time sees output captured since the last try.
            for (int i = 0; i < 50 && !timestamp.find(); i++) {
                Thread.sleep(100);
                timestamp = entry.matcher(output);
            }
            long after = System.currentTimeMillis();
            // Seconds with a fraction are moved three places to milliseconds, for example 12.345
            // becomes 12345. longValueExact throws if more than three decimals remain, and group
            // throws if no entry was ever found.
            assertThat(new BigDecimal(timestamp.group(1)).movePointRight(3).longValueExact()).isBetween(before, after);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void requestRulesAndHeaders() {
        // Expected rules: /open is open to all, and /query is open only with a token parameter.
        // /admin admits alice but not bob, /user admits bob, and /closed refuses even a signed-in
        // user. /custom follows bobOnly.
        assertThat(status("/open/x", null, null)).isEqualTo(200);
        assertThat(status("/query/x?token=1", null, null)).isEqualTo(200);
        assertThat(status("/query/x", null, null)).isEqualTo(401);
        assertThat(status("/admin/x", "alice", "alice-password")).isEqualTo(200);
        assertThat(status("/admin/x", "bob", "bob-password")).isEqualTo(403);
        assertThat(status("/user/x", "bob", "bob-password")).isEqualTo(200);
        assertThat(status("/closed/x", "alice", "alice-password")).isEqualTo(403);
        assertThat(status("/custom/x", "bob", "bob-password")).isEqualTo(200);
        assertThat(status("/custom/x", "alice", "alice-password")).isEqualTo(403);

        // Both security headers are expected even on a response to an unauthenticated request.
        client.get().uri("/open/x").exchange().expectHeader().valueEquals("X-Frame-Options", "SAMEORIGIN")
                .expectHeader().valueEquals("Content-Security-Policy", "default-src 'self'");
    }

    @Test
    void specificLoginForUserAgent() {
        // With Accept text/html the request counts as a browser request, so a redirect to a login
        // page is expected instead of 401. The Android user agent selects /mobile-login; a request
        // without that user agent gets /login.
        client.get().uri("/private").accept(MediaType.TEXT_HTML)
                .header(HttpHeaders.USER_AGENT, "Mozilla/5.0 (Linux; Android 14)")
                .exchange().expectStatus().isFound().expectHeader().location("/mobile-login");
        client.get().uri("/private").accept(MediaType.TEXT_HTML)
                .exchange().expectStatus().isFound().expectHeader().location("/login");
    }
}
