/*
 * Parses one name:type entry and trims both parts.
 */
package eu.valnevan.alfred.edge.security.authorization.configuration;

import lombok.Value;

/**
 * One entry of authorization.providers, written name:type, e.g. "ldap1:ldap".
 */
@Value
public class UserDetailsProviderLink {

    String name;
    String type;

    public static UserDetailsProviderLink fromString(String link) {
        // Only the first colon splits: "a:ldap:x" gives name "a" and type "ldap:x". An entry with
        // no colon throws, but ":" yields two empty parts.
        String[] parts = link.split(":", 2);
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid authorization provider '" + link + "', expected name:type");
        }
        return new UserDetailsProviderLink(parts[0].trim(), parts[1].trim());
    }
}
