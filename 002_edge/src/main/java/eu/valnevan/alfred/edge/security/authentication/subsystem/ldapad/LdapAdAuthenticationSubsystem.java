/*
 * Builds a Spring Security Active Directory authentication provider for one chain link and
 * registers it with the authentication manager. The constructor captures the environment's
 * property sources once. Each configure call binds that link's settings through the properties
 * loader and applies only the optional settings that are present. It then adds the finished
 * provider to the builder.
 */
package eu.valnevan.alfred.edge.security.authentication.subsystem.ldapad;

import eu.valnevan.alfred.edge.security.authentication.subsystem.IAuthenticationSubsystem;
import eu.valnevan.alfred.edge.security.authentication.subsystem.ldap.LdapSubjectDetailsMapper;
import eu.valnevan.alfred.edge.security.authentication.util.AuthenticationPropertiesLoader;
import eu.valnevan.alfred.edge.security.authorization.UserDetailsProvider;
import eu.valnevan.alfred.edge.security.util.group.RoleMapper;

import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.properties.source.ConfigurationPropertySource;
import org.springframework.boot.context.properties.source.ConfigurationPropertySources;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.ldap.authentication.ad.ActiveDirectoryLdapAuthenticationProvider;
import org.springframework.util.StringUtils;

@Slf4j
public class LdapAdAuthenticationSubsystem implements IAuthenticationSubsystem {

    /**
     * Shared by every configure call, so each link id is bound against the same environment
     * snapshot.
     */
    private final Iterable<ConfigurationPropertySource> propertySources;

    public LdapAdAuthenticationSubsystem(ConfigurableEnvironment environment) {
        propertySources = ConfigurationPropertySources.get(environment);
    }

    @Override
    public void configure(AuthenticationManagerBuilder auth,
            String authChainLinkId,
            Function<String, UserDetailsProvider> userDetailsProviderFunction) {

        // Throws IllegalArgumentException when the link has no configuration, so no provider is
        // registered for it.
        LdapAdAuthenticationProperties ldapAdConfig = ldapConfig(authChainLinkId);

        ActiveDirectoryLdapAuthenticationProvider provider;
        // Without a base DN, Spring derives the search root from the domain, so a domain of a.b
        // searches dc=a,dc=b.
        if (StringUtils.hasText(ldapAdConfig.getBaseDn())) {
            provider = new ActiveDirectoryLdapAuthenticationProvider(
                    ldapAdConfig.getDomain(),
                    ldapAdConfig.getUrl(),
                    ldapAdConfig.getBaseDn());
        } else {
            provider = new ActiveDirectoryLdapAuthenticationProvider(ldapAdConfig.getDomain(), ldapAdConfig.getUrl());
        }

        // Turns AD sub-error codes, such as those for locked or expired accounts, into specific
        // exceptions rather than one generic bad-credentials error.
        provider.setConvertSubErrorCodesToExceptions(true);
        if (StringUtils.hasText(ldapAdConfig.getUserSearchFilter())) {
            provider.setSearchFilter(ldapAdConfig.getUserSearchFilter());
        }
        // Roles are remapped only when the properties report a group map; otherwise the provider's
        // default authorities are kept.
        if (ldapAdConfig.hasRolesForGroupMap()) {
            provider.setAuthoritiesMapper(new RoleMapper(ldapAdConfig));
        }
        // A custom user name attribute replaces Spring's default context mapper with one that
        // reads the principal name from that attribute.
        if (StringUtils.hasText(ldapAdConfig.getUserNameAttribute())) {
            provider.setUserDetailsContextMapper(
                    new LdapSubjectDetailsMapper(ldapAdConfig.getUserNameAttribute()));
        }

        // Each call adds another provider, so a builder configured for several links tries them in
        // registration order.
        auth.authenticationProvider(provider);
    }

    /**
     * Public so the same per-link settings can be read outside configure.
     */
    public LdapAdAuthenticationProperties ldapConfig(String linkId) {
        return AuthenticationPropertiesLoader.getConfig(propertySources, linkId, LdapAdAuthenticationProperties.class);
    }
}
