/*
 * Builds the reactive Spring Security filter chain for the edge service from its web-security,
 * authentication-chain and authorization-provider properties. The proxyAwareWebClient bean routes
 * HTTP calls through an HTTPS proxy when one is configured, and is shared by the
 * authorization-code token client, the OIDC ID-token decoder factory and the resource-server JWT
 * decoder. securityWebFilterChain applies CSRF and header settings, then calls
 * authenticationManager(), which fills the authenticationSubsystems list that the next step reads,
 * so those two calls must stay in that order. It then adds path authorization rules, form login,
 * logout, optional OAuth2 login and JWT resource-server support, and an optional login-location
 * filter.
 */
package eu.valnevan.alfred.edge.security;

import eu.valnevan.alfred.edge.config.WebSecurityProperties;
import eu.valnevan.alfred.edge.config.web.AuthorizationType;
import eu.valnevan.alfred.edge.config.web.HeaderFrameOptions;
import eu.valnevan.alfred.edge.config.web.HeaderXXssProtection;
import eu.valnevan.alfred.edge.config.web.Headers;
import eu.valnevan.alfred.edge.config.web.WebRequest;
import eu.valnevan.alfred.edge.filters.SpecificLoginLocationWriterFilter;
import eu.valnevan.alfred.edge.security.authentication.AuthenticationSubsystemRegistry;
import eu.valnevan.alfred.edge.security.authentication.configuration.AuthenticationChainLink;
import eu.valnevan.alfred.edge.security.authentication.configuration.AuthenticationChainProperties;
import eu.valnevan.alfred.edge.security.authentication.subsystem.IAuthenticationSubsystem;
import eu.valnevan.alfred.edge.security.authorization.UserDetailsProvider;
import eu.valnevan.alfred.edge.security.authorization.UserDetailsProviderRegistry;
import eu.valnevan.alfred.edge.security.authorization.configuration.AuthorizationProvidersProperties;
import eu.valnevan.alfred.edge.security.authorization.configuration.UserDetailsProviderLink;
import eu.valnevan.alfred.edge.security.util.PathAndQueryParameterServerWebExchangeMatcher;
import eu.valnevan.alfred.edge.security.util.ProxyAwareReactiveOidcIdTokenDecoderFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.security.oauth2.resource.OAuth2ResourceServerProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.convert.converter.Converter;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.security.authentication.DefaultAuthenticationEventPublisher;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.authentication.ReactiveAuthenticationManagerAdapter;
import org.springframework.security.authorization.ReactiveAuthorizationManager;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.ObjectPostProcessor;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.config.web.server.ServerHttpSecurity.AuthorizeExchangeSpec;
import org.springframework.security.config.web.server.ServerHttpSecurity.HeaderSpec;
import org.springframework.security.config.web.server.ServerHttpSecurity.LogoutSpec;
import org.springframework.security.oauth2.client.endpoint.OAuth2AuthorizationCodeGrantRequest;
import org.springframework.security.oauth2.client.endpoint.ReactiveOAuth2AccessTokenResponseClient;
import org.springframework.security.oauth2.client.endpoint.WebClientReactiveAuthorizationCodeTokenResponseClient;
import org.springframework.security.oauth2.client.oidc.web.server.logout.OidcClientInitiatedServerLogoutSuccessHandler;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ReactiveClientRegistrationRepository;
import org.springframework.security.oauth2.jwt.MappedJwtClaimSetConverter;
import org.springframework.security.oauth2.jwt.NimbusReactiveJwtDecoder;
import org.springframework.security.oauth2.jwt.ProxyAwareReactiveJwtDecoders;
import org.springframework.security.oauth2.jwt.ReactiveJwtDecoder;
import org.springframework.security.oauth2.jwt.ReactiveJwtDecoderFactory;
import org.springframework.security.web.server.SecurityWebFilterChain;
import org.springframework.security.web.server.authentication.logout.RedirectServerLogoutSuccessHandler;
import org.springframework.security.web.server.authentication.logout.ServerLogoutSuccessHandler;
import org.springframework.security.web.server.authorization.AuthorizationContext;
import org.springframework.security.web.server.authorization.HttpStatusServerAccessDeniedHandler;
import org.springframework.security.web.server.header.XFrameOptionsServerHttpHeadersWriter;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;
import reactor.netty.transport.ProxyProvider;

@Slf4j
public class SecurityConfig {

