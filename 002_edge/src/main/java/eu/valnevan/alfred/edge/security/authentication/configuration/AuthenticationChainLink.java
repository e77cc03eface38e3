/*
 * Parses one id:type link and trims both parts.
 */
package eu.valnevan.alfred.edge.security.authentication.configuration;

import lombok.Value;

/**
 * One link of authentication.chain, written id:type, e.g. "ldap1:ldap".
 */
@Value
public class AuthenticationChainLink {

    String id;
    String type;

    public static AuthenticationChainLink fromString(String link) {
        // Only the first colon splits: "a:ldap:x" gives id "a" and type "ldap:x". A link with no
        // colon throws, but ":" yields two empty parts.
        String[] parts = link.split(":", 2);
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid authentication chain link '" + link + "', expected id:type");
        }
        return new AuthenticationChainLink(parts[0].trim(), parts[1].trim());
    }
}
