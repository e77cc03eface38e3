/*
 * Boots the gateway on a random port with oauth2-test.yml and checks login, logout, bearer tokens
 * and the JWT a route forwards, against three loopback peers started in static fields: a mock
 * OAuth2/OIDC provider, a backend that stores received headers in backendHeaders, and a CONNECT
 * proxy that appends the request lines it tunnels to proxied. peers hands their addresses and
 * ports to Spring before the context is built, and stop shuts them down after all tests. login and
 * forwardedSubject drive a browser session and read the forwarded JWT, while token and
 * bearerStatus mint and try bearer tokens directly.
 */
package eu.valnevan.alfred.edge.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpServer;

import eu.valnevan.alfred.edge.security.SecurityConfig;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.token.DefaultOAuth2TokenCallback;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.EntityExchangeResult;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The gateway with the settings of oauth2-test.yml against an OAuth2 / OIDC provider on loopback
 * (issuer "default"), reached through a loopback HTTP proxy that records the requests it tunnels,
 * and a backend that records the headers a JWTHeader route forwards.
 */
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.config.location=classpath:oauth2-test.yml")
class OAuth2GatewayTest {

    /**
     * Static initialisers run in textual order, so backendHeaders exists before backend receives
     * it and proxied exists before any proxy thread can add to it; all peers are listening by the
     * time peers is called.
     */
    static final MockOAuth2Server provider = startProvider();
    static final Map<String, String> backendHeaders = new ConcurrentHashMap<>();
    static final HttpServer backend = GatewayTest.startBackend(backendHeaders);
    /**
     * Holds two shapes of entry: "METHOD path" for each request line seen inside a CONNECT tunnel,
     * and the whole first line of any non-CONNECT request the proxy refused. It is never cleared,
     * so it collects across every test of the class.
     */
    static final Queue<String> proxied = new ConcurrentLinkedQueue<>();
    static final ServerSocket proxy = startProxy();

    @Autowired
    WebTestClient client;
    @LocalServerPort
    int port;