    /**
     * Permitted without authentication only when no request rules are configured. Any configured
     * rules replace these paths entirely rather than adding to them.
     */
    private static final String[] DEFAULT_PATHS = new String[]{"/login/**", "/error", "/images/**", "/css/**",
            "/fonts/**", "/webjars/**"};

    /**
     * Looked up in the environment while the chain is built. When it has text, the JWT decoder
     * copies the named claim into "sub".
     */
    private static final String RESOURCE_SERVER_USER_NAME_ATTRIBUTE_PROPERTY = "spring.security.oauth2"
            + ".resourceserver.jwt.user-name-attribute";

    private final ApplicationContext context;
    private final WebSecurityProperties securityProperties;
    private final AuthenticationChainProperties authChainConfig;
    private final AuthenticationSubsystemRegistry authRegistry;
    /**
     * Appended to by authenticationManager() for each configured chain link, then read by
     * securityWebFilterChain. Nothing clears it, so each further call to authenticationManager()
     * appends the subsystems again.
     */
    private final List<IAuthenticationSubsystem> authenticationSubsystems = new ArrayList<>();
    private final AuthorizationProvidersProperties authorizationProvidersProperties;
    private final UserDetailsProviderRegistry userDetailsProviderRegistry;
    /**
     * Every subsystem registers into this one builder, and getOrBuild turns the result into the
     * single manager used by the chain.
     */
    private final AuthenticationManagerBuilder authenticationManagerBuilder;

    public SecurityConfig(ApplicationContext context, WebSecurityProperties securityProperties,
            AuthenticationChainProperties authChainConfig, AuthenticationSubsystemRegistry authRegistry,
            AuthorizationProvidersProperties authorizationProvidersProperties,
            UserDetailsProviderRegistry userDetailsProviderRegistry) {
        this.context = context;
        this.securityProperties = securityProperties;
        this.authChainConfig = authChainConfig;
        this.authRegistry = authRegistry;
        this.authorizationProvidersProperties = authorizationProvidersProperties;
        this.userDetailsProviderRegistry = userDetailsProviderRegistry;
        // Returns every object unchanged. The builder needs a post-processor, but nothing here
        // should be wrapped or altered.
        ObjectPostProcessor<Object> objectPostProcessor = new ObjectPostProcessor<>() {
            @Override
            public <T> T postProcess(T object) {
                return object;
            }
        };
        // Set on the builder so that the manager it builds publishes authentication success and
        // failure events through this publisher.
        DefaultAuthenticationEventPublisher eventPublisher = objectPostProcessor
                .postProcess(new DefaultAuthenticationEventPublisher());
        this.authenticationManagerBuilder = new AuthenticationManagerBuilder(objectPostProcessor);
        this.authenticationManagerBuilder.authenticationEventPublisher(eventPublisher);
    }

    /**
     * The default branch throws IllegalStateException for any enum constant not listed, so a new
     * HeaderFrameOptions constant needs its own case here.
     */
    private static void configureHeaderFrameOptions(
            HeaderSpec.FrameOptionsSpec frameOptionsSpec, HeaderFrameOptions frameOptions) {
        switch (frameOptions) {
            case SAME_ORIGIN -> frameOptionsSpec.mode(XFrameOptionsServerHttpHeadersWriter.Mode.SAMEORIGIN);
            case DENY -> frameOptionsSpec.mode(XFrameOptionsServerHttpHeadersWriter.Mode.DENY);
            case DISABLE -> frameOptionsSpec.disable();
            default -> throw new IllegalStateException("Unknown frame option: " + frameOptions);
        }
    }

    /**
     * Only false has an effect: it removes the cache-control headers. True leaves the framework
     * default in place.
     */
    private static void configureCacheControl(HeaderSpec.CacheSpec cacheSpec, boolean enable) {
        if (!enable) {
            cacheSpec.disable();
        }
    }

    /**
     * Only DISABLED changes anything; every other value keeps the framework's default
     * X-XSS-Protection header.
     */
    private static void configureXXssProtection(HeaderSpec.XssProtectionSpec xssProtectionSpec,
            HeaderXXssProtection xXssProtection) {
        switch (xXssProtection) {
            case DISABLED -> xssProtectionSpec.disable();
            default -> {
                // Do not change anything
            }
        }
    }

