/*
 * Publishes a gauge of the cluster's node count and one failure counter per node name, tagged with
 * the node. Counters are created for the nodes known at bind time and for nodes announced by NEW
 * events. FAILED events increment the node's counter, creating it if missing, and REMOVED events
 * drop it from the local map. The map is keyed by node name and shared between bindTo and the
 * event listener.
 */
package eu.valnevan.alfred.objectstorage.swarm.telemetry.micrometer;

import eu.valnevan.alfred.objectstorage.swarm.model.SwarmCluster;
import eu.valnevan.alfred.objectstorage.swarm.model.SwarmNode;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * A MeterBinder to monitor the number of swarm nodes, and to record node failures
 */
public class SwarmClusterMeterBinder implements MeterBinder {

    static final String TAG_KEY_NODE = "node";

    private final Iterable<Tag> commonTags;
    private final SwarmCluster swarmCluster;

    /**
     * Holds local references to registered counters, keyed by node name.
     */
    private final Map<String, Counter> failureCounters;

    public SwarmClusterMeterBinder(SwarmCluster swarmCluster, Iterable<Tag> commonTags) {
        this.commonTags = commonTags;
        this.swarmCluster = swarmCluster;
        this.failureCounters = new ConcurrentHashMap<>();
    }

    @Override
    public void bindTo(@Nonnull MeterRegistry registry) {
        // The node count is read from the cluster on every scrape.
        Gauge.builder("object-storage.nodes.count", swarmCluster, SwarmCluster::size)
                .tags(commonTags)
                .register(registry);

        //Create the failure counters for all known nodes and follow node events
        swarmCluster.getNodes().forEach(node -> monitorNode(registry, node));
        // The listener captures the registry so counters for later nodes register in the same one.
        swarmCluster.registerNodeEventListener((swarmNode, event) -> {
            handleNodeEvent(swarmNode, event, registry);
        });
    }

    /**
     * Each event type is checked separately; any other event value does nothing.
     */
    private void handleNodeEvent(SwarmNode swarmNode, SwarmNode.NodeEvent event, MeterRegistry registry) {
        if (SwarmNode.NodeEvent.NEW.equals(event)) {
            monitorNode(registry, swarmNode);
        }
        if (SwarmNode.NodeEvent.REMOVED.equals(event)) {
            // This forgets only the local reference; the counter stays registered, and a later
            // create with the same name and tags gets that same counter back from Micrometer.
            failureCounters.remove(swarmNode.getNodeName());
        }
        if (SwarmNode.NodeEvent.FAILED.equals(event)) {
            getOrCreateFailureCounter(registry, swarmNode).increment();
        }
    }

    private void monitorNode(MeterRegistry registry, SwarmNode swarmNode) {
        getOrCreateFailureCounter(registry, swarmNode);
    }

    private Counter getOrCreateFailureCounter(MeterRegistry registry, SwarmNode swarmNode) {
        // The check and put are not one step, so two callers may both build a counter. Micrometer
        // returns one meter for an identical name and tags, so either stored value counts into the
        // same counter.
        if (!failureCounters.containsKey(swarmNode.getNodeName())) {
            failureCounters.put(swarmNode.getNodeName(), createFailureCounter(registry, swarmNode));
        }

        return failureCounters.get(swarmNode.getNodeName());
    }

    private Counter createFailureCounter(MeterRegistry registry, SwarmNode swarmNode) {
        Iterable<Tag> tagsForNode = Tags
                .concat(commonTags, TAG_KEY_NODE, swarmNode.getNodeName());

        // Named object-storage.nodes.failures, with the common tags plus node=<node name>.
        return Counter.builder("object-storage.nodes.failures")
                .tags(tagsForNode)
                .register(registry);
    }
}
