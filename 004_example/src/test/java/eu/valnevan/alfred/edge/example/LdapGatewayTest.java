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

import eu.valnevan.alfred.edge.security.authentication.AuthenticationSubsystemRegistry;
import eu.valnevan.alfred.edge.security.authorization.UserDetailsProvider;
import eu.valnevan.alfred.edge.security.authorization.UserDetailsProviderRegistry;
import eu.valnevan.alfred.edge.security.authorization.subsystem.ldap.LdapUserDetailsProvider;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cache.CacheManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.annotation.ObjectPostProcessor;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.core.Authentication;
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

    /**
     * Counts only searches whose filter is exactly (uid=carol); secondLookupIsServedFromCache
     * compares it before and after.
     */
    static final AtomicInteger carolSearches = new AtomicInteger();
    /**
     * While set, each user search waits until the latch is down (two searches at the directory at once).
     */
    static volatile CountDownLatch heldSearches;
    /**
     * Created at class initialisation so directoryPort can read the listen port before the context
     * starts.
     */
    static final InMemoryDirectoryServer directory = startDirectory();

    @Autowired
    WebTestClient client;

    @Autowired
    UserDetailsProviderRegistry providers;

    @Autowired
    CacheManager cacheManager;

    @Autowired
    AuthenticationSubsystemRegistry subsystems;

    static InMemoryDirectoryServer startDirectory() {
        try {
            InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
            // A null schema turns off schema checking, so the LDIF entries need not follow one.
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
                    // The comparison is on the whole filter string, so a compound filter that
                    // merely contains uid=carol is not counted.
                    if (request.getRequest().getFilter().toString().equals("(uid=carol)")) {
                        carolSearches.incrementAndGet();
                    }
                    // The field is read once into a local so a reset to null during the search
                    // cannot affect it. With a latch of 2, each (uid=...) search counts down, then
                    // waits until the other search has arrived or five seconds have passed.
                    CountDownLatch held = heldSearches;
                    if (held != null && request.getRequest().getFilter().toString().startsWith("(uid=")) {
                        held.countDown();
                        try {
                            held.await(5, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            // The interrupt flag is restored and the search goes on.
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            });
            InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
            // Passing true clears the directory before the example entries are loaded.
            server.importFromLDIF(true, new LDIFReader(LdapGatewayTest.class.getResourceAsStream("/ldap-example.ldif")));
            server.startListening();
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void directoryPort(DynamicPropertyRegistry registry) {
        // Each prefix gets a .url property with the directory's port; for instance
        // authentication.ad becomes authentication.ad.url.
        for (String key : List.of("authentication.dn.server", "authentication.mail.server", "authentication.ad",
                "authentication.groups.server", "authorization.dir", "authorization.pooled", "authorization.grow")) {
            registry.add(key + ".url", () -> "ldap://127.0.0.1:" + directory.getListenPort());
        }
    }

    @AfterAll
    static void stopDirectory() {
        directory.shutDown(true);
    }

    /**
     * Unlike GatewayTest's helper, this one always sends basic credentials.
     */
    private int status(String path, String user, String password) {
        return client.get().uri(path).headers(h -> h.setBasicAuth(user, password))
                .exchange().returnResult(Void.class).getStatus().value();
    }

    @Test
    void ldapLoginByDnPatternAndBySearchWithGroupRoles() {
        // dn: groups become GROUP_<CN> roles
        assertThat(status("/group/x", "carol", "carol-password")).isEqualTo(404);
        // Expected roles: carol has the group role dave lacks but not ADMIN, and a correct
        // password of another user gets 401.
        assertThat(status("/group/x", "dave", "dave-password")).isEqualTo(403);
        assertThat(status("/admin/x", "carol", "carol-password")).isEqualTo(403);
        assertThat(status("/x", "carol", "dave-password")).isEqualTo(401);
        // mail: the group description "administrators" is mapped to ADMIN
        assertThat(status("/admin/x", "carol@example.org", "carol-password")).isEqualTo(404);
        // Via the mail link, carol is admitted to /admin and dave is not, since only carol's group
        // maps to ADMIN.
        assertThat(status("/admin/x", "dave@example.org", "dave-password")).isEqualTo(403);
        assertThat(status("/x", "dave@example.org", "carol-password")).isEqualTo(401);
    }

    /**
     * A group search base without a group search filter searches the groups by member.
     */
    @Test
    void groupSearchWithoutFilter() throws Exception {
        // The post processor returns each object unchanged, which is enough to build a manager
        // outside Spring Security's configuration.
        AuthenticationManagerBuilder auth = new AuthenticationManagerBuilder(new ObjectPostProcessor<>() {
            @Override
            public <T> T postProcess(T object) {
                return object;
            }
        });
        // The builder is configured with the link named groups and a function that returns null
        // for any argument. It is then built and used without any HTTP request.
        subsystems.getAuthenticationSubsystem("ldap").configure(auth, "groups", name -> null);
        Authentication carol = auth.build().authenticate(new UsernamePasswordAuthenticationToken("carol", "carol-password"));
        assertThat(AuthorityUtils.authorityListToSet(carol.getAuthorities())).containsOnly("ROLE_GROUP_ADMINS", "ROLE_GROUP_STAFF");
    }

    @Test
    void activeDirectoryLoginWithMappedGroups() {
        // Frank logs in through the ad link: his mapped groups admit him to /admin but not to
        // /group, and a wrong password gets 401.
        assertThat(status("/admin/x", "frank", "frank-password")).isEqualTo(404);
        assertThat(status("/group/x", "frank", "frank-password")).isEqualTo(403);
        assertThat(status("/x", "frank", "carol-password")).isEqualTo(401);
    }

    @Test
    void chainLetsInUsersOfEitherLink() {
        // Alice comes from the in-memory link and dave from an ldap link, so each link of the
        // chain is tried in turn.
        assertThat(status("/admin/x", "alice", "alice-password")).isEqualTo(404);
        assertThat(status("/x", "dave", "dave-password")).isEqualTo(404);
        assertThat(status("/x", "alice", "carol-password")).isEqualTo(401);
    }

    @Test
    void providersLoadUserDetails() throws Exception {
        // Each provider is configured with its settings name right before its own lookups.
        UserDetailsProvider dir = providers.getProvider("ldap");
        dir.configure("dir");
        UserDetails carol = dir.loadUserByUsername("carol");
        assertThat(carol.getUsername()).isEqualTo("carol");
        assertThat(AuthorityUtils.authorityListToSet(carol.getAuthorities())).containsOnly("ROLE_ADMIN", "ROLE_USER");
        assertThatThrownBy(() -> dir.loadUserByUsername("nobody")).isInstanceOf(UsernameNotFoundException.class);

        UserDetailsProvider pooled = providers.getProvider("ldap");
        pooled.configure("pooled");
        UserDetails dave = pooled.loadUserByUsername("dave");
        // Through pooled, dave comes back with the mail-style name and no authorities, and an
        // unknown user still throws UsernameNotFoundException.
        assertThat(dave.getUsername()).isEqualTo("dave@example.org");
        assertThat(dave.getAuthorities()).isEmpty();
        assertThatThrownBy(() -> pooled.loadUserByUsername("nobody")).isInstanceOf(UsernameNotFoundException.class);
    }

    /**
     * The default action of an exhausted pool is to grow: with one active connection allowed, two
     * lookups at once both get one.
     */
    @Test
    void exhaustedPoolGrowsByDefault() throws Exception {
        UserDetailsProvider grow = providers.getProvider("ldap");
        grow.configure("grow");
        // Cleared so both lookups reach the directory. A cached carol or dave would skip the
        // search, and the latch could not reach zero.
        cacheManager.getCache(LdapUserDetailsProvider.LDAP_CACHE_NAME).clear();
        ExecutorService lookups = Executors.newFixedThreadPool(2);
        // Each search waits until both are at the directory at once. A count of zero proves they
        // overlapped, which needs two connections although one active connection is allowed.
        heldSearches = new CountDownLatch(2);
        try {
            Future<UserDetails> carol = lookups.submit(() -> grow.loadUserByUsername("carol"));
            Future<UserDetails> dave = lookups.submit(() -> grow.loadUserByUsername("dave"));
            assertThat(carol.get().getUsername()).isEqualTo("carol");
            assertThat(dave.get().getUsername()).isEqualTo("dave");
            assertThat(heldSearches.getCount()).isZero();
        } finally {
            // Reset before shutdown so later searches never wait. The cache is cleared again so
            // other tests start without these entries.
            heldSearches = null;
            lookups.shutdownNow();
            cacheManager.getCache(LdapUserDetailsProvider.LDAP_CACHE_NAME).clear();
        }
    }

    @Test
    void secondLookupIsServedFromCache() throws Exception {
        UserDetailsProvider dir = providers.getProvider("ldap");
        dir.configure("dir");
        // Cleared so the first lookup searches the directory. The second returns the same cached
        // instance, so the counter rises by exactly one.
        cacheManager.getCache(LdapUserDetailsProvider.LDAP_CACHE_NAME).clear();
        int before = carolSearches.get();
        UserDetails first = dir.loadUserByUsername("carol");
        assertThat(dir.loadUserByUsername("carol")).isSameAs(first);
        assertThat(carolSearches.get() - before).isEqualTo(1);
    }
}
