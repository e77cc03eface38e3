/*
 * Builds and caches one ID-token decoder per client registration. A decoder is created on the
 * first call for a registration id and reused afterwards. It checks signatures with keys from the
 * registration's JWK set URI, fetched through the injected WebClient, then validates timestamps
 * and the ID-token claims. It also converts claims with the default OIDC converters.
 */
package eu.valnevan.alfred.edge.security.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.security.oauth2.client.oidc.authentication.OidcIdTokenValidator;
import org.springframework.security.oauth2.client.oidc.authentication.ReactiveOidcIdTokenDecoderFactory;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.core.DelegatingOAuth2TokenValidator;
import org.springframework.security.oauth2.core.converter.ClaimTypeConverter;
import org.springframework.security.oauth2.jwt.JwtTimestampValidator;
import org.springframework.security.oauth2.jwt.NimbusReactiveJwtDecoder;
import org.springframework.security.oauth2.jwt.ReactiveJwtDecoder;
import org.springframework.security.oauth2.jwt.ReactiveJwtDecoderFactory;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Decoders of OIDC ID tokens, one per client registration: the signature is checked against the
 * registration's JWK set, fetched through the given WebClient, and the token is validated as an
 * ID token of that registration.
 */
public class ProxyAwareReactiveOidcIdTokenDecoderFactory implements ReactiveJwtDecoderFactory<ClientRegistration> {

    /**
     * Keyed by registration id only, so a later registration with the same id but other provider
     * details still gets the first decoder.
     */
    private final Map<String, ReactiveJwtDecoder> decoders = new ConcurrentHashMap<>();
    private final WebClient webClient;

    public ProxyAwareReactiveOidcIdTokenDecoderFactory(WebClient webClient) {
        this.webClient = webClient;
    }

    @Override
    public ReactiveJwtDecoder createDecoder(ClientRegistration clientRegistration) {
        // computeIfAbsent on the concurrent map builds at most one decoder per id, even under
        // concurrent calls.
        return decoders.computeIfAbsent(clientRegistration.getRegistrationId(), id -> {
            NimbusReactiveJwtDecoder decoder = NimbusReactiveJwtDecoder
                    .withJwkSetUri(clientRegistration.getProviderDetails().getJwkSetUri())
                    .webClient(webClient)
                    .build();
            decoder.setJwtValidator(new DelegatingOAuth2TokenValidator<>(
                    new JwtTimestampValidator(), new OidcIdTokenValidator(clientRegistration)));
            // Converts claim values to the types that the library's own OIDC decoder factory uses
            // for ID tokens.
            decoder.setClaimSetConverter(
                    new ClaimTypeConverter(ReactiveOidcIdTokenDecoderFactory.createDefaultClaimTypeConverters()));
            return decoder;
        });
    }
}
