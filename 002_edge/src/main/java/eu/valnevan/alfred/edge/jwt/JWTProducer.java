/*
 * Builds JWT signers once from configuration and uses them to sign claim sets on demand. The
 * constructor first loads an optional keystore into a JWK set. It then turns each configured
 * specification into an entry keyed by its id, holding either an HMAC signer built from a secret
 * or a signer from the keystore key whose id equals the alias. generate looks up that entry, adds
 * a key id header and an expiration, then signs and serializes the token. Configuration problems
 * surface as IllegalStateException during construction, not at signing time.
 */
package eu.valnevan.alfred.edge.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.factories.DefaultJWSSignerFactory;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.produce.JWSSignerFactory;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import eu.valnevan.alfred.edge.config.JWTProperties;
import eu.valnevan.alfred.edge.config.jwt.Specification;

import java.io.IOException;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.springframework.util.StringUtils;

@Slf4j
public class JWTProducer {

    /**
     * Used both for specifications without an id and for generate calls with a null id, so a null
     * id selects the one unnamed specification.
     */
    private static final String DEFAULT_ID = "##DEFAULT##";
    private final JWKSet jwkSet;
    private final Map<String, JWTInfo> infoMap;

    /**
     * Without a keystore path the result is an empty JWK set, so only secret-based specifications
     * can succeed. A path without a password, or an unreadable keystore, aborts construction.
     */
    private static JWKSet createKeystoreKeys(JWTProperties properties) {
        if (properties.getKeyStore() != null && StringUtils.hasText(properties.getKeyStore().getPath())) {
            String keyStorePassword = properties.getKeyStore().getPassword();
            if (!StringUtils.hasText(keyStorePassword)) {
                log.error("No password provided for the keystore {}", properties.getKeyStore().getPath());
                throw new IllegalStateException("No password provided for the keystore!");
            }
            try {
                var keyStore = KeyStore
                        .getInstance(Paths.get(properties.getKeyStore().getPath()).toFile(),
                                keyStorePassword.toCharArray());
                // The keystore password is also used as the password of every key entry, whatever
                // its alias.
                return JWKSet.load(keyStore, alias -> keyStorePassword.toCharArray());
            } catch (CertificateException | KeyStoreException | IOException | NoSuchAlgorithmException e) {
                log.error("Problem reading the keystore {} ", properties.getKeyStore().getPath());
                throw new IllegalStateException("Problem reading the keystore!");
            }
        }
        return new JWKSet();
    }

    @Value
    private static class JWTInfo {

        String alias;
        JWSAlgorithm algorithm;
        JWSSigner signer;
        Integer expiration;
    }

    /**
     * Two specifications with equal ids make merge throw, and so do two without an id, since both
     * map to the default key. As a result, each id selects exactly one signer.
     */
    private static Map<String, JWTInfo> fill(JWTProperties properties, JWKSet jwkSet) {
        var signerFactory = new DefaultJWSSignerFactory();
        return properties.getSpecifications().stream()
                .collect(Collectors.toMap(
                        specification -> specification.getId() != null ? specification.getId() : DEFAULT_ID,
                        specification -> createInfo(specification, signerFactory, jwkSet), JWTProducer::merge));
    }

    private static JWTInfo merge(JWTInfo lhs, JWTInfo rhs) {
        log.error("Duplicate id for {} and {}", lhs, rhs);
        throw new IllegalStateException("Duplicate id for " + lhs + " and " + rhs);
    }

