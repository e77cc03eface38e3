/*
 * Plugs Kerberos into Spring Security in two steps. The builder configure loads this link's
 * properties and stores them, together with the resolved user details provider, in fields. It
 * registers a Kerberos username-password provider and, when single sign-on is on, a service-ticket
 * provider. The reactive configure then reads the stored properties, so it must run after the
 * builder step. With single sign-on it installs a filter that turns Negotiate or Kerberos
 * Authorization headers into service request tokens, plus an entry point that asks clients to
 * negotiate; building the Kerberos client also sets JVM-wide system properties.
 */
package eu.valnevan.alfred.edge.security.authentication.subsystem.kerberos;

import eu.valnevan.alfred.edge.security.authentication.subsystem.IAuthenticationSubsystem;
import eu.valnevan.alfred.edge.security.authentication.util.AuthenticationPropertiesLoader;
import eu.valnevan.alfred.edge.security.authorization.UserDetailsProvider;
import eu.valnevan.alfred.edge.security.authorization.subsystem.ldap.LdapUserDetailsProvider;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collection;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.properties.source.ConfigurationPropertySource;
import org.springframework.boot.context.properties.source.ConfigurationPropertySources;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.kerberos.authentication.KerberosAuthenticationProvider;
import org.springframework.security.kerberos.authentication.KerberosClient;
import org.springframework.security.kerberos.authentication.KerberosServiceAuthenticationProvider;
import org.springframework.security.kerberos.authentication.KerberosServiceRequestToken;
import org.springframework.security.kerberos.authentication.KerberosTicketValidator;
import org.springframework.security.kerberos.authentication.sun.SunJaasKerberosClient;
import org.springframework.security.kerberos.authentication.sun.SunJaasKerberosTicketValidator;
import org.springframework.security.web.server.ServerAuthenticationEntryPoint;
import org.springframework.security.web.server.authentication.AuthenticationWebFilter;
import org.springframework.security.web.server.context.WebSessionServerSecurityContextRepository;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Slf4j
public class KerberosAuthenticationSubsystem implements IAuthenticationSubsystem {

    private final String loginUrl;

    private final Iterable<ConfigurationPropertySource> propertySources;

    private KerberosAuthenticationProperties config;
    private UserDetailsProvider userDetailsProvider;

    public KerberosAuthenticationSubsystem(ConfigurableEnvironment environment) {
        // Used only in the debug log line about SPNEGO; defaults to /login when websecurity.login
        // is not set.
        this.loginUrl = environment.getProperty("websecurity.login", "/login");
        this.propertySources = ConfigurationPropertySources.get(environment);
    }

    /**
     * Case-insensitive prefix test that needs the trailing space, so NEGOTIATE abc matches but a
     * bare Negotiate does not; the caller ensures the header is not null.
     */
    private static boolean isKerberos(String header) {
        String lowerCaseHeader = header.toLowerCase();
        return lowerCaseHeader.startsWith("negotiate ") || lowerCaseHeader.startsWith("kerberos ");
    }

    protected final LdapUserDetailsProvider getUserDetailsProvider() {
        return (LdapUserDetailsProvider) userDetailsProvider;
    }

    @Override
    public void configure(AuthenticationManagerBuilder auth, String authChainLinkId,
            Function<String, UserDetailsProvider> userDetailsProviderFunction) throws ConfigurationException {
        configure(auth, getConfig(authChainLinkId), userDetailsProviderFunction);
    }

    public void configure(AuthenticationManagerBuilder auth, KerberosAuthenticationProperties config,
            Function<String, UserDetailsProvider> userDetailsProviderFunction) throws ConfigurationException {
        this.config = config;
        // The lookup runs only for a non-empty name; otherwise loadUserByUsername falls back to a
        // default user with ROLE_USER.
        if (config.getUserDetailsProvider() != null && !config.getUserDetailsProvider().isEmpty()) {
            this.userDetailsProvider = userDetailsProviderFunction.apply(config.getUserDetailsProvider());
        }

        // Both providers share this one lookup, so Kerberos password logins and SSO tickets
        // resolve users the same way.
        UserDetailsService userDetailsService = this::loadUserByUsername;

        KerberosAuthenticationProvider provider = new KerberosAuthenticationProvider();
        // kerberosClient reads the config field, which is why that field is assigned at the top of
        // this method.
        provider.setKerberosClient(kerberosClient());
        provider.setUserDetailsService(userDetailsService);
        auth.authenticationProvider(provider);

        if (config.isSingleSignOnEnabled()) {
            try {
                log.debug("Kerberos is configured for single signOn");
                KerberosServiceAuthenticationProvider serviceProvider = new KerberosServiceAuthenticationProvider();
                serviceProvider.setTicketValidator(kerberosTicketValidator());
                serviceProvider.setUserDetailsService(userDetailsService);
                // afterPropertiesSet checks the provider's required collaborators; it and the
                // validator setup can throw, and any such failure surfaces as
                // ConfigurationException.
                serviceProvider.afterPropertiesSet();
                auth.authenticationProvider(serviceProvider);
            } catch (Exception e) {
                throw new ConfigurationException(
                        "Failed to configure Kerberos SSO for AuthenticationSubsystem",
                        e
                );
            }
        }

    }


