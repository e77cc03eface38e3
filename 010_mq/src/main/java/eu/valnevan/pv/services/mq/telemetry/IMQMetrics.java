/*
 * Event hooks that the connection and message services call as connections, queues, sessions and
 * sends change state; string arguments carry a client ID or queue name.
 */
package eu.valnevan.pv.services.mq.telemetry;

public interface IMQMetrics {
    void connectionStarted(String clientId);

    void connectionClosed(String clientId);

    void queueAdded(String name);

    void sessionCreated();

    void sessionCommitted();

    void sessionRollback();

    void sessionClosed();

    void notificationSuccess(String queueName);

    void notificationFailed(String queueName);

    void notificationSkipped(String queueName);
}
