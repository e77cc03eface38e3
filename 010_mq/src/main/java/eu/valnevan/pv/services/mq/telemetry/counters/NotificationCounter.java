/*
 * Keeps three counters under the notification meter name, one for each state tag value. They are
 * registered when the object is built, so each exists at zero before any event. Each event method
 * increments one of them, and close closes all three.
 */
package eu.valnevan.pv.services.mq.telemetry.counters;

import eu.valnevan.pv.services.mq.telemetry.counters.util.CounterNaming;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

public class NotificationCounter extends AggregateCounter implements INotificationCounter, AutoCloseable {
    
    /**
     * These initializers run after super(registry) has set the registry and countersMap, so
     * calling register here works. All three counters share NOTIFICATION_COUNTER and differ only
     * by the state tag.
     */
    private final Counter success = register(NOTIFICATION_COUNTER, 
            CounterNaming.tags(TAG_NOTIFICATION_STATE, NOTIFICATION_SUCCESS));
    private final Counter failure = register(NOTIFICATION_COUNTER, 
            CounterNaming.tags(TAG_NOTIFICATION_STATE, NOTIFICATION_FAILURE));
    private final Counter skipped = register(NOTIFICATION_COUNTER, 
            CounterNaming.tags(TAG_NOTIFICATION_STATE, NOTIFICATION_SKIPPED));
    
    
    public NotificationCounter(MeterRegistry registry) {
        super(registry);
    }
    
    @Override
    public void success() {
        success.increment();
    }
    
    @Override
    public void failure() {
        failure.increment();
    }
    
    @Override
    public void skipped() {
        skipped.increment();
    }
    
    @Override
    public void close() {
        this.success.close();
        this.failure.close();
        this.skipped.close();
    }
}
