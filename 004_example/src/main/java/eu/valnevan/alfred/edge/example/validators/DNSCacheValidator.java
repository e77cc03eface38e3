/*
 * Reads the JVM security properties for positive and negative DNS cache TTLs once at construction,
 * then validateDNSCache warns with both values unless each is exactly zero and logs whether the
 * cache counts as disabled.
 */
package eu.valnevan.alfred.edge.example.validators;

import java.security.Security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Check if the DNS Cache is disabled
 */
public class DNSCacheValidator {

    private static final Logger log = LoggerFactory.getLogger(DNSCacheValidator.class);

    private final String dnsCacheTtl;
    private final String dnsCacheNegativeTtl;

    static final String DNS_CACHE_TTL_PROPERTY = "networkaddress.cache.ttl";
    static final String DNS_CACHE_NEGATIVE_TTL_PROPERTY = "networkaddress.cache.negative.ttl";

    static final String WARN_MESSAGE_VALUES = "***** {}={} (should be 0); {}={} (should be 0)";
    static final String WARN_MESSAGE_BANNER = "***** ATTENTION ***** DNS Cache is not disabled. This can lead to returning stale IP addresses! *****";
    static final String WARN_MESSAGE_STATUS = "***** Starting with DNS Cache {}";

    public DNSCacheValidator() {
        // Values are captured here, so later changes to the security properties go unseen by
        // validateDNSCache.
        this.dnsCacheTtl = Security.getProperty(DNS_CACHE_TTL_PROPERTY);
        this.dnsCacheNegativeTtl = Security.getProperty(DNS_CACHE_NEGATIVE_TTL_PROPERTY);
    }

    /**
     * Method used to check DNS cache settings
     */
    public void validateDNSCache() {
        log.debug("Checking if DNS Cache is disabled");
        boolean dnsCacheDisabled = isDisabled(dnsCacheTtl) && isDisabled(dnsCacheNegativeTtl);

        if (!dnsCacheDisabled) {
            log.warn(WARN_MESSAGE_BANNER);
            log.warn(WARN_MESSAGE_VALUES, DNS_CACHE_TTL_PROPERTY, dnsCacheTtl, DNS_CACHE_NEGATIVE_TTL_PROPERTY, dnsCacheNegativeTtl);
        }

        // Logged at warn level in both outcomes.
        log.warn(WARN_MESSAGE_STATUS, (dnsCacheDisabled) ? "disabled" : "enabled");
    }

    private boolean isDisabled(final String cacheTTL) {
        // A missing property counts as enabled: "0" gives true, while "30", "-1" or null give
        // false; a non-numeric value makes parseInt throw NumberFormatException.
        return !(cacheTTL == null || Integer.parseInt(cacheTTL) != 0);
    }
}
