/*
 * Starts, in a static initialiser, a Kerby KDC reachable only over TCP and an UnboundID directory,
 * both on loopback, plus the recording backend. peers points the gateway of kerberos-test.yml at
 * all three. Tests log alice in by basic password and by a SPNEGO token made with JAAS and
 * GSS-API. rolesFromLdapProvider does the same against a second gateway whose user details come
 * from the directory. DirtiesContext discards the context after the class. stopPeers stops the
 * servers, deletes the work directory and clears java.security.krb5.conf.
 */
package eu.valnevan.alfred.edge.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.util.FileSystemUtils;

/**
 * The gateway with the kerberos link of kerberos-test.yml against a KDC on loopback: password
 * login, SPNEGO single sign-on, and user details by default or from an ldap provider.
 */
@DirtiesContext
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.config.location=classpath:kerberos-test.yml")
class KerberosTest {

    static final String REALM = "EXAMPLE.COM";
    static final Map<String, String> backendHeaders = new ConcurrentHashMap<>();
    static Path dir;
    static SimpleKdcServer kdc;
    static InMemoryDirectoryServer ldap;
    static final HttpServer backend = GatewayTest.startBackend(backendHeaders);

    @Autowired
    WebTestClient client;

    static {
        // Runs at class load, before the context resolves its dynamic properties, so the KDC files
        // and both ports exist when peers reads them.
        try {
            dir = Files.createTempDirectory("kdc");
            kdc = new SimpleKdcServer();
            kdc.setWorkDir(dir.toFile());
            kdc.setKdcHost("127.0.0.1");
            kdc.setKdcRealm(REALM);
            kdc.setAllowUdp(false);
            // A socket on port 0 finds a free loopback port and is closed at once, so the KDC can
            // bind that port itself.
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                kdc.setKdcTcpPort(socket.getLocalPort());
            }
            // init prepares the work directory, including the krb5.conf that peers passes to the
            // gateway.
            kdc.init();
            kdc.start();
            kdc.createPrincipal("alice", "alice-password");
            // HTTP/localhost is the service principal. Its key is exported to http.keytab so the
            // gateway can accept tickets for it, and negotiate asks for tickets to the same name.
            kdc.createPrincipal("HTTP/localhost", "service-password");
            kdc.exportPrincipal("HTTP/localhost", dir.resolve("http.keytab").toFile());

            InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
            // cn=admin with admin-password is accepted as a bind identity in addition to the
            // directory's entries.
            config.addAdditionalBindCredentials("cn=admin", "admin-password");
            config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
            ldap = new InMemoryDirectoryServer(config);
            // Passing true clears the directory before the LDIF entries are added.
            ldap.importFromLDIF(true, KerberosTest.class.getResource("/kerberos-directory.ldif").getPath());
            ldap.startListening();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Shared by the property source and the second gateway of rolesFromLdapProvider, so both use
     * the same keytab, krb5.conf, directory port and backend port.
     */
    static Map<String, Object> peers() {
        return Map.of("authentication.krb.krb5-location", dir.resolve("krb5.conf").toString(),
                "authentication.krb.key-tab-location", dir.resolve("http.keytab").toString(),
                "authorization.directory.url", "ldap://127.0.0.1:" + ldap.getListenPort(), "backend.port", backend.getAddress().getPort());
    }

    @DynamicPropertySource
    static void peers(DynamicPropertyRegistry registry) {
        // Each value is computed once here, and its supplier returns that fixed value.
        peers().forEach((name, value) -> registry.add(name, () -> value));
    }

    @AfterAll
    static void stopPeers() throws Exception {
        backend.stop(0);
        ldap.shutDown(true);
        kdc.stop();
        FileSystemUtils.deleteRecursively(dir);
        System.clearProperty("java.security.krb5.conf");
    }

    /** The client side of SPNEGO: a ticket by password through JAAS, then a token for HTTP/localhost. */
    static String negotiate(String user, String password) throws Exception {
        // The empty configuration name works because the inline Configuration returns the same
        // Krb5LoginModule entry for any name. The handler answers the name and password prompts.
        // refreshKrb5Config makes the module reread krb5.conf, so it finds this run's KDC port.
        LoginContext login = new LoginContext("", null, callbacks -> {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback name) {
                    name.setName(user);
                } else if (callback instanceof PasswordCallback secret) {
                    secret.setPassword(password.toCharArray());
                }
            }
        }, new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[]{new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of("refreshKrb5Config", "true"))};
            }
        });
        login.login();
        // Runs with the ticket of the logged-in subject. The OID 1.3.6.1.5.5.2 selects SPNEGO, and
        // the first initSecContext call with empty input yields the initial token for the server.
        byte[] token = Subject.doAs(login.getSubject(), (PrivilegedExceptionAction<byte[]>) () -> {
            GSSManager manager = GSSManager.getInstance();
            GSSContext context = manager.createContext(manager.createName("HTTP/localhost@" + REALM, GSSName.NT_USER_NAME),
                    new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
            return context.initSecContext(new byte[0], 0, 0);
        });
        // Builds the header value the gateway is sent: the scheme, a space, then the token in
        // base64.
        return "Negotiate " + Base64.getEncoder().encodeToString(token);
    }

    /**
     * Always logs in as alice. The recorded headers are cleared first so a refused request cannot
     * leave an earlier x-forwarded-user behind. It uses the current client field, which
     * rolesFromLdapProvider rebinds to its own gateway.
     */
    int basic(String path, String password) {
        backendHeaders.clear();
        return client.get().uri(path).headers(h -> h.setBasicAuth("alice", password)).exchange()
                .returnResult(Void.class).getStatus().value();
    }

    @Test
    void passwordLoginWithDefaultDetails() {
        assertThat(basic("/user/x", "alice-password")).isEqualTo(200);
        // With default details the forwarded name is the full principal including the realm, and
        // /admin is forbidden.
        assertThat(backendHeaders.get("x-forwarded-user")).isEqualTo("alice@" + REALM);
        assertThat(basic("/admin/x", "alice-password")).isEqualTo(403);
        assertThat(basic("/user/x", "wrong-password")).isEqualTo(401);
    }

    @Test
    void spnegoSingleSignOn() throws Exception {
        // Without credentials the gateway is expected to offer Negotiate in WWW-Authenticate.
        client.get().uri("/user/x").exchange().expectStatus().isUnauthorized()
                .expectHeader().valueEquals("WWW-Authenticate", "Negotiate");

        backendHeaders.clear();
        client.get().uri("/user/x").header("Authorization", negotiate("alice", "alice-password")).exchange()
                .expectStatus().isOk();
        assertThat(backendHeaders.get("x-forwarded-user")).isEqualTo("alice@" + REALM);

        // Bytes that are no Kerberos token must end in 401 rather than a server error.
        String forged = Base64.getEncoder().encodeToString("not a kerberos ticket".getBytes());
        client.get().uri("/user/x").header("Authorization", "Negotiate " + forged).exchange()
                .expectStatus().isUnauthorized();
    }

    /** A second gateway whose link takes its user details from the ldap provider "directory". */
    @Test
    void rolesFromLdapProvider() {
        // The second gateway takes the same peers, plus the ldap provider named directory as its
        // user details source. try-with-resources closes it after the test.
        try (ConfigurableApplicationContext gateway = new SpringApplicationBuilder(Application.class).properties(peers())
                .properties("authorization.providers=directory:ldap", "authentication.krb.user-details-provider=directory")
                .run("--spring.config.location=classpath:kerberos-test.yml", "--server.port=0")) {
            // Replacing the field affects only this test, since JUnit creates a new instance for
            // each test method.
            client = WebTestClient.bindToServer()
                    .baseUrl("http://127.0.0.1:" + ((WebServerApplicationContext) gateway).getWebServer().getPort()).build();
            // Roles from the directory are the reverse of the default ones: /admin is allowed and
            // /user forbidden.
            assertThat(basic("/admin/x", "alice-password")).isEqualTo(200);
            assertThat(basic("/user/x", "alice-password")).isEqualTo(403);
        }
    }
}
