/*
 * Selects how connections authenticate: plain, or upgraded with StartTLS.
 */
package eu.valnevan.alfred.edge.security.authentication.subsystem.ldap;

public enum LdapAuthenticationType {
    SIMPLE,
    START_TLS
}
