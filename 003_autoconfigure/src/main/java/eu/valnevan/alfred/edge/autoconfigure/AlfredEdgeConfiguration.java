/*
 * Declares the gateway's core beans: the edge controller, the logging and Set-Cookie filters, one
 * authentication subsystem per supported backend, an LDAP authorization provider and the shared
 * cache manager. Every subsystem and provider is built from the same ConfigurableEnvironment, so
 * each reads its own settings from there rather than from bound properties objects. The log filter
 * bean also installs a global Reactor hook as a side effect of being created. The cache manager
 * reads the LDAP cache duration and size to decide between a real Caffeine cache and a no-op one.
 */
package eu.valnevan.alfred.edge.autoconfigure;

import com.github.benmanes.caffeine.cache.Caffeine;

import eu.valnevan.alfred.edge.controllers.EdgeController;
import eu.valnevan.alfred.edge.filters.LogFilter;
import eu.valnevan.alfred.edge.filters.SetCookieGatewayFilterFactory;
import eu.valnevan.alfred.edge.filters.utils.MdcContextLifter;
import eu.valnevan.alfred.edge.security.authentication.subsystem.alfresco.AlfrescoAuthenticationSubsystem;
import eu.valnevan.alfred.edge.security.authentication.subsystem.inmemory.InMemoryAuthenticationSubsystem;
import eu.valnevan.alfred.edge.security.authentication.subsystem.kerberos.KerberosAuthenticationSubsystem;
import eu.valnevan.alfred.edge.security.authentication.subsystem.ldap.LdapAuthenticationSubsystem;
import eu.valnevan.alfred.edge.security.authentication.subsystem.ldapad.LdapAdAuthenticationSubsystem;
import eu.valnevan.alfred.edge.security.authorization.subsystem.ldap.LdapUserDetailsProvider;

import java.time.Duration;
import java.util.Collections;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.caffeine.CaffeineCacheManager;
import org.springframework.cache.support.NoOpCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.security.oauth2.client.registration.ReactiveClientRegistrationRepository;
import org.springframework.web.client.RestTemplate;

import reactor.core.publisher.Hooks;
import reactor.core.publisher.Operators;

@EnableCaching
@Configuration
@EnableConfigurationProperties
public class AlfredEdgeConfiguration {

    /**
     * The repository is injected as an Optional, so the controller is still created when no OAuth2
     * client registration exists, and then receives Optional.empty().
     */
    @Bean
    public EdgeController edgeController(
            Optional<ReactiveClientRegistrationRepository> clientRegistrationRepository) {
        return new EdgeController(clientRegistrationRepository);
    }

    /**
     * The MDC user entry that the filter sets is carried to every operator of the request by
     * MdcContextLifter, hooked into Reactor here.
     */
    @Bean
    public LogFilter logFilter() {
        // The hook is global and keyed by the lifter's class name, so a second registration under
        // the same key replaces the first instead of stacking it; it only affects operators
        // assembled after this call.
        Hooks.onEachOperator(MdcContextLifter.class.getName(),
                Operators.lift((scannable, subscriber) -> new MdcContextLifter<>(subscriber)));
        return new LogFilter();
    }

    @Bean
    public SetCookieGatewayFilterFactory setCookieGatewayFilterFactory() {
        return new SetCookieGatewayFilterFactory();
    }

    /**
     * Each authentication subsystem is a singleton named "authentication." plus a backend key,
     * created eagerly at context start-up whether or not that backend is configured.
     */
    @Bean(name = "authentication.ldap")
    public LdapAuthenticationSubsystem ldapConfig(ConfigurableEnvironment env) {
        return new LdapAuthenticationSubsystem(env);
    }

    @Bean(name = "authentication.ldap-ad")
    public LdapAdAuthenticationSubsystem ldapAdConfig(ConfigurableEnvironment env) {
        return new LdapAdAuthenticationSubsystem(env);
    }

    @Bean("authentication.mem")
    public InMemoryAuthenticationSubsystem memConfig(ConfigurableEnvironment env) {
        return new InMemoryAuthenticationSubsystem(env);
    }

    @Bean("authentication.alfresco")
    public AlfrescoAuthenticationSubsystem alfrescoConfig(ConfigurableEnvironment env) {
        return new AlfrescoAuthenticationSubsystem(env);
    }

    /**
     * Prototype scope means every lookup or injection of this bean constructs a new Kerberos
     * subsystem instead of sharing one instance.
     */
    @Bean("authentication.kerberos")
    @Scope("prototype")
    public KerberosAuthenticationSubsystem kerberosConfig(ConfigurableEnvironment env) {
        return new KerberosAuthenticationSubsystem(env);
    }

    /**
     * The client is only registered when a bean of the Alfresco subsystem type is present when
     * this condition is evaluated.
     */
    @Bean
    @ConditionalOnBean(AlfrescoAuthenticationSubsystem.class)
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

    // Authorization providers

    @Bean("authorization.ldap")
    @Scope("prototype")
    public LdapUserDetailsProvider ldapUserDetailsProvider(ConfigurableEnvironment env) {
        return new LdapUserDetailsProvider(env);
    }

    // Shared Global Caches
    @Bean
    public CacheManager cacheManager(@Value("${authentication.ldap.cache.duration:0s}") Duration duration,
            @Value("${authentication.ldap.cache.size:2000}") int cacheSize) {

        // A zero duration, the default, selects NoOpCacheManager, so cached lookups always run
        // again and nothing is stored.
        if (duration.isZero()) {
            return new NoOpCacheManager();
        }

        // For example, a duration of 5m and size 2000 give a single cache holding at most 2000
        // entries, each dropped 5 minutes after it was written; fixing the cache names makes the
        // manager static, so other cache names are not created on demand.
        CaffeineCacheManager cacheManager = new CaffeineCacheManager();
        cacheManager.setCacheNames(Collections.singleton(LdapUserDetailsProvider.LDAP_CACHE_NAME));
        cacheManager.setCaffeine(Caffeine.newBuilder().maximumSize(cacheSize).expireAfterWrite(duration));
        return cacheManager;
    }
}
