/*
 * Binds the configuration entries under "authorization." plus a provider name into a properties
 * type the caller picks. It does this through one static method on a class that cannot be
 * instantiated. The arguments are checked first. A Spring Binder is then built over the given
 * sources and asked for the target type, and an exception is thrown when nothing under that prefix
 * binds.
 */
package eu.valnevan.alfred.edge.security.authorization.util;

import eu.valnevan.alfred.edge.security.authorization.configuration.UserDetailsProviderProperties;

import org.springframework.boot.context.properties.bind.BindResult;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.ConfigurationPropertySource;
import org.springframework.util.StringUtils;

public class UserDetailsPropertiesLoader {

    private UserDetailsPropertiesLoader() {
    }

    /**
     * For example, providerName "ldap" reads keys such as "authorization.ldap.url". A null, empty
     * or whitespace-only name is rejected before any binding.
     */
    public static <T extends UserDetailsProviderProperties> T getConfig(Iterable<ConfigurationPropertySource> sources,
            String providerName, Class<T> targetClass) {
        if (sources == null) {
            throw new IllegalArgumentException("propertyValues cannot be null");
        }

        if (!StringUtils.hasText(providerName)) {
            throw new IllegalArgumentException("providerName cannot be empty");
        }

        if (targetClass == null) {
            throw new IllegalArgumentException("targetClass cannot be null");
        }

        String namePrefix = "authorization." + providerName;

        // Bind properties with prefix 'namePrefix' to class 'targetClass'
        Binder binder = new Binder(sources);
        // When no key under the prefix exists, bind returns an unbound result rather than null,
        // and orElseThrow below turns that into the error.
        BindResult<T> bound =
                binder.bind(
                        namePrefix, Bindable.of(targetClass));

        // Obtain properties of type 'targetClass' from optional
        return bound.orElseThrow(
                () -> new IllegalArgumentException(
                        "Configuration of class " + targetClass.getName() + " with prefix " +
                                "'" + namePrefix + ".*" + "' does not exist"));
    }
}
