/*
 * Builds display labels for per-node output, so nodeTitle(2) gives Node 2 and totalForAllNodes(3)
 * gives Total for 3 nodes.
 */
package io.lornelix.server.operation;

public final class ShowHelper {

    private ShowHelper() {
    }

    public static String nodeTitle(int nodeId) {
        return "Node " + nodeId;
    }

    public static String totalForOneNode(int nodeId) {
        return "Total for Node " + nodeId;
    }

    public static String totalForAllNodes(int nodeCount) {
        return "Total for " + nodeCount + " nodes";
    }
}
