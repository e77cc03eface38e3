package eu.valnevan.alfred.edge.jwt.config;

import java.security.KeyStore;

/**
 * The keystore holding the certificate whose public key verifies RSA-signed JWTs, found under the
 * alias. Without a type the JVM's default keystore type is used.
 */
public class KeyStoreProperties {

    private String path;
    private String type;
    private String password;
    private String alias;
    private String prefix = "";

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getType() {
        return type != null ? type : KeyStore.getDefaultType();
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * True when none of path, password and alias is set (blank counts as not set).
     */
    public boolean isEmpty() {
        return isBlank(path) && isBlank(password) && isBlank(alias);
    }

    /**
     * Throws an IllegalStateException naming the first of path, password and alias that is missing
     * or blank.
     * @return this
     */
    public KeyStoreProperties validate() {
        require(path, JwtTokenProperties.JWT_KEYSTORE_PATH);
        require(password, JwtTokenProperties.JWT_KEYSTORE_PASSWORD);
        require(alias, JwtTokenProperties.JWT_KEYSTORE_ALIAS);
        return this;
    }

    private void require(String value, String key) {
        if (isBlank(value)) {
            throw new IllegalStateException(
                    String.format("There is no keystore setting defined for the JwtToken (property '%s')!",
                            prefix + key));
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
