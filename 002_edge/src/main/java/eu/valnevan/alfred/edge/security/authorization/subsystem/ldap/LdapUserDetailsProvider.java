/*
 * Loads a user's Spring Security details from an LDAP directory. configure must run first: it
 * reads the named provider's properties, builds a pooled connection source and template, and
 * copies the search settings into fields. loadUserByUsername then strips any suffix from the
 * username and finds exactly one matching account. It can also search the groups that hold that
 * account's distinguished name, turn the group names into authorities, remap them, and pick the
 * subject name from a configured attribute. Results are marked for caching in the LDAP_REQUEST
 * cache.
 */
package eu.valnevan.alfred.edge.security.authorization.subsystem.ldap;

import eu.valnevan.alfred.edge.security.authorization.UserDetailsProvider;
import eu.valnevan.alfred.edge.security.authorization.util.UserDetailsPropertiesLoader;
import eu.valnevan.alfred.edge.security.util.group.RoleMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.properties.source.ConfigurationPropertySource;
import org.springframework.boot.context.properties.source.ConfigurationPropertySources;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.DefaultTlsDirContextAuthenticationStrategy;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.pool.factory.PoolingContextSource;
import org.springframework.ldap.pool.validation.DefaultDirContextValidator;
import org.springframework.ldap.query.LdapQueryBuilder;
import org.springframework.ldap.query.SearchScope;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

@Slf4j
@CacheConfig(cacheNames = LdapUserDetailsProvider.LDAP_CACHE_NAME)
public class LdapUserDetailsProvider implements UserDetailsProvider {

    public static final String LDAP_CACHE_NAME = "LDAP_REQUEST";
    /**
     * Captured at construction so that configure can later bind a provider's settings by its name.
     */
    private final Iterable<ConfigurationPropertySource> propertySources;
    /**
     * Stays null until configure runs, and every directory search goes through it, so configure
     * must run before any lookup.
     */
    private LdapTemplate ldapTemplate;
    private String userNameAttribute;
    private String userSearchBase;
    private String userSearchFilter;
    private String groupSearchBase;
    private String groupSearchFilter;
    private boolean groupSearchTree;
    private String groupRoleAttribute;
    private RoleMapper roleMapper;
    /**
     * When true, user searches fetch only userNameAttribute rather than every attribute of the
     * entry.
     */
    private boolean isUsernameAttributeOnly;
    private boolean isGroupFetchingEnabled;

    public LdapUserDetailsProvider(ConfigurableEnvironment environment) {
        this.propertySources = ConfigurationPropertySources.get(environment);
    }

    /**
     * Used as the ContextMapper in findAccountByAccountName, because Spring LDAP passes the mapper
     * the DirContextAdapter it built for each search result.
     */
    private static DirContextAdapter contextMapper(Object context) {
        return (DirContextAdapter) context;
    }

    @Override
    public void configure(String providerName) throws Exception {
        log.info("Configuring LdapUserDetailsProvider " + providerName);

        LdapUserDetailsProviderProperties properties =
                UserDetailsPropertiesLoader.getConfig(propertySources, providerName, LdapUserDetailsProviderProperties.class);

        LdapContextSource contextSource = new LdapContextSource();
        // The url property may list several servers: two comma-separated URLs become a two-element
        // array.
        contextSource.setUrls(properties.getUrl().split(","));
        contextSource.setBase(properties.getBaseDn());
        contextSource.setUserDn(properties.getBindUser());
        contextSource.setPassword(properties.getBindPassword());
        // Pooling is done by the PoolingContextSource wrapped around this source below, so
        // built-in pooling is turned off here.
        contextSource.setPooled(false);

        // Only START_TLS and SIMPLE are accepted. Any other value stops configuration with an
        // IllegalArgumentException that names the provider.
        switch (properties.getAuthentication()) {
            case START_TLS:
                contextSource.setAuthenticationStrategy(new DefaultTlsDirContextAuthenticationStrategy());
                break;
            case SIMPLE:
                // Do nothing
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid value in ldap provider " + providerName + " for authentication property: "
                                + properties.getAuthentication()
                );
        }

        // Must be called by hand because this source is created outside the container; it checks
        // and applies the settings above.
        contextSource.afterPropertiesSet();

