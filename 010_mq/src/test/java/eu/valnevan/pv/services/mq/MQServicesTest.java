/*
 * Runs MQConnectionServiceImpl and MQMessageServiceImpl against an in-process, non-persistent
 * ActiveMQ broker reached over the vm transport through a JNDI context. init starts the broker,
 * opens the service connection with a map from queue keys to JNDI names and opens a separate
 * consumer connection; close shuts these down in reverse order. Both services record into one
 * MQMetrics over a SimpleMeterRegistry, so countsUnderOneNamePerQueue can read back what the calls
 * counted. JUnit's default instance per test method gives each test a new broker, registry and
 * pair of services.
 */
package eu.valnevan.pv.services.mq;

import static org.junit.jupiter.api.Assertions.*;

import eu.valnevan.pv.services.mq.exceptions.MQMessagingException;
import eu.valnevan.pv.services.mq.telemetry.MQMeterFactory;
import eu.valnevan.pv.services.mq.telemetry.MQMetrics;
import eu.valnevan.pv.services.mq.telemetry.counters.*;
import eu.valnevan.pv.services.mq.telemetry.counters.util.CounterNaming;
import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import javax.jms.*;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import java.io.IOException;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs the services against an in-process broker, with the JNDI settings and calls of the README. */
class MQServicesTest {

    final BrokerService broker = new BrokerService();
    final SimpleMeterRegistry registry = new SimpleMeterRegistry();
    /**
     * Shared by both services, so connection, session, notification and queue counters all land in
     * the one registry.
     */
    final MQMetrics metrics = new MQMetrics(new MQMeterFactory(registry));
    final MQConnectionServiceImpl connections = new MQConnectionServiceImpl(metrics);
    final MQMessageServiceImpl messages = new MQMessageServiceImpl(metrics);
    Connection consumer;

    /**
     * ActiveMQ's JNDI factory maps each "queue.<jndi name>" entry to a physical queue, so
     * jms/orders resolves to ORDERS; each call builds a new context.
     */
    static Context jndi() throws NamingException {
        Properties p = new Properties();
        p.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        p.put(Context.PROVIDER_URL, "vm://localhost?broker.persistent=false&broker.useJmx=false");
        p.put("queue.jms/orders", "ORDERS");
        return new InitialContext(p);
    }

    @BeforeEach
    void init() throws Exception {
        broker.setBrokerName("localhost");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // the listener's new connection takes the client ID even if the dropped one is not yet removed
        broker.addConnector("vm://localhost").setAllowLinkStealing(true);
        broker.start();
        // Keys, not JNDI names, are what getQueue later takes; here "orders" points at jms/orders.
        connections.initConnection(jndi(), "QueueConnectionFactory", Map.of("orders", "jms/orders"));
        // A separate started connection from the same factory, so test receives do not go through
        // the service's connection.
        consumer = ((ConnectionFactory) jndi().lookup("QueueConnectionFactory")).createConnection();
        consumer.start();
    }

    @AfterEach
    void close() throws Exception {
        consumer.close();
        connections.getConnection().close();
        broker.stop();
    }

    @Test
    void connectsAndResolvesQueuesByKey() throws Exception {
        assertEquals("ORDERS", connections.getQueue("orders").getQueueName());
        // A JNDI name is not a key and gives null.
        assertNull(connections.getQueue("jms/orders"));
        Connection c = connections.getConnection();
        assertEquals("alfresco", c.getClientID());
        connections.closeConnection();
        // After closeConnection the old connection is closed, and JMS answers any further use with
        // IllegalStateException.
        assertThrows(javax.jms.IllegalStateException.class, () -> c.createSession(true, Session.SESSION_TRANSACTED));

        MQConnectionServiceImpl other = new MQConnectionServiceImpl(metrics);
        // An unknown JNDI name aborts initConnection with NamingException, and no connection is
        // kept.
        assertThrows(NamingException.class,
                () -> other.initConnection(jndi(), "QueueConnectionFactory", Map.of("x", "jms/unknown")));
        assertNull(other.getConnection());
    }

    @Test
    void sendsOnCommitOnly() throws Exception {
        Queue queue = connections.getQueue("orders");
        MessageConsumer received = consumer.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(queue);

        // The session is transacted: the sent message stays invisible during the 200 ms receive
        // and is delivered only after commitSession.
        messages.createSession("commit", connections.getConnection());
        messages.sendMessage("commit", "hello", Map.of("kind", "order"), queue);
        assertNull(received.receive(200));
        messages.commitSession("commit");
        TextMessage m = (TextMessage) received.receive(5000);
        assertEquals("hello", m.getText());
        assertEquals("order", m.getStringProperty("kind"));

        messages.createSession("rollback", connections.getConnection());
        messages.sendMessage("rollback", "dropped", Map.of(), queue);
        messages.rollBackSession("rollback");
        // After a rollback nothing arrives within 300 ms.
        assertNull(received.receive(300));
    }

