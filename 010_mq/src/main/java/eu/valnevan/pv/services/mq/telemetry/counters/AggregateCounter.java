/*
 * Wraps a Micrometer registry so subclasses create tagged counters through register, which asks
 * the registry for the counter and also records it in countersMap under its name.
 */
package eu.valnevan.pv.services.mq.telemetry.counters;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

import java.util.HashMap;
import java.util.Map;

public abstract class AggregateCounter implements IAggregateCounter {

    protected final Map<String, Counter> countersMap = new HashMap<>();
    
    protected final MeterRegistry registry;
    
    public AggregateCounter(MeterRegistry registry) {
        this.registry = registry;
    }
    
    @Override
    public Counter register(String name, Tags tags) {
        Counter counter = registry.counter(name, tags);
        // The map is keyed by name alone, so counters that share a name and differ only by tags
        // replace one another here, and the last one registered stays.
        countersMap.put(name, counter);
        return counter;
    }
}