    /**
     * A null name stays null, which the path matchers treat as any method. A name HttpMethod
     * cannot resolve, such as "FETCH", makes resolve return null, and requireNonNull then throws a
     * NullPointerException carrying the message.
     */
    private static HttpMethod method(String method) {
        return method == null ? null
                : Objects.requireNonNull(HttpMethod.resolve(method), "Illegal value for method " + method);
    }

    /**
     * Without query parameters the rule is a plain path-pattern match on the method and paths.
     * With them, a combined matcher is built from the method, the paths and the parameter names,
     * so the rule covers those paths only when the parameters also match.
     */
    private AuthorizeExchangeSpec.Access match(AuthorizeExchangeSpec exchanges, WebRequest webRequest) {
        String[] patterns = webRequest.getPaths().toArray(new String[0]);
        HttpMethod method = method(webRequest.getMethod());

        if (webRequest.getQueryParameters().isEmpty()) {
            log.debug("Setting {} to {}", Arrays.toString(patterns), webRequest.getAuthorization());
            return exchanges.pathMatchers(method, patterns);
        }
        PathAndQueryParameterServerWebExchangeMatcher matcher = new PathAndQueryParameterServerWebExchangeMatcher(method,
                patterns,
                webRequest.getQueryParameters().toArray(new String[0]));
        return exchanges.matchers(matcher);
    }

    /**
     * Each call registers one rule. Rules are checked in registration order and the first match
     * wins, so the order of the configured requests sets their precedence.
     */
    private void applyPath(AuthorizeExchangeSpec exchanges, WebRequest webRequest) {
        AuthorizeExchangeSpec.Access access = match(exchanges, webRequest);
        switch (webRequest.getAuthorization()) {
            case PERMIT_ALL -> access.permitAll();
            case AUTHENTICATED -> access.authenticated();
            // hasAnyRole prefixes each name with "ROLE_", so a configured role "ADMIN" matches the
            // authority "ROLE_ADMIN". The AUTHORITY case below compares names as given.
            case ROLE -> {
                String[] roles = webRequest.getRoles().toArray(new String[0]);
                access.hasAnyRole(roles);
                log.debug("Roles {}", Arrays.toString(roles));
            }
            case AUTHORITY -> {
                String[] authorities = webRequest.getAuthorities().toArray(new String[0]);
                access.hasAnyAuthority(authorities);
                log.debug("Authorities {}", Arrays.toString(authorities));
            }
            case DENY_ALL -> access.denyAll();
            // The manager is looked up by bean name in the application context. A missing bean
            // makes getBean throw. A bean of another type fails the cast to
            // ReactiveAuthorizationManager.
            case CUSTOM -> {
                ReactiveAuthorizationManager<AuthorizationContext> authorizationManager =
                        (ReactiveAuthorizationManager) context.getBean(webRequest.getManager());
                access.access(authorizationManager);
            }
            // Reached only for an AuthorizationType constant without a case above.
            default -> throw new IllegalArgumentException("Unknown value for authorization: "
                    + webRequest.getAuthorization());
        }
    }

    /**
     * Providers are loaded in a first pass so that the map is complete before any subsystem
     * receives the lookup. When two provider links share a name, the later one replaces the
     * earlier in the map. Any failure in either pass is wrapped in
     * InvalidAuthenticationSubsystemException, which aborts building the chain.
     */
    private ReactiveAuthenticationManager authenticationManager() {
        log.info("Configure http AuthenticationManagerBuilder");
        Map<String, UserDetailsProvider> userDetailsProviderMap = new HashMap<>();

        try {
            for (UserDetailsProviderLink link : authorizationProvidersProperties.getUserDetailsProviderLinks()) {
                log.info(String.format("Loading authorization provider: %s -> %s", link.getName(), link.getType()));

                UserDetailsProvider provider = userDetailsProviderRegistry.getProvider(link.getType());
                // Each provider is configured with its link name before it becomes visible to the
                // subsystems through the map.
                provider.configure(link.getName());

                userDetailsProviderMap.put(link.getName(), provider);
            }

            for (AuthenticationChainLink link : authChainConfig.getChainLinks()) {
                log.info(String.format("Loading authentication subsystem: %s -> %s", link.getId(), link.getType()));
                IAuthenticationSubsystem authSubsystem = authRegistry.getAuthenticationSubsystem(link.getType());

                // The subsystem registers itself on the shared builder and gets
                // userDetailsProviderMap::get to resolve provider names. An unknown name resolves
                // to null.
                authSubsystem.configure(authenticationManagerBuilder, link.getId(), userDetailsProviderMap::get);
                authenticationSubsystems.add(authSubsystem);
            }
        } catch (Exception ex) {
            throw new InvalidAuthenticationSubsystemException(ex);
        }

        // The blocking AuthenticationManager built from all registered subsystems is adapted to
        // the reactive interface that ServerHttpSecurity expects.
        return new ReactiveAuthenticationManagerAdapter(
                authenticationManagerBuilder.getOrBuild());
    }

