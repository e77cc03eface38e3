package eu.valnevan.alfred.edge.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldif.LDIFReader;

import eu.valnevan.alfred.edge.security.authorization.UserDetailsProvider;
import eu.valnevan.alfred.edge.security.authorization.UserDetailsProviderRegistry;
import eu.valnevan.alfred.edge.security.authorization.subsystem.ldap.LdapUserDetailsProvider;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cache.CacheManager;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * The gateway with the settings of ldap-test.yml against an in-memory directory loaded from the
 * example LDIF: a chain of an in-memory link and the links dn (DN pattern), mail (user search) and
 * ad (Active Directory bind), and two ldap authorization providers. There is no route, so a request
 * that security lets in ends in 404.
 */
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.config.location=classpath:ldap-test.yml")
class LdapGatewayTest {

    static final AtomicInteger carolSearches = new AtomicInteger();
    static final InMemoryDirectoryServer directory = startDirectory();

    @Autowired
    WebTestClient client;

    @Autowired
    UserDetailsProviderRegistry providers;

    @Autowired
    CacheManager cacheManager;

    static InMemoryDirectoryServer startDirectory() {
        try {
            InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
            config.setSchema(null);
            config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                    InetAddress.getByName("127.0.0.1"), 0, null));
            config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
                // As an Active Directory does: user@example.org binds as that user of ou=staff.
                @Override
                public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
                    String name = request.getRequest().getBindDN();
                    if (name.endsWith("@example.org")) {
                        request.setRequest(new SimpleBindRequest("uid=" + name.substring(0, name.indexOf('@'))
                                + ",ou=staff,dc=example,dc=org", request.getRequest().getPassword().getValue()));
                    }
                }

                @Override
                public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
                    if (request.getRequest().getFilter().toString().equals("(uid=carol)")) {
                        carolSearches.incrementAndGet();
                    }
                }
            });
            InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
            server.importFromLDIF(true, new LDIFReader(LdapGatewayTest.class.getResourceAsStream("/ldap-example.ldif")));
            server.startListening();
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void directoryPort(DynamicPropertyRegistry registry) {
        for (String key : List.of("authentication.dn.server", "authentication.mail.server", "authentication.ad",
                "authorization.dir", "authorization.pooled")) {
            registry.add(key + ".url", () -> "ldap://127.0.0.1:" + directory.getListenPort());
        }
    }

    @AfterAll
    static void stopDirectory() {
        directory.shutDown(true);
    }

    private int status(String path, String user, String password) {
        return client.get().uri(path).headers(h -> h.setBasicAuth(user, password))
                .exchange().returnResult(Void.class).getStatus().value();
    }

    @Test
    void ldapLoginByDnPatternAndBySearchWithGroupRoles() {
        // dn: groups become GROUP_<CN> roles
        assertThat(status("/group/x", "carol", "carol-password")).isEqualTo(404);
        assertThat(status("/group/x", "dave", "dave-password")).isEqualTo(403);
        assertThat(status("/admin/x", "carol", "carol-password")).isEqualTo(403);
        assertThat(status("/x", "carol", "dave-password")).isEqualTo(401);
        // mail: the group description "administrators" is mapped to ADMIN
        assertThat(status("/admin/x", "carol@example.org", "carol-password")).isEqualTo(404);
        assertThat(status("/admin/x", "dave@example.org", "dave-password")).isEqualTo(403);
        assertThat(status("/x", "dave@example.org", "carol-password")).isEqualTo(401);
    }

    @Test
    void activeDirectoryLoginWithMappedGroups() {
        assertThat(status("/admin/x", "frank", "frank-password")).isEqualTo(404);
        assertThat(status("/group/x", "frank", "frank-password")).isEqualTo(403);
        assertThat(status("/x", "frank", "carol-password")).isEqualTo(401);
    }

    @Test
    void chainLetsInUsersOfEitherLink() {
        assertThat(status("/admin/x", "alice", "alice-password")).isEqualTo(404);
        assertThat(status("/x", "dave", "dave-password")).isEqualTo(404);
        assertThat(status("/x", "alice", "carol-password")).isEqualTo(401);
    }

    @Test
    void providersLoadUserDetails() throws Exception {
        UserDetailsProvider dir = providers.getProvider("ldap");
        dir.configure("dir");
        UserDetails carol = dir.loadUserByUsername("carol");
        assertThat(carol.getUsername()).isEqualTo("carol");
        assertThat(AuthorityUtils.authorityListToSet(carol.getAuthorities())).containsOnly("ROLE_ADMIN", "ROLE_USER");
        assertThatThrownBy(() -> dir.loadUserByUsername("nobody")).isInstanceOf(UsernameNotFoundException.class);

        UserDetailsProvider pooled = providers.getProvider("ldap");
        pooled.configure("pooled");
        UserDetails dave = pooled.loadUserByUsername("dave");
        assertThat(dave.getUsername()).isEqualTo("dave@example.org");
        assertThat(dave.getAuthorities()).isEmpty();
        assertThatThrownBy(() -> pooled.loadUserByUsername("nobody")).isInstanceOf(UsernameNotFoundException.class);
    }

    @Test
    void secondLookupIsServedFromCache() throws Exception {
        UserDetailsProvider dir = providers.getProvider("ldap");
        dir.configure("dir");
        cacheManager.getCache(LdapUserDetailsProvider.LDAP_CACHE_NAME).clear();
        int before = carolSearches.get();
        UserDetails first = dir.loadUserByUsername("carol");
        assertThat(dir.loadUserByUsername("carol")).isSameAs(first);
        assertThat(carolSearches.get() - before).isEqualTo(1);
    }
}
