/*
 * Holds the pool settings for an LDAP provider, which LdapUserDetailsProvider copies one by one
 * onto a PoolingContextSource. The nested enum turns the chosen exhaustion policy into the byte
 * constant that the pool expects.
 */
package eu.valnevan.alfred.edge.security.authorization.subsystem.ldap;

import lombok.Data;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

@Data
public class LdapPoolingProperties {
    private boolean testOnBorrow = true;
    private boolean testWhileIdle = true;
    private int maxTotal = -1;
    private int maxActive = -1;
    private int maxIdle = -1;
    private int minIdle = 10;
    /**
     * Times are in milliseconds. For example, 3L * 60 * 1000 is 180000, which is three minutes,
     * and the long literal keeps the product in long arithmetic.
     */
    private long maxWait = 3L * 60 * 1000;
    private long timeBetweenEvictionRuns = 5L * 60 * 1000;
    private long minEvictableIdleTime = 30L * 60 * 1000;
    private LdapWhenExhaustedAction whenExhausted = LdapWhenExhaustedAction.GROW;

    public enum LdapWhenExhaustedAction {
        GROW(GenericKeyedObjectPool.WHEN_EXHAUSTED_GROW),
        FAIL(GenericKeyedObjectPool.WHEN_EXHAUSTED_FAIL),
        BLOCK(GenericKeyedObjectPool.WHEN_EXHAUSTED_BLOCK);

        private final byte value;

        LdapWhenExhaustedAction(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    }
}
