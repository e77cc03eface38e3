/*
 * Contract for a group of counters that creates its own tagged counters through a meter registry.
 */
package eu.valnevan.pv.services.mq.telemetry.counters;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Tags;

public interface IAggregateCounter {
    public static final String COUNTER_ROOT = "be.pvgroup.alfresco.mq";
    
    public Counter register(String name, Tags tags);
}