    static MockOAuth2Server startProvider() {
        MockOAuth2Server server = new MockOAuth2Server();
        try {
            // Port 0 leaves the choice of a free loopback port to the system; issuerUrl later
            // reports the address actually bound.
            server.start(InetAddress.getByName("127.0.0.1"), 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return server;
    }

    /**
     * Answers CONNECT with a tunnel to the target and records the request lines sent through it.
     */
    static ServerSocket startProxy() {
        try {
            // Port 0 picks a free loopback port, and 50 is the accept backlog.
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            daemon(() -> {
                // The accept loop runs on its own daemon thread and hands each connection to a
                // further daemon thread, so one open tunnel does not block the next; closing the
                // socket in stop makes accept throw and isClosed end the loop.
                while (!server.isClosed()) {
                    try {
                        Socket socket = server.accept();
                        daemon(() -> tunnel(socket));
                    } catch (Exception e) {
                        // closed
                    }
                }
            });
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Daemon threads do not keep the JVM alive, so tunnels still open when the run ends need no
     * shutdown.
     */
    private static Thread daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void tunnel(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            // Reads the request head one byte at a time up to the blank line, so no byte meant for
            // the tunnel is pulled into a buffer and lost before piping starts.
            while (!head.toString().endsWith("\r\n\r\n")) {
                head.append((char) in.read());
            }
            String[] request = head.toString().split(" ");
            // Anything but CONNECT is recorded by its first line and refused with 502, so a client
            // sending plain proxy requests would show up in proxied with a full line and fail the
            // checks.
            if (!"CONNECT".equals(request[0])) {
                proxied.add(head.toString().lines().findFirst().orElse(""));
                client.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes());
                return;
            }
            String[] target = request[1].split(":");
            try (Socket upstream = new Socket(target[0], Integer.parseInt(target[1]))) {
                // The 200 reply goes out only after the upstream socket has connected; a daemon
                // thread copies upstream to client while this thread copies and records client to
                // upstream, and join waits for the reply direction to finish before both sockets
                // close.
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                Thread back = daemon(() -> pipe(upstream, client, false));
                pipe(client, upstream, true);
                back.join();
            }
        } catch (Exception e) {
            // connection ended
        }
    }

    /**
     * Copies until end of stream, then shuts only the write side of the destination so the peer
     * sees end of stream while the other direction keeps working. With record set, each chunk is
     * decoded as ISO-8859-1, which maps every byte to one char, and each line like "POST
     * /default/token HTTP/1.1" is stored as "POST /default/token"; this reads only because the
     * issuer is plain http.
     */
    private static void pipe(Socket from, Socket to, boolean record) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) > 0; ) {
                if (record) {
                    Matcher line = Pattern.compile("(?m)^(GET|POST) (\\S+) HTTP/1\\.1")
                            .matcher(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
                    while (line.find()) {
                        proxied.add(line.group(1) + " " + line.group(2));
                    }
                }
                out.write(buffer, 0, n);
            }
            to.shutdownOutput();
        } catch (Exception e) {
            // connection ended
        }
    }

    /**
     * Runs before the application context is built, so the gateway sees the issuer URL of
     * "default" and the ports that backend and proxy actually bound.
     */
    @DynamicPropertySource
    static void peers(DynamicPropertyRegistry registry) {
        registry.add("mock.issuer", () -> provider.issuerUrl("default").toString());
        registry.add("backend.port", () -> backend.getAddress().getPort());
        registry.add("proxy.port", proxy::getLocalPort);
    }

    @AfterAll
    static void stop() throws Exception {
        provider.shutdown();
        backend.stop(0);
        proxy.close();
    }

    /**
     * Follows the authorization-code flow of a registration through the provider, which issues
     * its tokens for the given subject and claims, and returns the logged-in session.
     */
    private String login(String registration, String subject, Map<String, Object> claims) {
        // The queued callback shapes the tokens the provider issues next, i.e. those of the
        // gateway's code exchange, with this subject and these claims and a lifetime of 3600
        // seconds.
        provider.enqueueCallback(new DefaultOAuth2TokenCallback("default", subject, "JWT", null, claims, 3600));
        EntityExchangeResult<Void> start = client.get().uri("/oauth2/authorization/" + registration).exchange()
                .expectStatus().isFound().expectBody(Void.class).returnResult();
        // The SESSION cookie from the first redirect holds the saved authorization request, which
        // the callback must carry so the gateway can match its state.
        String session = start.getResponseCookies().getFirst("SESSION").getValue();
        // The provider's authorize endpoint takes OpenID requests only: the browser step asks it
        // for "openid" too (the gateway keeps the scopes it asked for).
        URI authorize = UriComponentsBuilder.fromUri(start.getResponseHeaders().getLocation())
                .replaceQueryParam("scope", "openid%20profile").build(true).toUri();
        // The absolute URI sends this step to the provider, not the gateway; the provider answers
        // with a redirect to the gateway's callback carrying code and state.
        URI callback = client.get().uri(authorize).exchange()
                .expectStatus().isFound().expectBody(Void.class).returnResult().getResponseHeaders().getLocation();
        assertThat(callback.getPath()).isEqualTo("/login/oauth2/code/" + registration);
        // The gateway exchanges the code and redirects to "/", setting a new SESSION cookie, which
        // is the one returned.
        EntityExchangeResult<Void> done = client.get().uri(callback).cookie("SESSION", session).exchange()
                .expectStatus().isFound().expectHeader().location("/").expectBody(Void.class).returnResult();
        return done.getResponseCookies().getFirst("SESSION").getValue();
    }

    /**
     * The subject of the JWT that the route forwards for a request with the given session cookie
     * or bearer token.
     */
    private String forwardedSubject(String session, String bearer) throws Exception {
        // Cleared first so a header left by an earlier request cannot pass for this one's.
        backendHeaders.clear();
        // Either argument may be null; with both null the request carries no credentials at all.
        client.get().uri("/backend/data").headers(h -> {
            if (bearer != null) {
                h.setBearerAuth(bearer);
            }
        }).cookies(c -> {
            if (session != null) {
                c.add("SESSION", session);
            }
        }).exchange().expectStatus().isOk();
        // The backend's map is read under the lowercase key "authorization"; after the "Bearer "
        // prefix comes the compact JWT, and verifying its HMAC with the route's key shows the
        // gateway signed it rather than passing the caller's token on.
        SignedJWT jwt = SignedJWT.parse(backendHeaders.get("authorization").substring("Bearer ".length()));
        assertThat(jwt.verify(new MACVerifier("test-secret-of-at-least-thirty-two-bytes"))).isTrue();
        return jwt.getJWTClaimsSet().getSubject();
    }

    /**
     * An access token of the issuer for user "frank" (subject "u-123"), issued two hours ago and
     * expiring the given seconds from now.
     */
    private static String token(String issuer, long expiry) {
        // 7,200,000 ms is two hours, so iat lies in the past; with expiry 300 the token is valid
        // five more minutes, with -3600 it expired an hour ago. The audience is "api" and the
        // client id "api-client".
        Map<String, Object> claims = Map.of("preferred_username", "frank",
                "iat", new Date(System.currentTimeMillis() - 7_200_000));
        return provider.issueToken(issuer, "api-client", new DefaultOAuth2TokenCallback(issuer, "u-123", "JWT",
                List.of("api"), claims, expiry)).serialize();
    }

    /**
     * Returns the status without asserting it, so callers can check refusals such as 401.
     */
    private int bearerStatus(String token) {
        return client.get().uri("/backend/data").headers(h -> h.setBearerAuth(token)).exchange()
                .returnResult(Void.class).getStatus().value();
    }

    @Test
    void oauth2AndOidcLogin() throws Exception {
        // The login page lists one link per registration with its display name.
        client.get().uri("/login").exchange().expectStatus().isOk().expectBody(String.class)
                .value(body -> assertThat(body).contains("href=\"/oauth2/authorization/plain\"", ">Plain<",
                        "href=\"/oauth2/authorization/oidc\"", ">Mock OIDC<"));

        // For "plain" the claims nest login and realm under "account", and the forwarded subject
        // is built from them as login@realm, here "carol@demo", not from the subject "carol-id".
        String plain = login("plain", "carol-id", Map.of("account", Map.of("login", "carol", "realm", "demo")));
        assertThat(forwardedSubject(plain, null)).isEqualTo("carol@demo");

        // For "oidc" the forwarded subject is the provider's subject itself.
        String oidc = login("oidc", "dave", Map.of());
        assertThat(forwardedSubject(oidc, null)).isEqualTo("dave");
    }

    /**
     * Without the custom attributes key in the user info, the name's placeholders are UNKNOWN.
     */
    @Test
    void plainLoginWithoutCustomAttributes() throws Exception {
        // Here "login" sits at the top level instead of under "account", so neither placeholder
        // finds a value.
        String plain = login("plain", "henry-id", Map.of("login", "henry"));
        assertThat(forwardedSubject(plain, null)).isEqualTo("UNKNOWN@UNKNOWN");
    }

    @Test
    void proxyHostWithoutPort() {
        // Only https.proxyHost is set and the test asserts nothing but that a client comes back,
        // i.e. building it does not fail when no proxy port is given.
        WebClient webClient = new SecurityConfig(null, null, null, null, null, null)
                .proxyAwareWebClient(new MockEnvironment().withProperty("https.proxyHost", "127.0.0.1"));
        assertThat(webClient).isNotNull();
    }

    @Test
    void oidcLogoutEndsTheProviderSession() {
        String session = login("oidc", "erin", Map.of());
        // GET /logout answers 200 with a confirmation page whose form carries the CSRF token.
        EntityExchangeResult<String> page = client.get().uri("/logout").cookie("SESSION", session).exchange()
                .expectStatus().isOk().expectBody(String.class).returnResult();
        // A new CSRF token is saved under a new session id.
        session = page.getResponseCookies().getFirst("SESSION").getValue();
        // find must succeed before group(1) can be read below.
        Matcher csrf = Pattern.compile("name=\"_csrf\" value=\"([^\"]+)\"").matcher(page.getResponseBody());
        assertThat(csrf.find()).isTrue();

        // Posting the form with the renewed session and the token makes the gateway redirect to
        // the end-session endpoint of issuer "default", with where to return after logout and the
        // ID token as hint.
        URI location = client.post().uri("/logout").cookie("SESSION", session)
                .body(BodyInserters.fromFormData("_csrf", csrf.group(1))).exchange()
                .expectStatus().isFound().expectBody(Void.class).returnResult().getResponseHeaders().getLocation();
        Map<String, List<String>> query = UriComponentsBuilder.fromUri(location).build(true).getQueryParams();
        assertThat(location.toString()).startsWith(provider.endSessionEndpointUrl("default").toString());
        assertThat(query.get("post_logout_redirect_uri")).containsExactly("http://localhost:" + port + "/login?logout");
        assertThat(query).containsKey("id_token_hint");
    }

    @Test
    void bearerTokensOfTheIssuer() throws Exception {
        // A valid token of issuer "default" is accepted and forwarded with its preferred_username
        // "frank" as subject, not "u-123"; the other issuer and the token expired an hour ago are
        // both refused with 401.
        assertThat(forwardedSubject(null, token("default", 300))).isEqualTo("frank");
        assertThat(bearerStatus(token("other", 300))).isEqualTo(401);
        assertThat(bearerStatus(token("default", -3600))).isEqualTo(401);
    }

    /**
     * The proxy applies to loopback too (the issuer is http:// here: the client tunnels through
     * CONNECT all the same): every token and JWK set request that the provider received came through
     * it, as did the resource server's discovery at start. The user-info call of a plain OAuth2
     * login and the client registrations' discovery at start do not use it.
     */
    @Test
    void tokenAndKeyCallsGoThroughTheProxy() throws Exception {
        // One OIDC login and one bearer request make the gateway call the provider's token and JWK
        // set endpoints.
        login("oidc", "gina", Map.of());
        bearerStatus(token("default", 300));

        Map<String, Long> received = new ConcurrentHashMap<>();
        try {
            while (true) {
                // Drains the provider's recorded requests with a 1 ms wait each; the loop ends
                // when takeRequest throws a RuntimeException, caught below as the end of the
                // queue. Each is counted under method and path with the query cut off, e.g. "POST
                // /default/token".
                RecordedRequest r = provider.takeRequest(1, TimeUnit.MILLISECONDS);
                received.merge(r.getMethod() + " " + r.getPath().replaceAll("\\?.*", ""), 1L, Long::sum);
            }
        } catch (RuntimeException drained) {
            // no request left
        }
        assertThat(proxied).contains("GET /default/.well-known/openid-configuration");
        for (String call : List.of("POST /default/token", "GET /default/jwks")) {
            // For token and JWK set calls the proxy's count must be positive and equal to the
            // provider's, so none bypassed the proxy; proxied is never cleared and the drain takes
            // every request the provider kept, so both counts cover the whole class so far.
            assertThat(proxied.stream().filter(call::equals).count()).isPositive().isEqualTo(received.get(call));
        }
    }
}