    private static JWTInfo createInfo(
            Specification specification, JWSSignerFactory signerFactory, JWKSet jwkSet) {
        var jwsAlgorithm = JWSAlgorithm.parse(specification.getAlgorithm());
        if (!DefaultJWSSignerFactory.SUPPORTED_ALGORITHMS.contains(jwsAlgorithm)) {
            log.error("Invalid JWT Algorithm " + specification.getAlgorithm());
            throw new IllegalStateException("Illegal algorithm " + specification.getAlgorithm());
        }

        // Exactly one of secret and alias must be given: this check rejects specifications with
        // both, and the next one rejects specifications with neither.
        if (StringUtils.hasText(specification.getSecret()) && StringUtils.hasText(specification.getAlias())) {
            log.error("Specification {} contains alias AND secret", specification.getId());
            throw new IllegalStateException(
                    "Specification " + specification.getId() + " contains secret AND alias");
        }

        if (!(StringUtils.hasText(specification.getSecret()) || StringUtils.hasText(specification.getAlias()))) {
            log.error("Specification {} does not contain alias neither secret", specification.getId());
            throw new IllegalStateException(
                    "Specification " + specification.getId() + " does not contain secret neither alias");
        }

        // A secret yields a MACSigner built from the secret alone. Otherwise the keystore key is
        // looked up by alias, and the factory builds a signer for that key and the configured
        // algorithm.
        var signer = (StringUtils.hasText(specification.getSecret()))
                ? createSigner(specification.getSecret())
                : createSigner(signerFactory, specification.getAlias(), jwsAlgorithm, jwkSet);

        return new JWTInfo(specification.getAlias(), jwsAlgorithm, signer, specification.getExpiration());
    }

    private static JWSSigner createSigner(String secret) {
        try {
            return new MACSigner(secret);
        } catch (KeyLengthException e) {
            log.error("Secret is too short!", e);
            throw new IllegalStateException("Key is too short ", e);
        }
    }

    private static JWSSigner createSigner(JWSSignerFactory signerFactory, String alias,
            JWSAlgorithm algorithm, JWKSet jwkSet) {
        try {
            var jwk = Objects
                    .requireNonNull(jwkSet.getKeyByKeyId(alias), "Key with unknown alias " + alias);
            return signerFactory.createJWSSigner(jwk, algorithm);
        } catch (JOSEException | NullPointerException e) {
            log.error("Problem creating signer for {} with algorithm {}", alias, algorithm, e);
            throw new IllegalStateException("Problem creating signer", e);
        }
    }

    /**
     * The keys must be loaded before fill runs, because alias-based signers are resolved against
     * this set.
     */
    public JWTProducer(JWTProperties properties) {
        this.jwkSet = JWTProducer.createKeystoreKeys(properties);
        this.infoMap = JWTProducer.fill(properties, jwkSet);
    }

    /**
     * Returns only the public parts of the loaded keys; with no keystore the set is empty.
     */
    public JWKSet getPublicKeys() {
        return this.jwkSet.toPublicJWKSet();
    }

    public String generate(String id, JWTClaimsSet claimsSet) {
        var info = this.infoMap.get(id != null ? id : DEFAULT_ID);

        if (info == null) {
            throw new IllegalArgumentException("No info found for id " + id);
        }

        var headerBuilder = new JWSHeader.Builder(info.getAlgorithm())
                .type(JOSEObjectType.JWT);

        // The key is known to exist here because createInfo already resolved the same alias at
        // construction.
        if (StringUtils.hasText(info.getAlias())) {
            var key = this.jwkSet.getKeyByKeyId(info.getAlias());
            headerBuilder.keyID(key.getKeyID());
        }

        // This expiration replaces any expiration in the given claims and is counted in seconds
        // from now: with an expiration of 3600, the token expires one hour after this call.
        var claimsSetBuilder = new JWTClaimsSet.Builder(claimsSet)
                .expirationTime(
                        Date.from(Instant.now().plus(info.getExpiration(), ChronoUnit.SECONDS)));

        var jwt = new SignedJWT(headerBuilder.build(), claimsSetBuilder.build());

        try {
            jwt.sign(info.getSigner());
        } catch (JOSEException e) {
            log.error("Problem signing the JWT for {}", id, e);
            throw new IllegalStateException("Problem signing a JWT");
        }

        return jwt.serialize();
    }
}
