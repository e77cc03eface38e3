/*
 * Checks that JwtTokenProperties.fromProperties reads only keys under the given prefix, fills
 * defaults for absent ones and takes every set value over, and that validation errors name the
 * full prefixed key that was read.
 */
package eu.valnevan.alfred.edge.jwt.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalStateException;

import java.security.KeyStore;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class JwtTokenPropertiesTest {

    @Test
    void fromPropertiesKeepsDefaultsAndTakesOverrides() {
        Properties properties = new Properties();
        // Only keys starting with "edge." count; the "other." algorithm is ignored, so the default
        // HS256 remains.
        properties.setProperty("edge.jwt.secret", "s3cret");
        properties.setProperty("other.jwt.algorithm", "HS512");
        JwtTokenProperties defaults = JwtTokenProperties.fromProperties(properties, "edge.");
        assertThat(defaults.getSecret()).isEqualTo("s3cret");
        assertThat(defaults.getAlgorithm()).isEqualTo("HS256");
        assertThat(defaults.getHeader().getName()).isEqualTo("Authorization");
        assertThat(defaults.getHeader().getSchema()).isEqualTo("Bearer");
        // With no keystore keys, path, password and alias are all unset, so isEmpty holds, and the
        // type falls back to KeyStore.getDefaultType().
        assertThat(defaults.getKeystore().isEmpty()).isTrue();
        assertThat(defaults.getKeystore().getType()).isEqualTo(KeyStore.getDefaultType());

        properties.setProperty("edge.jwt.algorithm", "RS256");
        properties.setProperty("edge.jwt.header.name", "X-Token");
        // An empty schema is kept as empty rather than replaced by the default "Bearer".
        properties.setProperty("edge.jwt.header.schema", "");
        properties.setProperty("edge.jwt.keystore.path", "/tmp/ks.jks");
        properties.setProperty("edge.jwt.keystore.type", "JKS");
        properties.setProperty("edge.jwt.keystore.password", "pw");
        properties.setProperty("edge.jwt.keystore.alias", "edge");
        JwtTokenProperties set = JwtTokenProperties.fromProperties(properties, "edge.");
        assertThat(set.getAlgorithm()).isEqualTo("RS256");
        assertThat(set.getHeader().getName()).isEqualTo("X-Token");
        assertThat(set.getHeader().getSchema()).isEmpty();
        KeyStoreProperties keystore = set.getKeystore();
        assertThat(keystore.getPath()).isEqualTo("/tmp/ks.jks");
        assertThat(keystore.getType()).isEqualTo("JKS");
        assertThat(keystore.getPassword()).isEqualTo("pw");
        assertThat(keystore.getAlias()).isEqualTo("edge");
        // validate returns the same instance when path, password and alias are all present.
        assertThat(keystore.validate()).isSameAs(keystore);
    }

    @Test
    void missingSettingsNameTheKeyThatIsRead() {
        Properties properties = new Properties();
        // With no secret at all, validateSecret fails and the message carries the prefixed key
        // "edge.jwt.secret".
        assertThatIllegalStateException()
                .isThrownBy(() -> JwtTokenProperties.fromProperties(properties, "edge.").validateSecret())
                .withMessageContaining("'edge.jwt.secret'");
        // A secret of spaces counts as missing too. With only the keystore path set, validate gets
        // past path and stops at password, next in its order path, password, alias; the "edge."
        // prefix in the message shows fromProperties passed the prefix to the keystore settings.
        properties.setProperty("edge.jwt.secret", "  ");
        properties.setProperty("edge.jwt.keystore.path", "/tmp/ks.p12");
        JwtTokenProperties blank = JwtTokenProperties.fromProperties(properties, "edge.");
        assertThatIllegalStateException().isThrownBy(blank::validateSecret)
                .withMessageContaining("'edge.jwt.secret'");
        assertThatIllegalStateException().isThrownBy(blank.getKeystore()::validate)
                .withMessageContaining("'edge.jwt.keystore.password'");
    }
}
