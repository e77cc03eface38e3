/*
 * Supplies the four counter objects for connections, queues, sessions and notifications, which
 * MQMetrics fetches once each in its constructor.
 */
package eu.valnevan.pv.services.mq.telemetry;

import eu.valnevan.pv.services.mq.telemetry.counters.IConnectionCounter;
import eu.valnevan.pv.services.mq.telemetry.counters.INotificationCounter;
import eu.valnevan.pv.services.mq.telemetry.counters.IQueueCounter;
import eu.valnevan.pv.services.mq.telemetry.counters.ISessionCounter;

public interface IMQMeterFactory {
    public IConnectionCounter getConnectionMeter();

    public IQueueCounter getQueueMeter();

    public ISessionCounter getSessionMeter();

    public INotificationCounter getNotificationMeter();
}