        LdapPoolingProperties ldapPoolingProperties = properties.getLdapPooling();
        PoolingContextSource poolingContextSource = new PoolingContextSource();
        poolingContextSource.setContextSource(contextSource);
        poolingContextSource.setTestOnBorrow(ldapPoolingProperties.isTestOnBorrow());
        poolingContextSource.setTestWhileIdle(ldapPoolingProperties.isTestWhileIdle());
        poolingContextSource.setDirContextValidator(new DefaultDirContextValidator());
        poolingContextSource.setMaxTotal(ldapPoolingProperties.getMaxTotal());
        poolingContextSource.setMaxActive(ldapPoolingProperties.getMaxActive());
        poolingContextSource.setMaxIdle(ldapPoolingProperties.getMaxIdle());
        poolingContextSource.setMinIdle(ldapPoolingProperties.getMinIdle());
        poolingContextSource.setMaxWait(ldapPoolingProperties.getMaxWait());
        poolingContextSource.setTimeBetweenEvictionRunsMillis(ldapPoolingProperties.getTimeBetweenEvictionRuns());
        poolingContextSource.setMinEvictableIdleTimeMillis(ldapPoolingProperties.getMinEvictableIdleTime());
        // The enum hands over the commons-pool byte constant for its policy, for example GROW
        // gives WHEN_EXHAUSTED_GROW.
        poolingContextSource.setWhenExhaustedAction(ldapPoolingProperties.getWhenExhausted().getValue());

