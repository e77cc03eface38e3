/*
 * Holds one JMS queue connection and the queues it serves, both resolved through a JNDI context.
 * initConnection looks up the connection factory, then fills the key-to-queue map, then creates
 * and starts the connection. The stored context and factory are kept so the connection can later
 * be rebuilt. The instance registers itself as the connection's exception listener, so a
 * connection failure closes the old connection and opens a new one from the same factory. Each
 * start, successful close and loaded queue is reported to the metrics object.
 */
package eu.valnevan.pv.services.mq;

import eu.valnevan.pv.services.mq.telemetry.IMQMetrics;
import eu.valnevan.pv.services.mq.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.naming.Context;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQConnectionServiceImpl implements MQConnectionService, ExceptionListener {

    private static final Logger logger = LoggerFactory.getLogger(MQConnectionServiceImpl.class);

    private final IMQMetrics metrics;
    private Context jndiContext;
    private QueueConnectionFactory connectionFactory;
    private QueueConnection connection;
    /**
     * Null until initConnection reaches loadQueues; keys are the caller's destination keys and
     * values are the queues looked up for them.
     */
    private Map<String, Queue> messageQueues;

    public MQConnectionServiceImpl(final IMQMetrics metrics) {
        this.metrics = metrics;
    }

    @Override
    public void initConnection(final Context jndiContext, final String contextFactoryName, final Map<String, String> jndiQueues)
            throws NamingException, JMSException {

        logger.debug(">>>>>> initConnection");

        try {

            // Stored first because the lookups below read this field rather than the parameter.
            this.jndiContext = jndiContext;

            logger.debug("Initializing Connection Factory...");
            this.initConnectionFactory(contextFactoryName);
            logger.debug("Connection Factory initialized, loading queues...");
            // Queues load before the connection starts, so a failed lookup throws before any
            // connection is created.
            this.loadQueues(jndiQueues);
            logger.debug("Queues loaded, starting connection...");
            this.startConnection();
            logger.debug("Connection started!");

        } catch (NamingException e) {
            // Only naming failures get this log line; a JMSException from startConnection or from
            // reading a queue name passes straight out.
            logger.error("Could not initialize connection");
            throw e;
        } finally {
            logger.debug("<<<<<< initConnection");
        }

    }

    @Override
    public void closeConnection() throws JMSException {

        logger.debug(">>>>>> closeConnection");

        try {

            // a closed connection no longer gives its client ID, so read it first
            String clientId = connection.getClientID();

            logger.debug("Closing connection {}", clientId);

            connection.close();

            logger.debug("Connection {} closed", clientId);

            // Counted only after close returns; a failing close is rethrown before this line.
            metrics.connectionClosed(clientId);

        } catch (JMSException e) {
            logger.error("Failed to close the JMS MQ connection", e);
            throw e;
        }
        finally {
            logger.debug("<<<<<< closeConnection");
        }

    }

    @Override
    public Connection getConnection() {
        // Null until startConnection has run.
        return connection;
    }

    @Override
    public Queue getQueue(String key) {
        // Returns null for a key that was absent from the map given to initConnection;
        // initConnection must run first, since the map is created there.
        return this.messageQueues.get(key);
    }

    /**
     * Called when the connection fails. The old connection is closed and a new one is started from
     * the same factory. Errors in either step are only logged, because the listener method cannot
     * throw checked exceptions.
     */
    @Override
    public void onException(JMSException e) {

        logger.debug(">>>>>> onException");
        logger.error("Error on MQ connection, trying to restart the connection", e);

        try {
            logger.debug("Closing the failed connection...");
            connection.close();
        } catch (JMSException closeException) {
            logger.error("Could not close the failed connection", closeException);
        }

        try {
            logger.debug("Starting connection...");
            startConnection();
            logger.debug("Connection started!");
        } catch (JMSException jmsException) {
            logger.error("Attempt to restart the connection failed", jmsException);
        } finally {
            logger.debug("<<<<<< onException");
        }
    }

    private void initConnectionFactory(final String contextFactoryName) throws NamingException {
        logger.debug(">>>>>> initConnectionFactory {}", contextFactoryName);
        this.connectionFactory = (QueueConnectionFactory) jndiContext.
                lookup(contextFactoryName);
        logger.debug("<<<<<< initConnectionFactory {}", contextFactoryName);
    }

    private void startConnection() throws JMSException {

        logger.debug(">>>>>> startConnection");

        // Without a factory this returns quietly and leaves the connection field as it was, so
        // callers see no exception.
        if (this.connectionFactory == null) {
            logger.error("Tried to init a connection without an initialized connection factory");
            return;
        }

        try {

            this.connection = this.connectionFactory.createQueueConnection();
            // JMS requires the client ID to be set right after creation, before any other call on
            // the connection, so this line precedes the metadata log and the listener
            // registration.
            this.connection.setClientID("alfresco");

            logger.debug("Created connection {} with {}", connection.getClientID(), StringUtils.toString(connection.getMetaData()));

            // Registered before start so that failures after start reach onException, which calls
            // back into this method.
            this.connection.setExceptionListener(this);
            connection.start();

            logger.debug("Started connection {}", connection.getClientID());
            metrics.connectionStarted(connection.getClientID());

        } catch (JMSException e) {
            logger.error("Error encountered starting the connection from the connectionFactory", e);
            throw e;
        } finally {
            logger.debug("<<<<<< startConnection");
        }
    }

    private void loadQueues(final Map<String, String> jndiQueues) throws NamingException, JMSException {

        logger.debug(">>>>>> loadQueues");

        // A new map on each call, so a second initConnection drops the queues from the first.
        messageQueues = new HashMap<>();

        if (jndiQueues == null) {
            logger.debug("jndiQueues is null");
            return;
        }

        // Remembers the entry being processed so the catch block can name the failing lookup.
        Map.Entry<String, String> lastEntry = null;
        try {
            for (Map.Entry<String, String> entry : jndiQueues.entrySet()) {
                lastEntry = entry;
                logger.debug("Destination = {} : Queue = {}", entry.getKey(), entry.getValue());
                // For example, the entry orders -> jms/OrdersQ maps key orders to the object bound
                // at jms/OrdersQ, cast to Queue.
                messageQueues.put(entry.getKey(),
                        (Queue) jndiContext.lookup(entry.getValue()));
                logger.debug("Added queue {}", entry.getValue());

                // counted under the physical name, as sendMessage counts its outcomes
                metrics.queueAdded(messageQueues.get(entry.getKey()).getQueueName());
            }
        } catch (NamingException e) {
            logger.error("Failed to load queue {} from the JNDI context for destination {}", lastEntry.getValue(), lastEntry.getKey());
            throw e;
        }
        finally {
            logger.debug("<<<<<< loadQueues");
        }
    }

}
