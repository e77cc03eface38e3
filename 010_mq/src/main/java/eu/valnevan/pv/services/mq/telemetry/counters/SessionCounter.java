/*
 * Keeps four counters under the session meter name, one for each lifecycle state tag value. They
 * are registered when the object is built, so each exists at zero. Each lifecycle method
 * increments its own counter, and close closes all four.
 */
package eu.valnevan.pv.services.mq.telemetry.counters;

import eu.valnevan.pv.services.mq.telemetry.counters.util.CounterNaming;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

public class SessionCounter extends AggregateCounter implements ISessionCounter, AutoCloseable  {

    /**
     * These run after super(registry) returns, so register can reach the registry. The rollback
     * method increments the counter tagged with the value "rollbacks".
     */
    private final Counter created = register(SESSION_COUNTER, CounterNaming.tags(TAG_SESSION_STATE, SESSION_CREATED));
    private final Counter committed = register(SESSION_COUNTER, CounterNaming.tags(TAG_SESSION_STATE, SESSION_COMMITTED));
    private final Counter rollbacks = register(SESSION_COUNTER, CounterNaming.tags(TAG_SESSION_STATE, SESSION_ROLLBACKS));
    private final Counter closed = register(SESSION_COUNTER, CounterNaming.tags(TAG_SESSION_STATE, SESSION_CLOSED));
    
    public SessionCounter(MeterRegistry registry) {
        super(registry);
        
    }
    
    @Override
    public void created() {
        created.increment();
    }
    
    @Override
    public void committed() {
        committed.increment();
    }
    
    @Override
    public void rollback() {
        rollbacks.increment();
    }
    
    @Override
    public void closed() {
        closed.increment();
    }
    
    @Override
    public void close() {
        this.created.close();
        this.committed.close();
        this.rollbacks.close();
        this.closed.close();
    }
}
