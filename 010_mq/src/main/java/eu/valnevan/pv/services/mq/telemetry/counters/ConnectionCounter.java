/*
 * Counts connection starts and closes per client ID. Each client has two meters under one name,
 * told apart by a state tag. Both event methods first make sure the client's two meters exist, so
 * the first call for an unseen client creates them both, and later calls only increment.
 */
package eu.valnevan.pv.services.mq.telemetry.counters;

import eu.valnevan.pv.services.mq.telemetry.counters.util.CounterNaming;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.HashMap;
import java.util.Map;

public class ConnectionCounter extends AggregateCounter implements IConnectionCounter {

    private final Map<String, Counter> started = new HashMap<>();
    private final Map<String, Counter> closed = new HashMap<>();
    
    public ConnectionCounter(MeterRegistry registry) {
        super(registry);
    }
    
    @Override
    public void started(String clientID) {
        ensureRegistered(clientID); 
        started.get(clientID).increment();
    }

    @Override
    public void closed(String clientID) {
        ensureRegistered(clientID); 
        closed.get(clientID).increment();
    }
    
    /**
     * Both meters are registered together so that the get in started and in closed never returns
     * null. A client first seen through closed still gets a started meter, which stays at zero.
     */
    private void ensureRegistered(String clientID) {
        if (!started.containsKey(clientID)) {
            started.put(clientID, register(
                    CONNECTION_COUNTER,
                        CounterNaming.tags(
                                TAG_CONNECTION_CLIENT_ID, clientID,
                                TAG_CONNECTION_STATE, CONNECTION_STARTED)));
        }

        if (!closed.containsKey(clientID)) {
            closed.put(clientID, register(
                    CONNECTION_COUNTER,
                        CounterNaming.tags(TAG_CONNECTION_CLIENT_ID, clientID,
                                TAG_CONNECTION_STATE, CONNECTION_CLOSED)));
        }
    }
}
