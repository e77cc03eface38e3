/*
 * Holds JWT settings: an optional key store and a list of specifications, with shared defaults
 * HS256 and 5.
 */
package eu.valnevan.alfred.edge.config;

import eu.valnevan.alfred.edge.config.jwt.KeyStoreProperties;
import eu.valnevan.alfred.edge.config.jwt.Specification;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class JWTProperties {

    public static final String JWT_ALGORITHM_DEFAULT = "HS256";
    public static final Integer JWT_EXPIRATION_DEFAULT = 5;

    private KeyStoreProperties keyStore;
    /**
     * Starts empty, so an unset list reads as empty, not null.
     */
    private List<Specification> specifications = new ArrayList<>();
}
