/*
 * Makes the username of authenticated LDAP users come from a configured directory attribute.
 * mapUserFromContext reads that attribute from the user's entry, falls back to the login name when
 * it is missing, unreadable or blank, then lets the standard Spring Security mapper build the
 * UserDetails with the chosen name.
 */
package eu.valnevan.alfred.edge.security.authentication.subsystem.ldap;

import java.util.Collection;
import java.util.Objects;

import javax.naming.directory.Attribute;

import lombok.extern.slf4j.Slf4j;

import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.ldap.userdetails.LdapUserDetailsMapper;
import org.springframework.util.StringUtils;

@Slf4j
public class LdapSubjectDetailsMapper extends LdapUserDetailsMapper {
    private final String userNameAttribute;

    public LdapSubjectDetailsMapper(String userNameAttribute) {
        this.userNameAttribute = Objects.requireNonNull(userNameAttribute, "userNameAttribute must not be null!");
    }

    @Override
    public UserDetails mapUserFromContext(DirContextOperations ctx, String username,
            Collection<? extends GrantedAuthority> authorities) {
        String subjectName = null;
        Attribute attribute = ctx.getAttributes().get(userNameAttribute);
        if (attribute != null) {
            try {
                // Takes one value of the attribute; a non-String value such as a byte array fails
                // the cast, is caught and logged, and leaves subjectName null.
                subjectName = (String) attribute.get();
            } catch (Exception e) {
                log.warn("Problem getting attribute " + userNameAttribute + " for user " + username + ": " + e
                        .getMessage(), e);
            }
        } else {
            log.warn("Attribute {} not found for user {}", userNameAttribute, username);
        }
        // A value of "  " or an absent attribute both end with the login name as subject.
        if (!StringUtils.hasText(subjectName)) {
            log.warn("Attribute " + userNameAttribute + " for user " + username
                    + ", does not exist, or returns null or blank, login username is taken for username");
            subjectName = username;
        }
        log.debug("User {} gets subject name {}", username, subjectName);
        // The chosen name replaces the login name as the username of the returned UserDetails.
        return super.mapUserFromContext(ctx, subjectName, authorities);
    }

}
