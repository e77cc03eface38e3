/*
 * Plugs Alfresco authentication into the authentication manager builder, one provider per chain
 * link. On each configure call it loads that link's AlfrescoAuthenticationProperties from the
 * environment's property sources. It then registers an AlfrescoAuthenticationProvider backed by
 * the proxy given at construction or, without one, by a new AlfrescoRestProxyImpl for the link's
 * server using the injected RestTemplate.
 */
package eu.valnevan.alfred.edge.security.authentication.subsystem.alfresco;

import eu.valnevan.alfred.edge.security.authentication.subsystem.IAuthenticationSubsystem;
import eu.valnevan.alfred.edge.security.authentication.util.AuthenticationPropertiesLoader;
import eu.valnevan.alfred.edge.security.authorization.UserDetailsProvider;

import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.source.ConfigurationPropertySource;
import org.springframework.boot.context.properties.source.ConfigurationPropertySources;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.web.client.RestTemplate;

public class AlfrescoAuthenticationSubsystem implements IAuthenticationSubsystem {

    /**
     * Taken once from the environment when the subsystem is built and reused for every link
     * lookup.
     */
    private final Iterable<ConfigurationPropertySource> propertySources;

    /**
     * Field injection leaves this null inside the constructor; configure relies on Spring having
     * injected it before it is called without a supplied proxy.
     */
    @Autowired
    private RestTemplate restTemplate;

    // when not supplied, each configure creates one for its link's server
    private final AlfrescoRestProxy alfrescoProxy;

    public AlfrescoAuthenticationSubsystem(ConfigurableEnvironment environment) {
        this(environment, null);
    }

    /**
     * This constructor is package-private so a fixed proxy can be supplied. Every link then shares
     * that proxy, and the link's server setting plays no part in choosing it.
     */
    AlfrescoAuthenticationSubsystem(ConfigurableEnvironment environment, AlfrescoRestProxy alfrescoProxy) {
        this.propertySources = ConfigurationPropertySources.get(environment);
        this.alfrescoProxy = alfrescoProxy;
    }

    @Override
    public void configure(AuthenticationManagerBuilder auth, String authChainLinkId,
        Function<String, UserDetailsProvider> userDetailsProviderFunction) {
        AlfrescoAuthenticationProperties config = getConfig(authChainLinkId);
        // Each link asks its own server, unless a proxy was handed in.
        AlfrescoRestProxy proxy = this.alfrescoProxy != null
                ? this.alfrescoProxy
                : new AlfrescoRestProxyImpl(config.getServer(), this.restTemplate);
        auth.authenticationProvider(new AlfrescoAuthenticationProvider(proxy));
    }

    AlfrescoAuthenticationProperties getConfig(String linkId) {
        return AuthenticationPropertiesLoader.getConfig(propertySources, linkId, AlfrescoAuthenticationProperties.class);
    }

}