    /**
     * The proxy is applied only when https.proxyHost is present. The port defaults to 443, and
     * user and password may be absent. Without the host property the builder keeps its default
     * connector.
     */
    @Bean
    public WebClient proxyAwareWebClient(Environment env) {
        WebClient.Builder builder = WebClient.builder();
        if (env.containsProperty("https.proxyHost")) {
            String proxyHost = env.getProperty("https.proxyHost");
            log.info("Using https proxy host {}", proxyHost);

            HttpClient httpClient = HttpClient.create().proxy(proxy ->
                        proxy
                        .type(ProxyProvider.Proxy.HTTP)
                        .host(proxyHost)
                        .port(env.getProperty("https.proxyPort", Integer.class, 443))
                        .username(env.getProperty("https.proxyUser"))
                        .password(user -> env.getProperty("https.proxyPassword"))
            );

            builder.clientConnector(new ReactorClientHttpConnector(httpClient));
        }
        return builder.build();
    }

    @Bean
    public ReactiveOAuth2AccessTokenResponseClient<OAuth2AuthorizationCodeGrantRequest> accessTokenResponseClient(
            WebClient proxyAwareWebClient) {
        // Authorization-code exchanges against the token endpoint go through the proxy-aware
        // client.
        WebClientReactiveAuthorizationCodeTokenResponseClient client
            = new WebClientReactiveAuthorizationCodeTokenResponseClient();
        client.setWebClient(proxyAwareWebClient);
        return client;
    }

    @Bean
    public ReactiveJwtDecoderFactory<ClientRegistration> proxyAwareReactiveOidcTokenDecoderFactory(
            WebClient proxyAwareWebClient) {
        // ID tokens from OAuth2 login are decoded with a factory that also uses the proxy-aware
        // client.
        return new ProxyAwareReactiveOidcIdTokenDecoderFactory(proxyAwareWebClient);
    }

    /**
     * The optional parameters are empty when no client registrations or resource-server settings
     * exist. In that case OAuth2 login and JWT resource-server support are left off.
     */
    @Bean
    public SecurityWebFilterChain securityWebFilterChain(
            ServerHttpSecurity http,
            WebClient proxyAwareWebClient,
            Optional<ReactiveClientRegistrationRepository> clientRegistrationRepository,
            Optional<OAuth2ResourceServerProperties> resourceServerProperties) {
        log.debug("Setting the Security Config");

        // CSRF protection stays on unless the property disables it.
        if (securityProperties.isCsrfDisable()) {
            log.info("Disable CSRF projection!");
            http.csrf().disable();
        }
        configureHeaders(http);

        // This call must come before the forEach below, because it fills authenticationSubsystems.
        ReactiveAuthenticationManager authenticationManager = authenticationManager();
        http.authenticationManager(authenticationManager);

        // Failures inside one subsystem's configuration are logged, not rethrown, so the chain is
        // still built without that subsystem's additions.
        this.authenticationSubsystems.forEach(
                auth -> specificSecurityConfigure(http, auth, authenticationManager)
        );

        // authorizeRequests returns the same http object, so form login is configured on the chain
        // with the configured login page.
        authorizeRequests(http)
                .formLogin().loginPage(securityProperties.getLogin());

        // The logout spec is kept in a variable so that the branch below can attach the matching
        // success handler.
        LogoutSpec logout = http.logout().logoutUrl(securityProperties.getLogout());

        // With client registrations, OAuth2 login is enabled with defaults and logout uses OIDC
        // RP-initiated logout. Without them, logout simply redirects to the success URL.
        clientRegistrationRepository.ifPresentOrElse(
                repository -> {
                    http.oauth2Login(Customizer.withDefaults());
                    logout.logoutSuccessHandler(
                            oidcLogoutSuccessHandler(
                                    repository,
                                    securityProperties.getSuccessLogout(),
                                    securityProperties.getPostLogoutRedirectUri()
                            ));
                }, () -> logout.logoutSuccessHandler(logoutSuccessHandler(securityProperties.getSuccessLogout()))
        );

        resourceServerProperties
                .ifPresent(properties -> {
                    // JWT bearer support is enabled only when an issuer URI with text is set. The
                    // user-name property may be absent, in which case no claim is remapped.
                    if (properties.getJwt() != null && StringUtils.hasText(properties.getJwt().getIssuerUri())) {
                        String issuerUri = properties.getJwt().getIssuerUri();
                        http.oauth2ResourceServer().jwt(jwt -> jwt.jwtDecoder(jwtDecoderByIssuerUri(
                                issuerUri,
                                context.getEnvironment().getProperty(RESOURCE_SERVER_USER_NAME_ATTRIBUTE_PROPERTY),
                                proxyAwareWebClient
                        )));
                    }
                });

        // The filter is added only when specific logins exist, and it takes the slot of the HTTP
        // headers writer in the filter order.
        if (!securityProperties.getSpecificLogins().isEmpty()) {
            http.addFilterAt(new SpecificLoginLocationWriterFilter(
                            securityProperties.getLogin(),
                            securityProperties.getSpecificLogins()),
                    SecurityWebFiltersOrder.HTTP_HEADERS_WRITER);
        }

        // HTTP Basic is enabled as well, and denied requests get a bare 403 status from the
        // access-denied handler.
        return http.httpBasic().and()
                .exceptionHandling()
                .accessDeniedHandler(new HttpStatusServerAccessDeniedHandler(HttpStatus.FORBIDDEN))
                .and()
                .build();
    }

