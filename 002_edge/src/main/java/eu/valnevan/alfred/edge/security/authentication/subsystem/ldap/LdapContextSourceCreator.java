/*
 * Builds and initialises a Spring LDAP context source from the server section of the properties,
 * choosing the authentication strategy from the configured type.
 */
package eu.valnevan.alfred.edge.security.authentication.subsystem.ldap;

import org.springframework.ldap.core.support.DefaultTlsDirContextAuthenticationStrategy;
import org.springframework.ldap.core.support.LdapContextSource;

public class LdapContextSourceCreator {
    private LdapContextSourceCreator(){

    }

    public static LdapContextSource create(LdapAuthenticationProperties ldapAuthenticationProperties) {
        LdapContextSource contextSource = new LdapContextSource();

        LdapContextProperties contextProperties = ldapAuthenticationProperties.getServer();
        contextSource.setUrls(contextProperties.getUrl().split(","));
        contextSource.setBase(contextProperties.getBase());
        switch (contextProperties.getAuthentication()) {
            case SIMPLE:
                break;
            case START_TLS:
                contextSource.setAuthenticationStrategy(new DefaultTlsDirContextAuthenticationStrategy());
                break;

            default:
                throw new IllegalStateException(
                        "Not implemented ldap authentication strategy: " + contextProperties.getAuthentication());
        }
        // The source is created with new rather than by the container, so its initialisation is
        // triggered here before it is returned.
        contextSource.afterPropertiesSet();
        return contextSource;
    }
}
