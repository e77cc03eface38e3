package eu.valnevan.alfred.edge.security.authentication.subsystem.ldap;

import lombok.Data;

/**
 * The directory server of an ldap chain link: comma-separated URLs, base DN and authentication
 * strategy.
 */
@Data
public class LdapContextProperties {

    private String url;
    private String base;
    private LdapAuthenticationType authentication = LdapAuthenticationType.SIMPLE;
}
