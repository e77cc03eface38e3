package org.springframework.security.oauth2.jwt;

import java.net.URI;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Like {@link ReactiveJwtDecoders#fromIssuerLocation(String)}, but the issuer's discovery document
 * and its JWK set are fetched through the given WebClient (so through its proxy, if it has one).
 * It lives in this package to reuse the package's own issuer and algorithm helpers.
 */
public final class ProxyAwareReactiveJwtDecoders {

    private static final ParameterizedTypeReference<Map<String, Object>> STRING_OBJECT_MAP =
            new ParameterizedTypeReference<>() {
            };

    private ProxyAwareReactiveJwtDecoders() {
    }

    /**
     * Reads the OpenID discovery document of the issuer (or, failing that, its OAuth 2.0
     * authorization server metadata), checks that it names the same issuer, and returns a decoder
     * over its jwks_uri that validates timestamps and the issuer.
     */
    public static ReactiveJwtDecoder fromIssuerLocation(String issuer, WebClient webClient) {
        Map<String, Object> configuration = getConfiguration(issuer, webClient);
        JwtDecoderProviderConfigurationUtils.validateIssuer(configuration, issuer);
        NimbusReactiveJwtDecoder jwtDecoder = NimbusReactiveJwtDecoder
                .withJwkSetUri(configuration.get("jwks_uri").toString())
                .webClient(webClient)
                .jwtProcessorCustomizer(ReactiveJwtDecoderProviderConfigurationUtils::addJWSAlgorithms)
                .build();
        jwtDecoder.setJwtValidator(JwtValidators.createDefaultWithIssuer(issuer));
        return jwtDecoder;
    }

    private static Map<String, Object> getConfiguration(String issuer, WebClient webClient) {
        URI uri = URI.create(issuer);
        // OpenID discovery appends its well-known path to the issuer's; RFC 8414 puts its own before it.
        URI[] metadataUris = {
                UriComponentsBuilder.fromUri(uri).replacePath(uri.getPath() + "/.well-known/openid-configuration")
                        .build(true).toUri(),
                UriComponentsBuilder.fromUri(uri).replacePath("/.well-known/oauth-authorization-server" + uri.getPath())
                        .build(true).toUri()};
        for (URI metadata : metadataUris) {
            try {
                Map<String, Object> configuration = webClient.get().uri(metadata).retrieve()
                        .bodyToMono(STRING_OBJECT_MAP).block();
                if (configuration != null && configuration.get("jwks_uri") != null) {
                    return configuration;
                }
            } catch (WebClientResponseException e) {
                if (!e.getStatusCode().is4xxClientError()) {
                    throw new IllegalArgumentException("Unable to resolve the Configuration with the provided Issuer of \""
                            + issuer + "\"", e);
                }
            }
        }
        throw new IllegalArgumentException("Unable to resolve the Configuration with the provided Issuer of \""
                + issuer + "\"");
    }
}