    @Override
    public void configure(
            ServerHttpSecurity http,
            ReactiveAuthenticationManager authenticationManager
    ) {
        // Reads the config stored by the builder configure. Without single sign-on nothing is
        // added and only an error is logged, so no SPNEGO filter or entry point is active.
        if (config.isSingleSignOnEnabled()) {
            AuthenticationWebFilter authenticationWebFilter = spnegoAuthenticationFilter(
                    authenticationManager);
            log.debug("Setting spnego for {}", loginUrl);
            http
                    .exceptionHandling()
                    .authenticationEntryPoint(spnegoEntryPoint())
                    .and()
                    .addFilterAt(authenticationWebFilter, SecurityWebFiltersOrder.AUTHENTICATION);
        } else {
            log.error("SSO not enabled for Kerberos!");
        }
    }

    private AuthenticationWebFilter spnegoAuthenticationFilter(
            ReactiveAuthenticationManager authenticationManager
    ) {
        final AuthenticationWebFilter filter = new AuthenticationWebFilter(authenticationManager);
        filter.setServerAuthenticationConverter(this::spnegoAuthenticationConverter);
        // Storing the result in the web session lets later requests skip ticket decoding, which
        // the converter relies on.
        filter.setSecurityContextRepository(new WebSessionServerSecurityContextRepository());
        return filter;
    }

    private Mono<Authentication> spnegoAuthenticationConverter(
            ServerWebExchange exchange
    ) {

        String authorization = exchange.getRequest().getHeaders().getFirst(HttpHeaders.AUTHORIZATION);
        // Returns empty, meaning no authentication attempt, when the header is missing or is not
        // Negotiate or Kerberos. It also returns empty when the session is already started and not
        // expired, so a ticket is decoded only for a new or expired session.
        if (authorization != null && isKerberos(authorization)) {
            return exchange.getSession()
                    .doOnNext(session -> log.debug("session {} : started {}, expired {}",
                            session.getId(), session.isStarted(), session.isExpired()))
                    .flatMap(session -> session.isStarted() && !session.isExpired()
                            ? Mono.empty()
                            : Mono.just(kerberosTicketDecoder(authorization))
                    );
        } else {
            return Mono.empty();
        }
    }


    private Authentication kerberosTicketDecoder(String authorization) {
        log.debug("spnegoAuthenticationConverter in action ...");
        // Takes everything after the first space as the token, so Negotiate abc= yields abc=;
        // Base64 decoding throws IllegalArgumentException on malformed text.
        String base64Token = authorization.substring(authorization.indexOf(" ") + 1);
        byte[] kerberosTicket = Base64.getDecoder().decode(base64Token);
        // The token is not yet authenticated; the service provider validates the ticket bytes
        // through the authentication manager.
        return new KerberosServiceRequestToken(kerberosTicket);
    }

    KerberosAuthenticationProperties getConfig() {
        return this.config;
    }

    protected KerberosClient kerberosClient() {
        SunJaasKerberosClient client = new SunJaasKerberosClient();

        String krb5Location = config.getKrb5Location();

        // Without a krb5 location the JVM property is left untouched. A missing file is logged
        // with the working directory, but the raw path is still set. An existing relative path is
        // made absolute against the working directory before being set.
        if (StringUtils.hasText(krb5Location)) {
            Path path = Paths.get(krb5Location);

            if (!Files.exists(path)) {
                log.error("KRB5 Location does not exist {}", krb5Location);
                log.error("Working directory {}", System.getProperty("user.dir"));
            } else {
                krb5Location = path.toAbsolutePath().toString();
            }

            System.setProperty("java.security.krb5.conf", krb5Location);
        }
        // These properties are process-wide, so they affect every Kerberos use in the JVM, not
        // just this client.
        String debug = Boolean.toString(config.isDebug());
        System.setProperty("sun.security.krb5.debug", debug);
        System.setProperty("java,security,krb5.conf", debug);
        client.setDebug(config.isDebug());

        return client;
    }

    private KerberosTicketValidator kerberosTicketValidator() throws Exception {

        SunJaasKerberosTicketValidator ticketValidator = new SunJaasKerberosTicketValidator();
        // The validator authenticates as this service principal using the keytab file; both come
        // straight from the link's properties.
        ticketValidator.setServicePrincipal(config.getServicePrincipal());

        ticketValidator.setKeyTabLocation(new FileSystemResource(config.getKeyTabLocation()));
        log.debug("Server principal = {} on {}", config.getServicePrincipal(),
                InetAddress.getLocalHost().getCanonicalHostName());
        log.debug("Keytab location = {}", config.getKeyTabLocation());

        ticketValidator.setDebug(config.isDebug());

        // Completes setup after all setters have run; a failure here aborts the SSO configuration.
        ticketValidator.afterPropertiesSet();

        return ticketValidator;
    }

    private KerberosAuthenticationProperties getConfig(String linkId) {
        return AuthenticationPropertiesLoader.getConfig(
                propertySources, linkId, KerberosAuthenticationProperties.class);
    }

    /**
     * Without a provider, every name is accepted as an enabled user with ROLE_USER and a fixed
     * password string. With a provider, a null result becomes UsernameNotFoundException.
     */
    private UserDetails loadUserByUsername(String username)
            throws UsernameNotFoundException {
        log.debug("Kerberos - load user by name {} ", username);
        if (this.userDetailsProvider == null) {
            Collection<? extends GrantedAuthority> authorities =
                    AuthorityUtils.createAuthorityList("ROLE_USER");
            return new User(username, "notUsed", true, true, true,
                    true, authorities);
        } else {
            UserDetails user = userDetailsProvider.loadUserByUsername(username);
            if (user == null) {
                throw new UsernameNotFoundException(
                        "No user details found for " + username);
            } else {
                return user;
            }
        }
    }


    private ServerAuthenticationEntryPoint spnegoEntryPoint() {
        // A new entry point is created on each call; it holds no state.
        return new ReactiveSpnegoEntryPoint();
    }

}