    @Test
    void unknownOrForgottenSessionsFail() throws Exception {
        Queue queue = connections.getQueue("orders");
        Session s = messages.createSession("once", connections.getConnection());
        // Asking again for an open name gives back the same session.
        assertSame(s, messages.createSession("once", connections.getConnection()));
        messages.commitSession("once");
        // After commit the name is forgotten, so commit, rollback and send on it throw; a null
        // connection fails creation as well.
        assertThrows(MQMessagingException.class, () -> messages.commitSession("once"));
        assertThrows(MQMessagingException.class, () -> messages.rollBackSession("once"));
        assertThrows(MQMessagingException.class, () -> messages.sendMessage("once", "x", Map.of(), queue));
        assertThrows(MQMessagingException.class, () -> messages.createSession("none", null));
    }

    @Test
    void connectionDroppedByBrokerIsReopened() throws Exception {
        Connection old = connections.getConnection();
        // Failing every broker-side transport connection drops the service's connection; the loop
        // then waits up to 100 times 100 ms for the service to hold a different one.
        for (TransportConnection c : broker.getTransportConnectors().get(0).getConnections()) {
            c.serviceException(new IOException("dropped by the broker"));
        }
        for (int i = 0; i < 100 && connections.getConnection() == old; i++) {
            Thread.sleep(100);
        }
        assertNotSame(old, connections.getConnection());
        // The dropped connection is closed, while the new one accepts sessions and sends.
        assertThrows(javax.jms.IllegalStateException.class, () -> old.createSession(true, Session.SESSION_TRANSACTED));
        messages.createSession("after-failure", connections.getConnection());
        messages.sendMessage("after-failure", "again", Map.of(), connections.getQueue("orders"));
        messages.commitSession("after-failure");
    }

    @Test
    void countsUnderOneNamePerQueue() throws Exception {
        Queue queue = connections.getQueue("orders");
        messages.createSession("m1", connections.getConnection());
        messages.sendMessage("m1", "a", Map.of(), queue);
        messages.commitSession("m1");
        messages.createSession("m2", connections.getConnection());
        messages.rollBackSession("m2");
        assertThrows(MQMessagingException.class, () -> messages.sendMessage("m2", "b", Map.of(), queue));
        connections.closeConnection();

        String conn = IConnectionCounter.CONNECTION_COUNTER, sess = ISessionCounter.SESSION_COUNTER;
        assertEquals(1, count(conn, "clientId", "alfresco", "state", "started"));
        assertEquals(1, count(conn, "clientId", "alfresco", "state", "closed"));
        assertEquals(2, count(sess, "state", "created"));
        assertEquals(1, count(sess, "state", "committed"));
        assertEquals(1, count(sess, "state", "rollbacks"));
        assertEquals(2, count(sess, "state", "closed"));
        assertEquals(1, count(INotificationCounter.NOTIFICATION_COUNTER, "state", "success"));
        assertEquals(1, count(INotificationCounter.NOTIFICATION_COUNTER, "state", "failed"));
        assertEquals(1, count(IQueueCounter.QUEUE_ADDED_COUNTER, "queue", "_"));
        assertEquals(1, count(IQueueCounter.QUEUE_COUNTER, "queue", "ORDERS", "STATE", "success"));
        assertEquals(1, count(IQueueCounter.QUEUE_COUNTER, "queue", "ORDERS", "STATE", "failed"));
        // The per-queue meters share one tag key set and sum to the notifications.
        Collection<Counter> queues = registry.find(IQueueCounter.QUEUE_COUNTER).counters();
        assertEquals(1, queues.stream().map(c -> c.getId().getTags().stream().map(Tag::getKey).collect(Collectors.toSet())).distinct().count());
        // 2 is the success count plus the failed count.
        assertEquals(2, queues.stream().mapToDouble(Counter::count).sum());
    }

    double count(String name, String... tags) {
        // Micrometer's get(...).counter() throws when no meter matches, so a missing tag
        // combination fails the test instead of counting 0.
        return registry.get(name).tags(CounterNaming.tags(tags)).counter().count();
    }
}