        ldapTemplate = new LdapTemplate(poolingContextSource);
        // Partial-result errors, such as those caused by referrals, are ignored instead of failing
        // the search.
        ldapTemplate.setIgnorePartialResultException(true);
        try {
            // A failure here is logged with the provider name and rethrown, so configure fails
            // before any search field is set.
            ldapTemplate.afterPropertiesSet();
        } catch (Exception e) {
            log.error("Problem configuring LdapUserDetailsProvider " + providerName + ": " + e.getMessage(), e);
            throw e;
        }
        userSearchBase = properties.getUserSearchBase();
        userSearchFilter = properties.getUserSearchFilter();
        groupSearchBase = properties.getGroupSearchBase();
        groupSearchFilter = properties.getGroupSearchFilter();
        groupSearchTree = properties.isGroupSearchTree();
        groupRoleAttribute = properties.getGroupRoleAttribute();
        userNameAttribute = properties.getUserNameAttribute();
        // roleMapper stays null when no group-to-role map is configured, and loadUserByUsername
        // then uses the group names unchanged as authorities.
        if (properties.hasRolesForGroupMap()) {
            this.roleMapper = new RoleMapper(properties);
        }
        this.isUsernameAttributeOnly = properties.isUsernameAttributeOnly();
        this.isGroupFetchingEnabled = properties.isGroupFetchingEnabled();
    }

    /**
     * With sync = true, concurrent lookups of the same username wait for one computation instead
     * of each querying the directory.
     */
    @Cacheable(sync = true)
    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        // Everything from the first '@' on is dropped, so "user1@unit" is searched as "user1". The
        // full username is still used as the fallback subject name and in log messages.
        final int posAt = username.indexOf('@');
        String accountName = (posAt < 0 ? username : username.substring(0, posAt));
        log.debug("Loading groups for account {}", accountName);
        DirContextAdapter contextAdapter = findAccountByAccountName(accountName);

        // Stays empty when group fetching is off, which gives an empty authority list before any
        // role mapping.
        List<String> groups = new ArrayList<>();

        if (this.isGroupFetchingEnabled) {
            try {
                // Groups are matched by the account's full distinguished name, not the short
                // account name. Any failure here is reported to the caller as
                // UsernameNotFoundException.
                groups = groupsForUser(contextAdapter.getNameInNamespace());
            } catch (Exception e) {
                log.error("Problem getting groups for " + username + ": " + e.getMessage(), e);
                throw new UsernameNotFoundException("Problem getting user " + username, e);
            }

            log.debug("Found {} groups for {}", groups.size(), accountName);
        }

        Collection<? extends GrantedAuthority> authorityList = groups.stream()
                .map(SimpleGrantedAuthority::new)
                .collect(Collectors.toList());

        if (roleMapper != null) {
            authorityList = roleMapper.mapAuthorities(authorityList);
        }

        log.debug("Mapped to {} authorities for {}", authorityList.size(), accountName);

        // The password is a fixed placeholder and is never read from the directory. All four
        // account status flags are true.
        return new User(
                findSubjectName(username, contextAdapter), "notUsed",
                true/*isenabled*/, true/*not expired*/, true/* not locked*/, true/*creds not expired*/,
                authorityList);
    }

    /**
     * Returns the value of userNameAttribute from the found entry. It falls back to the original
     * username when that attribute is not configured, is missing, or cannot be read, and these
     * problems are only logged.
     */
    private String findSubjectName(String username, DirContextAdapter contextAdapter) {
        String subjectName = username;
        log.debug("Getting subject name for user " + username);

        if (userNameAttribute != null) {

            Attribute attribute = null;
            try {
                attribute = contextAdapter.getAttributes().get(userNameAttribute);
            } catch (Exception e) {
                log.error("Problem getting attribute " + userNameAttribute + ": " + e.getMessage(), e);
            }

            if (attribute == null) {
                log.error("Attribute {} not found for user {}!", userNameAttribute, username);
            } else {
                try {
                    subjectName = (String) attribute.get();
                    log.debug("User {} gets username (subject) {}", username, subjectName);
                } catch (Exception e) {
                    log.error("Problem get attribute " + userNameAttribute + " for user " + username + ": "
                            + e.getMessage(), e);
                }
            }
        }
        return subjectName;
    }

    /**
     * Resolves an account by the provided <code>accountName</code>.
     *
     * @param accountName The account name to search for within the directory
     * @return {@link DirContextAdapter}, never <code>null</code>.
     * @throws UsernameNotFoundException In case 0 or multiple accounts have been found using the provided
     *                                  <code>accountName</code>
     */
    private DirContextAdapter findAccountByAccountName(String accountName) {
        log.debug("Finding accounts by name {}", accountName);

        List<DirContextAdapter> accounts;
        try {
            // The filter puts accountName into the placeholder of userSearchFilter, as in
            // "(uid={0})". Any exception from the search is logged and rethrown unchanged.
            accounts = ldapTemplate.search(
                    buildLdapUserQuery().filter(userSearchFilter, accountName),
                    (ContextMapper<DirContextAdapter>) LdapUserDetailsProvider::contextMapper
            );
        } catch (Exception e) {
            log.error("Problem getting account name for " + accountName + ": " + e.getMessage(), e);
            throw e;
        }

        if (accounts.isEmpty()) {
            throw new UsernameNotFoundException("No user found with account name '" + accountName + "'");
        }

        // An ambiguous name is rejected instead of picking one entry, so an account name must
        // match exactly one entry under userSearchBase.
        if (accounts.size() > 1) {
            throw new UsernameNotFoundException("Multiple users found with account name '" + accountName + "'");
        }

        return accounts.get(0);
    }

    /**
     * Searches the whole subtree under userSearchBase and stops after two hits. Two hits are
     * enough for findAccountByAccountName to tell a single match from duplicates.
     */
    private LdapQueryBuilder buildLdapUserQuery() {
        LdapQueryBuilder query = LdapQueryBuilder.query()
                .base(userSearchBase)
                .searchScope(SearchScope.SUBTREE)
                .countLimit(2);
        // findSubjectName reads this attribute, so it is still available when every other
        // attribute is left out.
        if (this.isUsernameAttributeOnly) {
            query.attributes(userNameAttribute);
        }

        return query;
    }

    /**
     * Resolves all groups for the user identified by the provided <code>account</code>.
     *
     * @param account The distinguished name of the account for which all groups need to be resolved.
     * @return <code>List</code> of groups, never <code>null</code>
     */
    private List<String> groupsForUser(final String account) {
        log.debug("Finding groups for account '" + account + "'");

        // groupSearchTree chooses between searching all levels below groupSearchBase and searching
        // only its direct children. Each hit is reduced to its groupRoleAttribute value by
        // groupNameMapper.
        return ldapTemplate.search(
                LdapQueryBuilder.query()
                        .base(groupSearchBase)
                        .searchScope(groupSearchTree ? SearchScope.SUBTREE : SearchScope.ONELEVEL)
                        .filter(groupSearchFilter, account),
                this::groupNameMapper
        );
    }

    /**
     * Takes the first value of groupRoleAttribute as the group name. A NamingException is logged
     * and rethrown, which fails the whole group search and, through loadUserByUsername, the
     * lookup.
     */
    private String groupNameMapper(Attributes attributes) throws NamingException {
        try {
            return (String) attributes.get(groupRoleAttribute).get();
        } catch (NamingException e) {
            log.error("Problem getting attribute for role " + groupRoleAttribute + ": " + e.getMessage(), e);
            throw e;
        }
    }

    public String getUserSearchBase() {
        return userSearchBase;
    }

    public String getUserSearchFilter() {
        return userSearchFilter;
    }

    public String getGroupSearchBase() {
        return groupSearchBase;
    }

    public String getGroupSearchFilter() {
        return groupSearchFilter;
    }

    public String getGroupRoleAttribute() {
        return groupRoleAttribute;
    }
}