    private static ReactiveJwtDecoder jwtDecoderByIssuerUri(String issuerUri, String userNameAttribute,
            WebClient webClient) {
        // The cast requires fromIssuerLocation to return a NimbusReactiveJwtDecoder; any other
        // decoder type fails here with a ClassCastException.
        NimbusReactiveJwtDecoder jwtDecoder
                = (NimbusReactiveJwtDecoder) ProxyAwareReactiveJwtDecoders.fromIssuerLocation(issuerUri, webClient);
        // Without a user-name attribute the decoder keeps its default claim conversion, and "sub"
        // is left as issued.
        if (StringUtils.hasText(userNameAttribute)) {
            jwtDecoder.setClaimSetConverter(new UsernameSubClaimAdapter(userNameAttribute));
        }
        return jwtDecoder;
    }

    /**
     * Returns a {@link ServerLogoutSuccessHandler} that will perform RP-initiated logout.
     */
    private static ServerLogoutSuccessHandler oidcLogoutSuccessHandler(
            ReactiveClientRegistrationRepository clientRegistrationRepository,
            String logoutSuccessUri,
            String postLogoutRedirectUri) {
        OidcClientInitiatedServerLogoutSuccessHandler oidcLogoutSuccessHandler =
                new OidcClientInitiatedServerLogoutSuccessHandler(clientRegistrationRepository);
        // URI.create throws IllegalArgumentException for a malformed URI and NullPointerException
        // for null, so the success logout property must be set.
        oidcLogoutSuccessHandler.setLogoutSuccessUrl(URI.create(logoutSuccessUri));
        // The post-logout redirect is optional; when null, the handler is left without one.
        if (postLogoutRedirectUri != null) {
            oidcLogoutSuccessHandler.setPostLogoutRedirectUri(postLogoutRedirectUri);
        }

        return oidcLogoutSuccessHandler;
    }

    private static ServerLogoutSuccessHandler logoutSuccessHandler(String logoutSuccessUri) {
        // Used when no OAuth2 client registrations exist; it redirects to the success URL after
        // logout.
        RedirectServerLogoutSuccessHandler successHandler = new RedirectServerLogoutSuccessHandler();
        successHandler.setLogoutSuccessUrl(URI.create(logoutSuccessUri));
        return successHandler;
    }

