/*
 * Builds the four telemetry counters on one Micrometer registry. Each getter constructs a new
 * counter object on every call, with no caching. A caller that wants one counter of each kind, as
 * MQMetrics does, must call each getter once and keep the result.
 */
package eu.valnevan.pv.services.mq.telemetry;

import eu.valnevan.pv.services.mq.telemetry.counters.ConnectionCounter;
import eu.valnevan.pv.services.mq.telemetry.counters.IConnectionCounter;
import eu.valnevan.pv.services.mq.telemetry.counters.INotificationCounter;
import eu.valnevan.pv.services.mq.telemetry.counters.IQueueCounter;
import eu.valnevan.pv.services.mq.telemetry.counters.ISessionCounter;
import eu.valnevan.pv.services.mq.telemetry.counters.NotificationCounter;
import eu.valnevan.pv.services.mq.telemetry.counters.QueueCounter;
import eu.valnevan.pv.services.mq.telemetry.counters.SessionCounter;

import io.micrometer.core.instrument.MeterRegistry;

public class MQMeterFactory implements IMQMeterFactory {
    /**
     * Shared by every counter this factory builds, so all meters land in the same registry.
     */
    private final MeterRegistry registry;

    public MQMeterFactory(MeterRegistry registry) {
        this.registry = registry;
    }

    @Override
    public IConnectionCounter getConnectionMeter() {
        return new ConnectionCounter(this.registry);
    }

    @Override
    public IQueueCounter getQueueMeter() {
        return new QueueCounter(this.registry);
    }

    @Override
    public ISessionCounter getSessionMeter() {
        return new SessionCounter(this.registry);
    }

    @Override
    public INotificationCounter getNotificationMeter() {
        return new NotificationCounter(this.registry);
    }
}
