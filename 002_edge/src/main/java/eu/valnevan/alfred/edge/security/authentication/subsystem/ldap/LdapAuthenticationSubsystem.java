/*
 * Registers an LDAP authentication provider for one authentication chain link. The environment's
 * property sources are captured at construction. configure loads this link's properties, builds
 * the context source through LdapContextSourceCreator, sets up a group authorities populator, and
 * hands both, with the user lookup settings, to a Spring Security LDAP configurer applied to the
 * given AuthenticationManagerBuilder. Role mapping and subject name mapping are added only when
 * their properties are set.
 */
package eu.valnevan.alfred.edge.security.authentication.subsystem.ldap;

import eu.valnevan.alfred.edge.security.authentication.subsystem.IAuthenticationSubsystem;
import eu.valnevan.alfred.edge.security.authentication.util.AuthenticationPropertiesLoader;
import eu.valnevan.alfred.edge.security.authorization.UserDetailsProvider;
import eu.valnevan.alfred.edge.security.util.group.RoleMapper;

import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.properties.source.ConfigurationPropertySource;
import org.springframework.boot.context.properties.source.ConfigurationPropertySources;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.authentication.configurers.ldap.LdapAuthenticationProviderConfigurer;
import org.springframework.security.ldap.userdetails.DefaultLdapAuthoritiesPopulator;
import org.springframework.util.StringUtils;

@Slf4j
public class LdapAuthenticationSubsystem implements IAuthenticationSubsystem {

    /**
     * Taken once from the environment and reused by getConfig for every link id.
     */
    private final Iterable<ConfigurationPropertySource> propertySources;

    public LdapAuthenticationSubsystem(ConfigurableEnvironment environment) {
        this.propertySources = ConfigurationPropertySources.get(environment);
    }

    @Override
    public void configure(AuthenticationManagerBuilder auth, String authChainLinkId, Function<String, UserDetailsProvider> userDetailsProviderFunction) throws ConfigurationException {
        LdapAuthenticationProperties ldapConfig = getConfig(authChainLinkId);
        // A DN pattern takes priority: the search base and filter are cleared so the configurer
        // below receives null for both and users are located by the pattern alone.
        if (StringUtils.hasText(ldapConfig.getUserDnPattern())){
            ldapConfig.setUserSearchBase(null);
            ldapConfig.setUserSearchFilter(null);
        }

        LdapContextSource ldapContextSource = LdapContextSourceCreator.create(ldapConfig);

        DefaultLdapAuthoritiesPopulator authoritiesPopulator = new DefaultLdapAuthoritiesPopulator( ldapContextSource, ldapConfig.getGroupSearchBase());
        authoritiesPopulator.setGroupRoleAttribute(ldapConfig.getGroupRoleAttribute());
        authoritiesPopulator.setSearchSubtree(ldapConfig.isGroupSearchTree());
        // The property defaults to an empty string, so the populator's own default filter is kept
        // unless a non-blank filter is configured.
        if (StringUtils.hasText(ldapConfig.getGroupSearchFilter())) {
            authoritiesPopulator.setGroupSearchFilter(ldapConfig.getGroupSearchFilter());
        }
        authoritiesPopulator.setRolePrefix(ldapConfig.getRolePrefix());

        LdapAuthenticationProviderConfigurer<AuthenticationManagerBuilder> configurer = new LdapAuthenticationProviderConfigurer<>();
        configurer.contextSource(ldapContextSource)
                .ldapAuthoritiesPopulator(authoritiesPopulator)
                .userSearchFilter( ldapConfig.getUserSearchFilter() )
                .userSearchBase(ldapConfig.getUserSearchBase());

        if (StringUtils.hasText(ldapConfig.getUserDnPattern())){
            configurer.userDnPatterns(ldapConfig.getUserDnPattern());
        }
        // Group-to-role mappings, when present, are applied by a RoleMapper to the authorities
        // produced by the populator.
        if (ldapConfig.hasRolesForGroupMap()){
            configurer.authoritiesMapper(new RoleMapper(ldapConfig));
        }

        // Without a configured attribute the configurer's default user details mapper stays in
        // place.
        if (StringUtils.hasText(ldapConfig.getUserNameAttribute())) {
            configurer.userDetailsContextMapper(new LdapSubjectDetailsMapper(ldapConfig.getUserNameAttribute()));
        }

        // configure declares a checked Exception; any failure is rethrown as
        // ConfigurationException with the cause kept.
        try {
            configurer.configure(auth);
        } catch (Exception ex) {
            throw new ConfigurationException("Failed to configure LDAP Authentication Subsystem", ex);
        }
    }

    /**
     * Each call goes to the loader again with the captured property sources, the link id and the
     * target class.
     */
    public LdapAuthenticationProperties getConfig(String linkId) {
        return AuthenticationPropertiesLoader.getConfig(this.propertySources, linkId, LdapAuthenticationProperties.class);
    }
}
