/*
 * Imports the authentication chain, security and authorization configurations and adds the shared
 * objects they rely on: the subsystem and user details registries, the authentication facade, the
 * "websecurity.*" properties and the OAuth2 user service. The registries and the facade can be
 * replaced by application beans of the same type; the properties and the user service are always
 * registered.
 */
package eu.valnevan.alfred.edge.autoconfigure;

import eu.valnevan.alfred.edge.config.WebSecurityProperties;
import eu.valnevan.alfred.edge.security.SecurityConfig;
import eu.valnevan.alfred.edge.security.authentication.AuthenticationSubsystemRegistry;
import eu.valnevan.alfred.edge.security.authentication.CustomReactiveOAuth2UserService;
import eu.valnevan.alfred.edge.security.authentication.DefaultReactiveAuthenticationFacade;
import eu.valnevan.alfred.edge.security.authentication.ReactiveAuthenticationFacade;
import eu.valnevan.alfred.edge.security.authorization.UserDetailsProviderRegistry;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserRequest;
import org.springframework.security.oauth2.client.userinfo.ReactiveOAuth2UserService;
import org.springframework.security.oauth2.core.user.OAuth2User;

@Configuration
@Import({AuthenticationChainAutoConfiguration.class, SecurityConfig.class, AuthorizationAutoConfiguration.class})
public class WebSecurityAutoConfiguration {

    // Only created when no AuthenticationSubsystemRegistry bean exists, so an application can
    // provide its own.
    @Bean
    @ConditionalOnMissingBean
    public AuthenticationSubsystemRegistry authRegistry() {
        return new AuthenticationSubsystemRegistry();
    }

    // Unlike its neighbours this has no missing-bean guard, so it is always registered and bound
    // from "websecurity.*" keys.
    @Bean
    @ConfigurationProperties("websecurity")
    public WebSecurityProperties webSecurityProperties() {
        return new WebSecurityProperties();
    }

    // The default facade is also what the JWT header filter factory receives, unless another
    // ReactiveAuthenticationFacade bean is defined.
    @Bean
    @ConditionalOnMissingBean
    public ReactiveAuthenticationFacade authenticationFacade() {
        return new DefaultReactiveAuthenticationFacade();
    }

    @Bean
    @ConditionalOnMissingBean
    public UserDetailsProviderRegistry userDetailsProviderRegistry() { return new UserDetailsProviderRegistry(); }

    // Declared with the full generic interface type, so injection points asking for a
    // ReactiveOAuth2UserService of OAuth2UserRequest and OAuth2User get this environment-aware
    // implementation.
    @Bean
    public ReactiveOAuth2UserService<OAuth2UserRequest, OAuth2User> reactiveOAuth2UserService(Environment environment) {
        return new CustomReactiveOAuth2UserService(environment);
    }

}
