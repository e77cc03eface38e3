package eu.valnevan.alfred.edge.config.jwt;

import eu.valnevan.alfred.edge.config.JWTProperties;

import lombok.Data;

/**
 * One JWT specification, bound from filter.jwt.specifications[]: signed with the secret (HS*) or
 * with the keystore key under the alias.
 */
@Data
public class Specification {

    private String id;
    private String algorithm = JWTProperties.JWT_ALGORITHM_DEFAULT;
    private String secret;
    private String alias;
    /**
     * Seconds from the moment of signing.
     */
    private Integer expiration = JWTProperties.JWT_EXPIRATION_DEFAULT;
}
