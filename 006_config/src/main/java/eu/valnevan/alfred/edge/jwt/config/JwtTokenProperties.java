/*
 * Holds the JWT settings (header name and schema, signing algorithm, secret and keystore details),
 * pre-filled with defaults and optionally overwritten from java.util.Properties by fromProperties,
 * where every key is looked up with a caller-supplied prefix. That prefix is kept on the object
 * and passed to the keystore settings, so that validateSecret can report the full key name of a
 * missing secret.
 */
package eu.valnevan.alfred.edge.jwt.config;

import java.util.Properties;

public class JwtTokenProperties {

    public static final String JWT_HEADER_NAME_DEFAULT = "Authorization";
    public static final String JWT_HEADER_SCHEMA_DEFAULT = "Bearer";
    public static final String JWT_ALGORITHM_DEFAULT = "HS256";

    /**
     * Keystore keys, read by fromProperties into the nested KeyStoreProperties; the full key is
     * always the prefix followed by one of these.
     */
    public static final String JWT_KEYSTORE_PATH = "jwt.keystore.path";
    public static final String JWT_KEYSTORE_TYPE = "jwt.keystore.type";
    public static final String JWT_KEYSTORE_PASSWORD = "jwt.keystore.password";
    public static final String JWT_KEYSTORE_ALIAS = "jwt.keystore.alias";

    public static final String JWT_HEADER_NAME = "jwt.header.name";
    public static final String JWT_HEADER_SCHEMA = "jwt.header.schema";
    public static final String JWT_SECRET = "jwt.secret";
    public static final String JWT_ALGORITHM = "jwt.algorithm";

    /**
     * Defaults live in these initializers; fromProperties mutates these same nested objects, so
     * any key that is absent keeps its default value.
     */
    private HeaderProperties headerProperties = new HeaderProperties(JWT_HEADER_NAME_DEFAULT, JWT_HEADER_SCHEMA_DEFAULT);
    private String algorithm = JWT_ALGORITHM_DEFAULT;
    private String secret;
    private KeyStoreProperties keystore = new KeyStoreProperties();
    /**
     * Used only to build key names in error messages; fromProperties always replaces this through
     * setPrefix.
     */
    private String prefix = "...";

    public HeaderProperties getHeader() {
        return headerProperties;
    }

    public void setHeader(HeaderProperties headerProperties) {
        this.headerProperties = headerProperties;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public KeyStoreProperties getKeystore() {
        return keystore;
    }

    public void setKeystore(KeyStoreProperties keystore) {
        this.keystore = keystore;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
        // Only this setter forwards the prefix, so a keystore set through setKeystore afterwards
        // gets it only if setPrefix is called again.
        getKeystore().setPrefix(prefix);
    }

    /**
     * Joins as fromProperties reads the keys, so prefix "edge." and "jwt.secret" give "edge.jwt.secret".
     */
    private String prefix(String property) {
        return prefix + property;
    }

    public static JwtTokenProperties fromProperties(Properties properties, String prefix) {
        JwtTokenProperties result = new JwtTokenProperties();

        // getProperty returns null for an absent key, which leaves the default; an empty value is
        // not null and overrides it. With prefix "edge." this reads "edge.jwt.algorithm".
        String algorithm = properties.getProperty(prefix + JWT_ALGORITHM);
        if(algorithm != null) result.setAlgorithm(algorithm);

        String secret = properties.getProperty(prefix + JWT_SECRET);
        if(secret != null) result.setSecret(secret);

        String headerName = properties.getProperty(prefix + JWT_HEADER_NAME);
        // Mutates the header object created by the field initializer, so a name set here keeps the
        // default schema unless that key is also present.
        if(headerName != null) result.getHeader().setName(headerName);

        String headerSchema = properties.getProperty(prefix + JWT_HEADER_SCHEMA);
        if(headerSchema != null) result.getHeader().setSchema(headerSchema);

        String keystorePath = properties.getProperty(prefix + JWT_KEYSTORE_PATH);
        if(keystorePath != null) result.getKeystore().setPath(keystorePath);

        String keystoreType = properties.getProperty(prefix + JWT_KEYSTORE_TYPE);
        if(keystoreType != null) result.getKeystore().setType(keystoreType);

        String keystorePassword = properties.getProperty(prefix + JWT_KEYSTORE_PASSWORD);
        if(keystorePassword != null) result.getKeystore().setPassword(keystorePassword);

        String keystoreAlias = properties.getProperty(prefix + JWT_KEYSTORE_ALIAS);
        if(keystoreAlias != null) result.getKeystore().setAlias(keystoreAlias);

        // Remember the prefix of the properties from
        // which this object was created for property validation purposes
        result.setPrefix(prefix);

        return result;
    }

    /**
     * Throws an IllegalStateException if the {@code secret} property is not set
     * @return this
     * @throws IllegalStateException if the secret is missing or blank
     */
    public JwtTokenProperties validateSecret() {
        // trim() makes a whitespace-only secret such as "  " fail the same way as a missing one.
        if (getSecret() == null || getSecret().trim().isEmpty()) {
            throw new IllegalStateException(
                    String.format("There is no secret defined for the JwtToken (property '%s')!",
                            prefix(JwtTokenProperties.JWT_SECRET)
                    )
            );
        }
        // Returning this allows chaining, for example fromProperties(props,
        // "edge.").validateSecret().
        return this;
    }
}
