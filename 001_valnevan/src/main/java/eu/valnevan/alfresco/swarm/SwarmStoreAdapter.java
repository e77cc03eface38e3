/*
 * Lets the older XML bean definitions build a Swarm-backed store through the newer adapter it
 * extends, by turning constructor arguments into that adapter's setters. The nine-, ten- and
 * eleven-argument constructors only fill in defaults and delegate: credentials become an empty
 * string where not given, and useLegacyProtocolId becomes false. A node list given as one string
 * is split on commas into a list first. Every path ends in the twelve-argument constructor, which
 * logs a warning and applies all values in one fixed order.
 */
package eu.valnevan.alfresco.swarm;

import java.util.Arrays;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter for integrating a Swarm content store with Alfresco.
 *
 * @deprecated please use eu.valnevan.alfred.objectstorage.swarm.SwarmStoreAdapter instead
 *
 * Example usage in applicationContext:
 *
 * <pre>
 *     {@code
 *   <bean id="fileContentStore" class="eu.valnevan.alfresco.swarm.SwarmStoreAdapter">
 *
 *          <constructor-arg value="BZZ"/>
 *          <constructor-arg value="http://10.0.0.1:80, http://10.0.0.2:80"/>
 *          <constructor-arg value="1000"/>
 *          <constructor-arg value="300"/>
 *          <constructor-arg value="30000"/>
 *          <constructor-arg value="1"/>
 *          <constructor-arg value="50"/>
 *          <constructor-arg value="1000"/>
 *          <constructor-arg value="BZZ"/>
 *          <constructor-arg value="alfresco_content"/>
 *    </bean>
 *    }
 * </pre>
 */
@Deprecated
public class SwarmStoreAdapter extends eu.valnevan.alfred.objectstorage.swarm.SwarmStoreAdapter {

    /**
     * Shared by every instance; it is used only for the warning logged on each construction.
     */
    private final static Logger LOG = LoggerFactory.getLogger(SwarmStoreAdapter.class);

    /**
     * String node-list form with the legacy flag: each comma-separated piece becomes one list
     * entry as is, credentials are an empty string, and the flag is passed through unchanged to
     * the twelve-argument constructor.
     */
    public SwarmStoreAdapter(String clusterName,
            String initSwarmNodeList,
            int maxTotalNbrOfConnections,
            int maxNbrOfConnectionsPerHost,
            int timeout,
            int maxNbrOfClusterAccessAttempts,
            String lifepoint,
            int daysToKeepBeforeDelete,
            String swarmDomain,
            String swarmBucket,
            boolean useLegacyProtocolId) {

        this(
                clusterName,
                Arrays.asList(initSwarmNodeList.split(",")),
                maxTotalNbrOfConnections,
                maxNbrOfConnectionsPerHost,
                timeout,
                maxNbrOfClusterAccessAttempts,
                lifepoint,
                daysToKeepBeforeDelete,
                swarmDomain,
                swarmBucket,
                "",
                useLegacyProtocolId
        );

    }

    /**
     * String node-list form without credentials or flag: after the comma split it reaches the
     * eleven-argument constructor with empty credentials, which then sets useLegacyProtocolId to
     * false.
     */
    public SwarmStoreAdapter(String clusterName,
            String initSwarmNodeList,
            int maxTotalNbrOfConnections,
            int maxNbrOfConnectionsPerHost,
            int timeout,
            int maxNbrOfClusterAccessAttempts,
            String lifepoint,
            int daysToKeepBeforeDelete,
            String swarmDomain,
            String swarmBucket) {

        this(
                clusterName,
                Arrays.asList(initSwarmNodeList.split(",")),
                maxTotalNbrOfConnections,
                maxNbrOfConnectionsPerHost,
                timeout,
                maxNbrOfClusterAccessAttempts,
                lifepoint,
                daysToKeepBeforeDelete,
                swarmDomain,
                swarmBucket,
                ""
        );
    }

    /**
     * Collection form without credentials: the node collection is handed on unchanged, with an
     * empty credentials string, to the eleven-argument constructor and from there to the
     * twelve-argument one with the flag false.
     */
    public SwarmStoreAdapter(String clusterName,
            Collection<String> initSwarmNodeList,
            int maxTotalNbrOfConnections,
            int maxNbrOfConnectionsPerHost,
            int timeout,
            int maxNbrOfClusterAccessAttempts,
            String lifepoint,
            int daysToKeepBeforeDelete,
            String swarmDomain,
            String swarmBucket) {

        this(
                clusterName,
                initSwarmNodeList,
                maxTotalNbrOfConnections,
                maxNbrOfConnectionsPerHost,
                timeout,
                maxNbrOfClusterAccessAttempts,
                lifepoint,
                daysToKeepBeforeDelete,
                swarmDomain,
                swarmBucket,
                ""
        );

    }

    /**
     * Every other constructor ends here, so each instance built this way logs the warning once,
     * whatever overload it came through.
     */
    public SwarmStoreAdapter(String clusterName,
            Collection<String> initSwarmNodeList,
            int maxTotalNbrOfConnections,
            int maxNbrOfConnectionsPerHost,
            int timeout,
            int maxNbrOfClusterAccessAttempts,
            String lifepoint,
            int daysToKeepBeforeDelete,
            String swarmDomain,
            String swarmBucket,
            String credentials,
            boolean useLegacyProtocolId) {

        LOG.warn(
                "Looks like you are still using the XML based Alfred Object Storage configuration. This will be deprecated in a later release and you should move to the property based configuration");

        // Each argument goes to the inherited setter of the same meaning; timeout becomes the
        // connection timeout and lifepoint the life point header.
        setClusterName(clusterName);
        setInitialSwarmNodes(initSwarmNodeList);
        setMaximumTotalConnections(maxTotalNbrOfConnections);
        setMaximumConnectionsPerHost(maxNbrOfConnectionsPerHost);
        setConnectionTimeout(timeout);
        setMaximumClusterAccessAttempts(maxNbrOfClusterAccessAttempts);
        setLifePointHeader(lifepoint);
        setDaysToKeepBeforeDelete(daysToKeepBeforeDelete);
        setSwarmDomain(swarmDomain);
        setSwarmBucket(swarmBucket);
        // Receives an empty string when the caller came through an overload that takes no
        // credentials.
        setCredentials(credentials);
        setUseLegacyProtocolId(useLegacyProtocolId);
    }

    /**
     * Collection form with credentials but no flag: passes everything through and fixes
     * useLegacyProtocolId to false.
     */
    public SwarmStoreAdapter(String clusterName,
            Collection<String> initSwarmNodeList,
            int maxTotalNbrOfConnections,
            int maxNbrOfConnectionsPerHost,
            int timeout,
            int maxNbrOfClusterAccessAttempts,
            String lifepoint,
            int daysToKeepBeforeDelete,
            String swarmDomain,
            String swarmBucket,
            String credentials) {

        this(
                clusterName,
                initSwarmNodeList,
                maxTotalNbrOfConnections,
                maxNbrOfConnectionsPerHost,
                timeout,
                maxNbrOfClusterAccessAttempts,
                lifepoint,
                daysToKeepBeforeDelete,
                swarmDomain,
                swarmBucket,
                credentials,
                false
        );
    }
}
