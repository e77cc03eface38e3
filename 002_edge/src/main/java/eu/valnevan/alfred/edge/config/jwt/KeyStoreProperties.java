package eu.valnevan.alfred.edge.config.jwt;

import lombok.Data;

/**
 * The keystore whose keys sign the JWTs of alias specifications, bound from filter.jwt.key-store.*.
 */
@Data
public class KeyStoreProperties {

    private String path;
    private String password;
}
