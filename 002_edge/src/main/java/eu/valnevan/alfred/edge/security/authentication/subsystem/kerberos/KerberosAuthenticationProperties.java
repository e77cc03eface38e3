/*
 * Holds the Kerberos settings bound for one authentication chain link, including keytab, service
 * principal and the name of a user details provider.
 */
package eu.valnevan.alfred.edge.security.authentication.subsystem.kerberos;

import eu.valnevan.alfred.edge.security.authentication.configuration.AuthenticationProperties;

import lombok.Data;

import org.springframework.util.StringUtils;

@Data
public class KerberosAuthenticationProperties implements AuthenticationProperties {

    private String krb5Location;
    private boolean debug;
    private String keyTabLocation;
    private String servicePrincipal;
    private boolean singleSignOnEnabled;
    /**
     * Which UserDetailsProvider to use
     */
    private String userDetailsProvider;

    /**
     * Counts as set only when debug is on or the krb5 location has text; the other fields alone
     * leave it empty.
     */
    @Override
    public boolean isEmpty() {
        return !(debug || StringUtils.hasText(this.getKrb5Location()));
    }
}
