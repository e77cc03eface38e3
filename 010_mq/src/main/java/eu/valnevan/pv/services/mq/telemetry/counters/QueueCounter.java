/*
 * Counts notification outcomes per queue and keeps a running total of distinct queues. added
 * registers three outcome counters for a new queue under QUEUE_COUNTER, tagged by queue name and
 * state, then increments the total. The notification methods register an unseen queue on first use
 * and then increment the matching outcome. close closes every counter in the map and empties it.
 */
package eu.valnevan.pv.services.mq.telemetry.counters;

import eu.valnevan.pv.services.mq.telemetry.counters.util.CounterNaming;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.HashMap;
import java.util.Map;

public class QueueCounter extends AggregateCounter implements IQueueCounter, AutoCloseable {
    /**
     * Counters by key: the queue total under QUEUE_COUNTER, and per queue
     * one counter for each outcome under "&lt;queue&gt;.success", "&lt;queue&gt;.failed"
     * and "&lt;queue&gt;.skipped".
     */
    private final Map<String, Counter> queueRegistry = new HashMap<>();
        
    public QueueCounter(MeterRegistry registry) {
        super(registry);

        // Running count of distinct queues, under QUEUE_ADDED_COUNTER, tagged with the queue name "_".
        queueRegistry.put(QUEUE_COUNTER, 
                    register(QUEUE_ADDED_COUNTER, CounterNaming.tags(TAG_QUEUE_NAME, "_")));
    }
    
    @Override
    public void added(String queueName) {
        // Any existing outcome key means the queue is already known. A repeat call then does
        // nothing, so added("a") called twice leaves the total at 1.
        if (queueRegistry.containsKey(queueName + ".success") 
                || queueRegistry.containsKey(queueName + ".failed")
                    || queueRegistry.containsKey(queueName + ".skipped")) {
            return;
        }
        
        queueRegistry.put(queueName + ".success", 
                    register(QUEUE_COUNTER, 
                            CounterNaming.tags(TAG_QUEUE_NAME, queueName, TAG_QUEUE_NOTIFICATION_STATE, "success")));

        queueRegistry.put(queueName + ".failed", 
                register(QUEUE_COUNTER, 
                        CounterNaming.tags(TAG_QUEUE_NAME, queueName, TAG_QUEUE_NOTIFICATION_STATE, "failed")));

        queueRegistry.put(queueName + ".skipped", 
                register(QUEUE_COUNTER, 
                        CounterNaming.tags(TAG_QUEUE_NAME, queueName, TAG_QUEUE_NOTIFICATION_STATE, "skipped")));

        // The key QUEUE_COUNTER holds the QUEUE_ADDED_COUNTER meter created in the constructor,
        // not a QUEUE_COUNTER meter.
        queueRegistry.get(QUEUE_COUNTER).increment();
    }

    @Override
    public void notificationSuccess(String queueName) {
        ensureQueueIsRegistered(queueName);
        queueRegistry.get(queueName + ".success").increment();
    }
    
    @Override
    public void notificationFailure(String queueName) {
        ensureQueueIsRegistered(queueName);
        queueRegistry.get(queueName + ".failed").increment();
    }
    
    @Override
    public void notificationSkipped(String queueName) {
        ensureQueueIsRegistered(queueName);
        queueRegistry.get(queueName + ".skipped").increment();        
    }
    
    @Override
    public void close() {
        // This includes the distinct-queue total, which clear then removes from the map along with
        // every per-queue entry.
        for (Counter counter : queueRegistry.values()) {
            counter.close();
        }
        queueRegistry.clear();
    }
    
    private void ensureQueueIsRegistered(String queueName) {
        // Only the success key is checked here. added checks all three keys again, so a known
        // queue never raises the total a second time.
        if (!queueRegistry.containsKey(queueName + ".success")) {
            added(queueName);
        }
    }
}
