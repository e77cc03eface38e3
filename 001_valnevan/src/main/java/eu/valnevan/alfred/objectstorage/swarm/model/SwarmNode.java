/*
 * Holds one Swarm node's name, the time it was last handed out and the time it last failed, and
 * orders nodes so the best candidate comes first. Equality and the hash code use only the name,
 * and equals also matches a String equal to that name.
 */
package eu.valnevan.alfred.objectstorage.swarm.model;

public class SwarmNode implements Comparable<SwarmNode> {

    public enum NodeEvent {NEW,FAILED,REMOVED}

    private final String nodeName;
    private final long demotionTime;

    private Long lastAccessed;
    private Long lastFailed;

    /**
     *
     * @param nodeName
     * @param demotionTime          demotion time in ms
     */
    public SwarmNode(String nodeName, long demotionTime) {
        this.nodeName = nodeName;
        this.demotionTime = demotionTime;
    }

    public String getNodeName() {
        return nodeName;
    }

    public Long getLastAccessed() {
        return lastAccessed;
    }

    public void resetLastAccessed() {
        this.lastAccessed = System.currentTimeMillis();
    }

    public Long getLastFailed() {
        return lastFailed;
    }

    public void resetLastFailed() {
        this.lastFailed = System.currentTimeMillis();
    }

    /**
     * Clearing the failure time makes the node sort as if it had never failed.
     */
    public void resetFailedMark() {
        this.lastFailed = null;
    }

    @Override
    public int hashCode() {
        return nodeName.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SwarmNode) {
            return ((SwarmNode) obj).getNodeName().equals(getNodeName());
        } else if (obj instanceof String) {
            return obj.equals(getNodeName());
        }
        return false;
    }



    @Override
    public int compareTo(SwarmNode node) {

        if (node == null) {
            throw new IllegalArgumentException();
        }

        // Stays true when both nodes failed recently. The final tie-break then compares failure
        // times.
        boolean bothHaveFailed = true;
        // A failure counts only within demotionTime milliseconds of now, using this node's setting
        // for both nodes. With 30000 ms, a failure 10 s ago is recent and one 40 s ago is ignored.
        final long forgetFailureTime = System.currentTimeMillis() - demotionTime;
        boolean failedRecently = getLastFailed() != null && getLastFailed() >= forgetFailureTime;
        boolean otherFailedRecently = node.getLastFailed() != null && node.getLastFailed() >= forgetFailureTime;
        if (failedRecently || otherFailedRecently) {
            //At least one of the nodes has failed recently
            //a node without a recent failure sorts first
            if (!failedRecently) {
                return -1;
            }
            if (!otherFailedRecently) {
                return 1;
            }

        } else {
            //neither node has failed recently
            bothHaveFailed = false;
        }

        // Nodes are next ordered by last access, oldest first, and a node never accessed comes
        // before all of them.
        if ((getLastAccessed() != null || node.getLastAccessed() != null)) {

            //a node that was never accessed sorts first
            if (getLastAccessed() == null) {
                return -1;
            }
            if (node.getLastAccessed() == null) {
                return 1;
            }

            int compareValue = getLastAccessed().compareTo(node.getLastAccessed());
            if (compareValue != 0) {
                return compareValue;
            }
        }

        // Reached only when both nodes failed recently and their access times tie, and the earlier
        // failure then sorts first.
        if (bothHaveFailed) {
            return getLastFailed().compareTo(node.getLastFailed());
        }

        return 0;
    }
}
