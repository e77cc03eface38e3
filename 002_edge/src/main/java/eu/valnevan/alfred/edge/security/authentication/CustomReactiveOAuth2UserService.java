package eu.valnevan.alfred.edge.security.authentication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.core.env.Environment;
import org.springframework.security.oauth2.client.userinfo.DefaultReactiveOAuth2UserService;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserRequest;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.user.OAuth2User;

import reactor.core.publisher.Mono;

/**
 * Default implementation of {@link ReactiveOAuth2UserService}
 * providing the ability of configuring authentication provider
 * user info attributes, which are used to authorize users.
 */
public class CustomReactiveOAuth2UserService extends DefaultReactiveOAuth2UserService {


    /**
     * Symbol used to wrap (beginning part) user attributes when declaring
     * user name attribute. For instance in a token with
     * the following payload {"user": "user", "username": "Sample User"}
     * {@code custom.user-name-attribute} can be configured as
     * follows: {@code $[username]} (every substring {@code "$[XXX] "} will be replaced with
     * {@code "XXX"} value of the user attribute having key equal to {@code XXX}) or
     * as {@code "Hi $[username] from $[account]"} (still {@code "$[XXX]"} will be
     * replaced with the value of the {@code "XXX"} user attribute).
     */
    private static final String ATTRIBUTE_BEGIN = "$[";

    /**
     * Symbol used to wrap (ending part) user attributes when declaring
     * user name attribute.
     *
     * @see #ATTRIBUTE_BEGIN
     */
    private static final String ATTRIBUTE_END = "]";

    /**
     * Placeholder to be replaced with identifier of client registered
     * as per {@link ClientRegistration#getRegistrationId()}.
     */
    static final String CLIENT_ID_PLACEHOLDER = "CLIENT_ID";

    /**
     * Per registered client identifier which
     * {@link OAuth2ClientProperties#getProvider()} defines
     * authorization server with which client is associated.
     */
    static final String PROVIDER_ID_PROPERTY =
            "spring.security.oauth2.client.registration." + CLIENT_ID_PLACEHOLDER + ".provider";

    /**
     * Placeholder to be replaced with identifier of the authorization provider
     * as per {@link OAuth2ClientProperties#getProvider()}.
     */
    static final String PROVIDER_ID_PLACEHOLDER = "PROVIDER_ID";

    /**
     * Per authorization server (provider) configuration attribute
     * which defines key of the user payload under which
     * attributes required for authority check are found.
     */
    static final String CUSTOM_ATTRIBUTES_PROPERTY =
            "spring.security.oauth2.client.provider." + PROVIDER_ID_PLACEHOLDER + ".custom.attributes";

    /**
     * Per authorization server (provider) configuration attribute
     * which defines template for the user name extraction.
     * <p>
     * Template declared by item itself can be used as the configuration
     * for user name extraction.
     * @see CustomReactiveOAuth2UserService#ATTRIBUTE_BEGIN
     */
    static final String CUSTOM_USER_NAME_ATTRIBUTE_PROPERTY =
            "spring.security.oauth2.client.provider." + PROVIDER_ID_PLACEHOLDER + ".custom.user-name-attribute";

    private final Environment environment;

    public CustomReactiveOAuth2UserService(Environment environment) {
        this.environment = environment;
    }

    @Override
    public Mono<OAuth2User> loadUser(OAuth2UserRequest userRequest) throws OAuth2AuthenticationException {
        // Deferred, so the parent lookup starts only when the result is subscribed to.
        return
        Mono.defer(
            () -> super.loadUser(userRequest).map( user -> customUser(user, userRequest))
        );
    }

