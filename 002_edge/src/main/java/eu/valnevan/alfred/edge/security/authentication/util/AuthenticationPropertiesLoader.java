/*
 * Binds one chain link's authentication settings from Spring property sources into a typed
 * properties object. The arguments are checked first. Then every property under
 * authentication.<chainId> is bound to the target class. The method fails with
 * IllegalArgumentException when nothing binds or when the bound object reports itself empty.
 */
package eu.valnevan.alfred.edge.security.authentication.util;

import eu.valnevan.alfred.edge.security.authentication.configuration.AuthenticationProperties;

import org.springframework.boot.context.properties.bind.BindResult;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.ConfigurationPropertySource;
import org.springframework.util.StringUtils;

public class AuthenticationPropertiesLoader {

    /**
     * Static helpers only; no instances.
     */
    private AuthenticationPropertiesLoader() {
    }

    public static <T extends AuthenticationProperties> T getConfig(
            Iterable<ConfigurationPropertySource> sources,
            String chainId,
            Class<T> targetClass) {
        if (sources == null) {
            throw new IllegalArgumentException("propertyValues cannot be null");
        }
        if (!StringUtils.hasText(chainId)) {
            throw new IllegalArgumentException("chainId cannot be empty");
        }
        if (targetClass == null) {
            throw new IllegalArgumentException("targetClass cannot be null");
        }

        // For a chainId of ad1, keys such as authentication.ad1.url fill the url field.
        String namePrefix = "authentication." + chainId;
        Binder binder = new Binder(sources);
        BindResult<T> bound = binder.bind(namePrefix, Bindable.of(targetClass));
        // An unbound result means no key at all exists under the prefix.
        T target = bound.orElseThrow(() -> new IllegalArgumentException(
                "No configuration of class " + targetClass.getName() + " with prefix " + namePrefix + " found"));

        // Binding can succeed with only unrelated keys under the prefix, so the target's own
        // emptiness check gives a second guard.
        if (target.isEmpty()) {
            throw new IllegalArgumentException("Configuration with prefix '" + namePrefix + ".*' does not exist");
        }

        return target;
    }
}
