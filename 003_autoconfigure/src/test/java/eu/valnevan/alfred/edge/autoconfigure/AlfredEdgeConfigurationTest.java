/*
 * Checks that AlfredEdgeConfiguration picks its cache manager from
 * authentication.ldap.cache.duration: a positive duration is expected to give a Caffeine manager
 * with only the LDAP_REQUEST cache, a zero duration a no-op manager. Each run builds a fresh
 * context from the shared runner, so the two property values never meet in one context.
 */
package eu.valnevan.alfred.edge.autoconfigure;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.boot.convert.ApplicationConversionService;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cache.CacheManager;
import org.springframework.cache.caffeine.CaffeineCacheManager;
import org.springframework.cache.support.NoOpCacheManager;

class AlfredEdgeConfigurationTest {

    // The conversion service reads "5m" as a Duration, as it does in the application.
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withInitializer(context -> context.getBeanFactory()
                    .setConversionService(ApplicationConversionService.getSharedInstance()))
            .withUserConfiguration(AlfredEdgeConfiguration.class);

    @Test
    void ldapCacheDurationChoosesTheCacheManager() {
        runner.withPropertyValues("authentication.ldap.cache.duration=5m").run(context -> {
            assertThat(context.getBean(CacheManager.class)).isInstanceOf(CaffeineCacheManager.class);
            // containsExactly also fails if any cache other than LDAP_REQUEST is present.
            assertThat(context.getBean(CacheManager.class).getCacheNames()).containsExactly("LDAP_REQUEST");
        });
        // "0s" converts to a zero Duration, and a no-op manager never stores anything.
        runner.withPropertyValues("authentication.ldap.cache.duration=0s").run(context ->
                assertThat(context.getBean(CacheManager.class)).isInstanceOf(NoOpCacheManager.class));
    }
}