    private void configureHeaders(ServerHttpSecurity http) {
        // With no headers configuration, http.headers() is never called and the framework defaults
        // stay untouched.
        Headers webHeaders = securityProperties.getHeaders();

        if (webHeaders == null) {
            return;
        }

        HeaderSpec headers = http.headers();

        // Disabling turns off every header writer, and the per-header settings below are then
        // ignored.
        if (webHeaders.isDisable()) {
            headers.disable();
            return;
        }

        // Each null setting leaves the default for that header, so only explicitly configured
        // headers change.
        if (webHeaders.getFrameOptions() != null) {
            configureHeaderFrameOptions(headers.frameOptions(), webHeaders.getFrameOptions());
        }
        if (webHeaders.getContentSecurityPolicy() != null) {
            headers.contentSecurityPolicy(webHeaders.getContentSecurityPolicy());
        }
        if (webHeaders.getCacheControlEnabled() != null) {
            configureCacheControl(headers.cache(), webHeaders.getCacheControlEnabled());
        }
        if (webHeaders.getXXssProtection() != null) {
            configureXXssProtection(headers.xssProtection(), webHeaders.getXXssProtection());
        }
    }

    /**
     * The catch-all anyExchange rule is registered last, so any exchange not matched by an earlier
     * rule requires authentication. Spring Security does not allow rules after anyExchange.
     */
    private ServerHttpSecurity authorizeRequests(ServerHttpSecurity http) {
        AuthorizeExchangeSpec exchanges = http.authorizeExchange();
        if (securityProperties.getRequests().isEmpty()) {
            log.debug("Setting default paths {}  to {}", Arrays.toString(DEFAULT_PATHS),
                    AuthorizationType.PERMIT_ALL);
            exchanges.pathMatchers(DEFAULT_PATHS).permitAll();
        } else {
            applyRequestConfiguration(exchanges);
        }
        log.debug("Other requests with fullyAuthenticated");
        return exchanges.anyExchange().authenticated().and();
    }

    private void applyRequestConfiguration(AuthorizeExchangeSpec exchanges) {
        securityProperties.getRequests().forEach(webRequest -> applyPath(exchanges, webRequest));
    }

    /**
     * Executes specific configuration for each type authentication subsystem
     */
    private void specificSecurityConfigure(ServerHttpSecurity http,
            IAuthenticationSubsystem authenticationSubsystem,
            ReactiveAuthenticationManager authenticationManager) {
        // Runs the subsystem's own chain setup with the shared reactive manager. Exceptions are
        // logged with the subsystem's class name instead of being rethrown, so one failing
        // subsystem does not stop the others.
        try {
            log.debug("Specific configuration for {}", authenticationSubsystem.getClass().getName());
            authenticationSubsystem.configure(http, authenticationManager);
        } catch (Exception ex) {
            log.error("Problem with specific security configuration for " + authenticationSubsystem.getClass().getName()
                    + ": "
                    + ex.getMessage(), ex);
        }
    }

    /**
     * Runs the default claim conversion and then overwrites "sub" with the configured claim. For
     * example, with the attribute "preferred_username" and the claims {sub: "abc",
     * preferred_username: "jdoe"}, the result has sub "jdoe".
     */
    private static class UsernameSubClaimAdapter implements Converter<Map<String, Object>, Map<String, Object>> {

        /**
         * Configured with no custom converters, so only the default claim conversions apply.
         */
        private final MappedJwtClaimSetConverter delegate
                = MappedJwtClaimSetConverter.withDefaults(Collections.emptyMap());
        private final String userNameAttribute;

        private UsernameSubClaimAdapter(String userNameAttribute) {
            this.userNameAttribute = userNameAttribute;
        }

        @Override
        public Map<String, Object> convert(Map<String, Object> claims) {
            Map<String, Object> convertedClaims = this.delegate.convert(claims);
            // A null result is logged claim by claim before failing, to show what the token
            // carried.
            if (convertedClaims == null) {
                log.info("Converted claims is null, this is the original claims map:");
                claims.entrySet().forEach(entry -> log.info("{} -> {}", entry.getKey(), entry.getValue()));
                throw new IllegalStateException("Converted claims should not be null");
            }
            // A claim that is absent sets "sub" to null. A non-String value fails the cast with a
            // ClassCastException.
            String username = (String) convertedClaims.get(this.userNameAttribute);
            convertedClaims.put("sub", username);
            return convertedClaims;
        }
    }

    /**
     * Wraps any failure from loading providers or subsystems in authenticationManager(). The
     * private constructor means only this class creates it.
     */
    public static class InvalidAuthenticationSubsystemException extends RuntimeException {

        private InvalidAuthenticationSubsystemException(Throwable cause) {
            super("Problem getting authentication subsystem", cause);
        }

    }

}
