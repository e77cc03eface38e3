/*
 * Builds an OAuth2 user whose reported name is a chosen string rather than one of the provider's
 * attributes. The constructor copies the given attributes and adds the name under a reserved key.
 * It then passes that key to DefaultOAuth2User as the name attribute, so getName returns the
 * supplied name.
 */
package eu.valnevan.alfred.edge.security.authentication;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.core.user.DefaultOAuth2User;

public class CustomOAuth2User extends DefaultOAuth2User {


    /**
     * Constant used as name attribute key.
     */
    private static final String NAME_ATTRIBUTE_KEY = "_$$NAME$$_";

    public CustomOAuth2User(
            Collection<? extends GrantedAuthority> authorities,
            Map<String, Object> attributes, String name) {
        super(authorities, addName(attributes, name), NAME_ATTRIBUTE_KEY);
    }

    private static Map<String, Object> addName(Map<String, Object> originalAttributes, String name) {
        // The map is copied, so the caller's map is left unchanged.
        final Map<String, Object> attributes = new LinkedHashMap<>(originalAttributes);
        if (attributes.put(NAME_ATTRIBUTE_KEY, name) != null) {
            throw new IllegalStateException("An attribute with name " + NAME_ATTRIBUTE_KEY
                    + " already exists for user "+ name);
        }
        return attributes;
    }
}