    /**
     * Reads the per-provider "custom" settings. For registration "keycloak" with no provider
     * property, it reads spring.security.oauth2.client.provider.keycloak.custom.attributes and
     * .custom.user-name-attribute.
     */
    OAuth2User customUser(OAuth2User originalUser, OAuth2UserRequest userRequest) {
        String clientId = userRequest.getClientRegistration().getRegistrationId();

        String providerIdProperty = PROVIDER_ID_PROPERTY
                .replace(CLIENT_ID_PLACEHOLDER, clientId);
        // user specified provider id or alfred client id if not explicitly informed
        String providerId = environment.getProperty(providerIdProperty, clientId);
        String customAttributesProperty = CUSTOM_ATTRIBUTES_PROPERTY
                .replace(PROVIDER_ID_PLACEHOLDER, providerId);
        String customUserNameAttributeProperty = CUSTOM_USER_NAME_ATTRIBUTE_PROPERTY
                .replace(PROVIDER_ID_PLACEHOLDER, providerId);
        String customAttributes = environment.getProperty(customAttributesProperty);
        String customUserNameAttribute = environment.getProperty(customUserNameAttributeProperty);
        // With neither property set, the provider's user passes through untouched.
        if (customAttributes == null && customUserNameAttribute == null) {
            // nothing to change
            return originalUser;
        }
        return customUser(originalUser, customAttributes, customUserNameAttribute);
    }

    /**
     * Builds the replacement user. Authorities always come from the original user.
     */
    static OAuth2User customUser(OAuth2User originalUser, String customAttributes, String customUserNameAttribute) {
        // With custom.attributes set, only the nested map under that key is kept as the user's
        // attributes. Name placeholders are also resolved against that nested map.
        Map<String, Object> attributes = customAttributes == null
                ? originalUser.getAttributes()
                : Objects.requireNonNullElse(originalUser.getAttribute(customAttributes), Map.of());
        String userName;
        if (customUserNameAttribute == null) {
            userName = originalUser.getName();
        } else {
            userName = customUserNameAttribute;
            // Example: for "Hi $[username] from $[account]", with username "Sample User" and no
            // account, the name is "Hi Sample User from UNKNOWN". A template with no placeholders
            // is used as the name itself.
            for (String attribute: extractAttributes(customUserNameAttribute)) {
                userName = userName.replace(valueToReplace(attribute), attributeValue(attributes, attribute));
            }
        }
        return new CustomOAuth2User(originalUser.getAuthorities(), attributes, userName);
    }

    /**
     * Extract attributes to be used for user name extraction
     * from user payload of the key identity token (or user info endpoint),
     * as configured with {@link CustomReactiveOAuth2UserService#CUSTOM_USER_NAME_ATTRIBUTE_PROPERTY}.
     *
     * @param customUserNameAttribute Configuration of user name attribute, of format
     *                               The same logic of translation as per {@link #ATTRIBUTE_BEGIN} applies here.
     *
     * @return List of attributes to be used for extraction of user name, as per given format.
     */
    private static List<String> extractAttributes(String customUserNameAttribute) {
        // Returns placeholder keys in order of appearance, including repeats. For "$[a]-$[b]" it
        // returns ["a", "b"].
        ArrayList<String> attributes = new ArrayList<>();
        int from = 0;
        while(true) {
            int begin = customUserNameAttribute.indexOf(ATTRIBUTE_BEGIN, from);
            if (begin < 0) {
                break;
            }
            // The search for "]" starts at "$[", so only a closing bracket after the opener
            // counts. If no "]" follows, end is -1 and substring throws.
            final int end = customUserNameAttribute.indexOf(ATTRIBUTE_END, begin);
            attributes.add(customUserNameAttribute.substring(begin + ATTRIBUTE_BEGIN.length(), end));
            // The next search resumes at the closing bracket, so placeholders never overlap.
            from = end;
        }
        return attributes;
    }

    // generate value to be replaced by attribute value
    private static String valueToReplace(String attribute) {
        return ATTRIBUTE_BEGIN + attribute + ATTRIBUTE_END;
    }

    // find attribute value, according to provided token attributes
    private static String attributeValue(Map<String, Object> attributes, String attribute) {
        // Attribute values are cast to String, so a non-string value throws ClassCastException. A
        // missing map or key yields "UNKNOWN".
        String value = attributes != null ? (String) attributes.get(attribute) : null;
        return (value == null) ? "UNKNOWN" : value;
    }
}
