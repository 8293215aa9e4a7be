package io.lornelix.clustering.api.node;

/**
 * List of possible names for a Node state.
 */
public enum NodeStateName {
    /**
     * NodeStatus reports these names, while NodeStatusUpdate holds the node state as a plain
     * string.
     */
    BOOTSTRAP,
    WAIT_FOR_INIT,
    INITIALIZE,
    CONNECT_TO_NODES,
    LOAD,
    READY_TO_MIGRATE,
    MIGRATE,
    READY_TO_SERVE,
    SERVE,
    ERROR,
    WAIT_FOR_CONFIGURATION;
}
