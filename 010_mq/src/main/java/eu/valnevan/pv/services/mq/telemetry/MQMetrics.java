/*
 * Maps the service-level event calls onto four counter objects taken from a meter factory.
 * Connection, queue and notification events carry a name, which passes through nullSafe before it
 * reaches a counter. Session events carry no name. Each notification outcome updates two counters:
 * the overall notification count and the count for that queue name.
 */
package eu.valnevan.pv.services.mq.telemetry;

import eu.valnevan.pv.services.mq.telemetry.counters.IConnectionCounter;
import eu.valnevan.pv.services.mq.telemetry.counters.INotificationCounter;
import eu.valnevan.pv.services.mq.telemetry.counters.IQueueCounter;
import eu.valnevan.pv.services.mq.telemetry.counters.ISessionCounter;

import java.util.Objects;

public class MQMetrics implements IMQMetrics {

    private final IConnectionCounter connections;
    private final IQueueCounter queues;
    private final ISessionCounter sessions;
    private final INotificationCounter notifications;


    /**
     * Each meter is fetched once here and reused for the life of the object.
     */
    public MQMetrics(IMQMeterFactory factory) {
        this.connections = factory.getConnectionMeter();
        this.queues = factory.getQueueMeter();
        this.sessions = factory.getSessionMeter();
        this.notifications = factory.getNotificationMeter();
    }

    @Override
    public void connectionStarted(String clientId) {
        this.connections.started(this.nullSafe(clientId));
    }

    @Override
    public void connectionClosed(String clientId) {
        this.connections.closed(this.nullSafe(clientId));
    }

    @Override
    public void queueAdded(String name) {
        this.queues.added(this.nullSafe(name));
    }

    @Override
    public void sessionCreated() {
        this.sessions.created();
    }

    @Override
    public void sessionCommitted() {
        this.sessions.committed();
    }

    @Override
    public void sessionRollback() {
        this.sessions.rollback();
    }

    @Override
    public void sessionClosed() {
        this.sessions.closed();
    }

    @Override
    public void notificationSuccess(String queueName) {
        this.notifications.success();
        // The same outcome is also recorded per queue, e.g. a send to queue A raises both the
        // overall success count and A's success count.
        this.queues.notificationSuccess(this.nullSafe(queueName));
    }

    @Override
    public void notificationFailed(String queueName) {
        this.notifications.failure();
        this.queues.notificationFailure(this.nullSafe(queueName));
    }

    @Override
    public void notificationSkipped(String queueName) {
        this.notifications.skipped();
        this.queues.notificationSkipped(this.nullSafe(queueName));
    }

    private String nullSafe(String value) {
        // Objects.toString turns null into the text "null", so a missing client ID or queue name
        // is still recorded under that label instead of being passed on as null.
        return Objects.toString(value);
    }
}
