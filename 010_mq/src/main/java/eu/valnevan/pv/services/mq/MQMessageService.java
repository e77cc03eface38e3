package eu.valnevan.pv.services.mq;

import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Session;

/**
 * Sessions are tracked by a caller-chosen ID. Call createSession, then sendMessage any number of
 * times, then exactly one of commitSession or rollBackSession. Either of those closes the session
 * and forgets the ID, so that ID can then be created again.
 */
public interface MQMessageService {

    /**
     * Creates and stores a new session for Message Queue operations.
     *
     * @param sessionId  - ID used to identify and track the working sessions
     * @param connection - MQ connection the session is created on
     * @return The MQ <code>Session</code>
     * @throws JMSException
     */
    public Session createSession(final String sessionId, final Connection connection) throws JMSException;

    /**
     * Rollbacks the working session.
     *
     * @param sessionId - ID used to identify and track the working sessions
     * @throws JMSException
     */
    public void rollBackSession(String sessionId) throws JMSException;

    /**
     * Commits the working session.
     *
     * @param sessionId - ID used to identify and track the working sessions
     * @throws JMSException
     */
    public void commitSession(String sessionId) throws JMSException;

    /**
     * Send a new message into the Message Queue
     *
     * @param sessionId  - ID used to identify and track the working sessions
     * @param message    - The message to be sent to the Message Queue
     * @param properties - Key-value pairs set as string properties on the message
     * @param queue      - The Message Queue object
     * @throws JMSException
     */
    public void sendMessage(final String sessionId, final String message, final Map<String, String> properties, final Queue queue) throws JMSException;
}
