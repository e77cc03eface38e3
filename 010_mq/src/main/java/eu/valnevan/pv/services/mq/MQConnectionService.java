/*
 * Contract for one JMS queue connection: initConnection resolves a connection factory and named
 * queues through JNDI and starts the connection, after which getQueue and getConnection serve
 * them.
 */
package eu.valnevan.pv.services.mq;

import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.naming.Context;
import javax.naming.NamingException;

public interface MQConnectionService {

    public void initConnection(final Context jndiContext, final String contextFactoryName, final Map<String, String> jndiQueues)
            throws NamingException, JMSException;

    public void closeConnection() throws JMSException;

    public Queue getQueue(String key);

    public Connection getConnection();

}
