/*
 * Tracks the known Swarm nodes of one cluster and picks which node a request should go to next.
 * Nodes live both in a name map and in a priority queue ordered by SwarmNode.compareTo, and both
 * are changed only while the queue's lock is held. Each pick moves the chosen node behind the
 * others, which spreads requests across healthy nodes. A node reported as failing sorts behind
 * every node without a recent failure, and listeners are told when nodes are added, fail or are
 * removed.
 */
package eu.valnevan.alfred.objectstorage.swarm.model;

import eu.valnevan.alfred.objectstorage.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class SwarmCluster {

    private static final Logger LOG = LoggerFactory.getLogger(SwarmCluster.class);

    private final String clusterName;
    private final long failedNodeDemotionTime;

    /**
     * PriorityQueue reorders elements only when they are added or removed, so every change to a
     * node's timestamps is made between a remove and an offer.
     */
    private final PriorityQueue<SwarmNode> nodes = new PriorityQueue<SwarmNode>();

    private Map<String, SwarmNode> nodesAsMap = new HashMap<>();

    private List<BiConsumer<SwarmNode, SwarmNode.NodeEvent>> nodeEventListeners = new CopyOnWriteArrayList<>();

    public SwarmCluster(String clusterName, Collection<String> initSwarmNodeList, long failedNodeDemotionTime) {
        this.clusterName = StringUtil.trimToNull(clusterName);
        this.failedNodeDemotionTime =  failedNodeDemotionTime;
        // Node names are trimmed, blank ones are skipped, and register ignores repeated names. No
        // listener can be registered yet, so the NEW events for these nodes reach no one.
        if (initSwarmNodeList != null) {
            for (String swarmNode : initSwarmNodeList) {
                swarmNode = StringUtil.trimToNull(swarmNode);
                if (swarmNode != null) {
                    register(swarmNode);
                }
            }
        }
    }

    public boolean isEmpty() {
        synchronized (nodes) {
            return nodes.isEmpty();
        }
    }

    public int size() {
        synchronized (nodes) {
            return nodesAsMap.size();
        }
    }

    public Collection<SwarmNode> getNodes() {
        synchronized (nodes) {
            return Collections.unmodifiableCollection(new ArrayList<>(nodesAsMap.values()));
        }
    }

    public boolean register(String nodeName) {
        LOG.debug("register node: {}",nodeName);
        // Only this emptiness check trims the name, and the name is stored as given, so " a" and
        // "a" would be two distinct nodes.
        if (nodeName == null || nodeName.trim().isEmpty()) {
            return false;
        }

        synchronized (nodes) {
            if (!nodesAsMap.containsKey(nodeName)) {
                final SwarmNode newNode = new SwarmNode(nodeName, getFailedNodeDemotionTime());
                nodes.add(newNode);
                nodesAsMap.put(nodeName, newNode);
                onNodeEvent(newNode, SwarmNode.NodeEvent.NEW);
                return true;
            }

            final SwarmNode registeredNode = nodesAsMap.get(nodeName);
            // Registering a known failed node clears its failure mark and returns true without
            // firing an event, while a known healthy node returns false.
            if(registeredNode.getLastFailed() != null) {
                //Node was marked as failed, remove it from the priority queue and re-add it
                nodes.remove(registeredNode);
                registeredNode.resetFailedMark();
                nodes.offer(registeredNode);
                return true;
            }

            return false;
        }
    }

    public boolean unregister(String nodeName) {

        synchronized (nodes) {
            if (!nodesAsMap.containsKey(nodeName)) {
                return false;
            }

            final SwarmNode unregisteredNode = nodesAsMap.remove(nodeName);
            nodes.remove(unregisteredNode);

            // Listeners run while the lock on nodes is held, as in register and markNodeAsFailed,
            // so other threads' calls on this cluster wait until they finish.
            onNodeEvent(unregisteredNode, SwarmNode.NodeEvent.REMOVED);

            return true;
        }

    }

    public String getBestNode() {

        SwarmNode node;
        synchronized (nodes) {
            // The cluster must not be empty, because poll then returns null and the next line
            // throws NullPointerException. Stamping the polled node with the current time places
            // it behind nodes accessed earlier or never. For example, with A and B both never
            // accessed, one call returns one of them and the next call returns the other.
            node = nodes.poll();
            node.resetLastAccessed();
            nodes.offer(node);
        }
		if (LOG.isDebugEnabled()) {
			LOG.debug("Offered node: {}", node.getNodeName());
		}
        return node.getNodeName();
    }

    public String getNextBestNode(String unavailableNode) {

        // The failed node sorts behind every node without a recent failure, so it comes back only
        // if all nodes failed within the demotion time.
        markNodeAsFailed(unavailableNode);
        return getBestNode();
    }

    private void markNodeAsFailed(String failingNodeName) {
        synchronized (nodes) {
            final SwarmNode nodeToMarkAsFailed = nodesAsMap.get(failingNodeName);
            if (nodeToMarkAsFailed == null) {
                // Only names known to the cluster may be reported as failing, and an unknown name
                // throws IllegalStateException.
                throw new IllegalStateException("Unknown node marked as failing: '" + failingNodeName + "'");
            }

            //Remove node from Priority queue
            final boolean removed = nodes.remove(nodeToMarkAsFailed);
            if (removed == false) {
                throw new IllegalStateException("Failed to remove node from priority queue: '"
                        + nodeToMarkAsFailed + "'");
            }

            //Update node metadata
            nodeToMarkAsFailed.resetLastAccessed();
            nodeToMarkAsFailed.resetLastFailed();

            //Re-add node to the priority queue
            nodes.offer(nodeToMarkAsFailed);

            onNodeEvent(nodeToMarkAsFailed, SwarmNode.NodeEvent.FAILED);
        }
    }

    @Override
    public String toString() {
        synchronized (nodes) {
            List<String> list = new ArrayList<>();
            // The queue's iterator follows its internal heap layout, so this string is not in
            // priority order.
            for (SwarmNode node : nodes) {
                list.add(node.getNodeName());
            }
            return StringUtils.arrayToCommaDelimitedString(list.toArray());
        }
    }

    public Set<String> getNodeNames() {
        synchronized (nodes) {
            return new LinkedHashSet<>(nodesAsMap.keySet());
        }
    }

    public String getName() {
        return clusterName;
    }

    public long getFailedNodeDemotionTime() {
        return failedNodeDemotionTime;
    }

    public void registerNodeEventListener(BiConsumer<SwarmNode, SwarmNode.NodeEvent> listener) {
        nodeEventListeners.add(listener);
    }

    private void onNodeEvent(SwarmNode swarmNode, SwarmNode.NodeEvent event) {
        nodeEventListeners.forEach(eventListener -> {
            try {
                eventListener.accept(swarmNode, event);
            } catch (Throwable t) {
                LOG.warn("{} failed to process node event. Swarm Node: '{}', event: '{}'",
                        eventListener.getClass().getCanonicalName(), swarmNode.getNodeName(), event, t);
            }
        });
    }

}
