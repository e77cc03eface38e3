/*
 * Runs transacted JMS sessions keyed by caller-chosen IDs. A caller creates a session on a
 * connection, sends any number of text messages through it, then either commits or rolls back.
 * Either of those ends the session by closing it and removing its ID from the map. The session map
 * is static, so every instance of the class shares the same IDs. A null connection or an unknown
 * ID raises the unchecked MQMessagingException through logAndThrow. Sessions, commits, rollbacks
 * and send outcomes are counted in the metrics object.
 */
package eu.valnevan.pv.services.mq;

import eu.valnevan.pv.services.mq.exceptions.MQMessagingException;
import eu.valnevan.pv.services.mq.telemetry.IMQMetrics;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQMessageServiceImpl implements MQMessageService {

    private static final Logger logger = LoggerFactory.getLogger(MQMessageServiceImpl.class);
    /**
     * Shared by all instances. An entry lives from createSession until commit or rollback removes
     * it.
     */
    private static final HashMap<String, Session> workingSessions = new HashMap<>();
    private final IMQMetrics metrics;

    public MQMessageServiceImpl(IMQMetrics metrics) {
        this.metrics = metrics;
    }

    @Override
    public Session createSession(final String sessionId, final Connection connection) throws JMSException {

        logger.debug(">>>>> createSession");
        // A null connection throws MQMessagingException here, before the map is consulted.
        if (connection == null) {
            String message = "Can not create a session since the connection that was passed is null. Session ID:";
            logAndThrow(message, sessionId);
        }

        // A repeated ID returns the open session unchanged and counts nothing, so two callers
        // using one ID share one transaction.
        if (workingSessions.containsKey(sessionId)) {
            logger.debug("Session already exists! Returning existing session {}", sessionId);
            return workingSessions.get(sessionId);
        }

        try {

            logger.debug("Session does not exist yet! Creating session {}", sessionId);
            // Transacted: sent messages are held by the provider until commitSession commits them
            // or rollBackSession discards them.
            Session session = connection.createSession(true, Session.SESSION_TRANSACTED);
            logger.debug("Session {} created!", sessionId);

            workingSessions.put(sessionId, session);
            logger.debug("Session {} added to working sessions", sessionId);

            metrics.sessionCreated();
            return session;

        } catch (JMSException e) {
            logger.error(String.format("Could not create a session for session ID session %s", sessionId), e);
            throw e;
        } finally {
            logger.debug("<<<<< createSession");
        }
    }

    @Override
    public void rollBackSession(String sessionId) throws JMSException {

        logger.debug(">>>>> rollBackSession");

        try {

            // An unknown ID throws MQMessagingException, which the JMSException catch does not
            // take, so no close is attempted.
            if (!workingSessions.containsKey(sessionId)) {
                String message = "Attempting to rollback session that does not exist!";
                logAndThrow(message, sessionId);
            }

            Session session = getSessionOrThrow(sessionId);

            // roll back session
            session.rollback();
            logger.debug("Session {} rolled back!", sessionId);
            metrics.sessionRollback();

            session.close();
            logger.debug("Session {} closed.", sessionId);
            metrics.sessionClosed();

        } catch (JMSException e) {
            logger.error(String.format("Could not roll back session %s", sessionId), e);
            // The session is closed even though the rollback failed; any close error is attached
            // to e as a suppressed exception.
            closeFailedSession(sessionId, e);
            throw e;
        } finally {
            // Removed whether or not the rollback succeeded, so the same ID can later start a
            // fresh session.
            workingSessions.remove(sessionId);
            logger.debug("<<<<< rollBackSession");
        }
    }

    @Override
    public void commitSession(final String sessionId) throws JMSException {

        try {

            logger.debug(">>>>> commitSession");

            if (!workingSessions.containsKey(sessionId)) {
                String message = "Attempting to commit session that does not exist!";
                logAndThrow(message, sessionId);
            }

            Session session = getSessionOrThrow(sessionId);

            // commit the session
            session.commit();
            logger.debug("Session {} committed!", sessionId);
            metrics.sessionCommitted();

            session.close();
            logger.debug("Session {} closed.", sessionId);
            metrics.sessionClosed();

        } catch (JMSException e) {
            logger.error(String.format("Could not commit session %s", sessionId), e);
            // Same failure path as rollback: close the session, attach any close error, and
            // rethrow the commit error.
            closeFailedSession(sessionId, e);
            throw e;
        } finally {
            logger.debug("Removing session {}", sessionId);

            // As in rollback, the ID is always dropped, even after a failed commit.
            workingSessions.remove(sessionId);

            logger.debug("<<<<< commitSession");
        }
    }

    /**
     * Closes the session of a failed commit or rollback; a failure to close is added to that
     * failure.
     */
    private void closeFailedSession(String sessionId, JMSException failure) {
        try {
            // A JMSException in the callers can arise only after the ID was found in the map, so
            // this lookup returns the session being ended.
            workingSessions.get(sessionId).close();
            metrics.sessionClosed();
        } catch (JMSException closeException) {
            // The close failure is kept as a suppressed exception, so the caller sees the commit
            // or rollback failure as the main error.
            failure.addSuppressed(closeException);
        }
    }

    @Override
    public void sendMessage(final String sessionId, final String messageString, final Map<String, String> properties, final Queue destination) throws JMSException {

        logger.debug(">>>>> sendMessage");

        try {

            if (!workingSessions.containsKey(sessionId)) {
                String message = "Attempting to send message in a session that does not exist!";
                logAndThrow(message, sessionId);
            }

            Session session = getSessionOrThrow(sessionId);

            logger.debug("Creating message for session {}", sessionId);
            TextMessage textMessage = createMessage(session, messageString, properties);

            logger.debug("Creating producer for session {}", sessionId);
            // A new producer for each send, closed right after. The message joins the session's
            // open transaction and is not delivered until commit.
            MessageProducer producer = session.createProducer(destination);

            logger.debug("Sending message...");
            producer.send(textMessage);
            producer.close();
            logger.debug("Message sent!");
            // Success here means the message was handed to the transacted session; it is counted
            // under the queue's name.
            metrics.notificationSuccess(destination.getQueueName());

        } catch (JMSException | MQMessagingException e) {
            // Counted for both JMS errors and unknown session IDs, and both are rethrown
            // unchanged.
            metrics.notificationFailed(destination.getQueueName());
            logger.error("Could not send message, {}, {}", sessionId, messageString, e);
            throw e;
        } finally {
            logger.debug("<<<<< sendMessage");
        }
    }

    /**
     * Returns the static map itself, so whoever calls this sees and can change the live sessions.
     */
    protected HashMap<String, Session> getWorkingSessions() {
        return workingSessions;
    }

    private Session getSessionOrThrow(String sessionId) {

        logger.debug(">>>>> getSessionOrThrow {}", sessionId);
        Session session = workingSessions.get(sessionId);

        try {
            // Catches an ID mapped to a null value; absent IDs are already rejected by the
            // callers' containsKey checks.
            if (session == null) {
                String message = "Can not rollback a session since the session for that ID null. Session ID:";
                logAndThrow(message, sessionId);
            }
        } finally {
            logger.debug("<<<<< getSessionOrThrow {}", sessionId);
        }

        return session;
    }

    private TextMessage createMessage(Session session, String message, Map<String, String> properties) throws JMSException {

        logger.debug(">>>>> createMessage");
        logger.debug("Message: {}", message);

        TextMessage textMessage = session.createTextMessage(message);

        // properties is iterated directly, so callers pass an empty map when there are none. Each
        // pair becomes a string property, e.g. {type=update} sets property type to update.
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            logger.debug("Property Key: {} ; Property Value: {}", entry.getKey(), entry.getValue());
            textMessage.setStringProperty(entry.getKey(), entry.getValue());
        }

        logger.debug("<<<<< createMessage");

        return textMessage;
    }

    /**
     * Declared void yet always throws, so the statements after a call to it run only when its
     * guarding condition was false.
     */
    private void logAndThrow(String message, String sessionId) {
        logger.debug("{} {}", message, sessionId);
        throw new MQMessagingException(String.format("%s %s", message, sessionId));
    }

}
