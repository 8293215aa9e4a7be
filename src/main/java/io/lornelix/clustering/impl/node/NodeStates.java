/*
 * Provides one shared instance of each node state through static accessors. Callers such as
 * NodeStateHelper take these accessors as Supplier method references, so the next state is fetched
 * only when the transition happens. Because every node shares the same instances, the shown state
 * classes keep no per-node fields; per-node data lives in the NodeContext and its configuration.
 */
package io.lornelix.clustering.impl.node;

import io.lornelix.clustering.api.node.NodeState;

/**
 * Shared node state instances
 */
public enum NodeStates {
    /**
     * With no constants, the enum has no instances and serves only as a holder for the static
     * fields and accessors.
     */
    ;

    /**
     * These instances are created once, when NodeStates is first initialized, and are reused for
     * every transition.
     */
    private static final NodeState BOOTSTRAP = new BootstrapNodeState();
    private static final NodeState CONNECT_TO_NODES = new ConnectToNodesNodeState();
    private static final NodeState ERROR = new ErrorNodeState();
    private static final NodeState INITIALIZE = new InitializeNodeState();
    private static final NodeState LOAD = new LoadNodeState();
    private static final NodeState MIGRATE = new MigrateNodeState();
    private static final NodeState READY_TO_MIGRATE = new ReadyToMigrateNodeState();
    private static final NodeState READY_TO_SERVE = new ReadyToServeNodeState();
    private static final NodeState SERVE = new ServeNodeState();
    private static final NodeState WAIT_FOR_CONFIGURATION = new WaitForConfigurationNodeState();
    private static final NodeState WAIT_FOR_INIT = new WaitForInitNodeState();

    public static NodeState bootstrap() {
        return BOOTSTRAP;
    }

    public static NodeState connectToNodes() {
        return CONNECT_TO_NODES;
    }

    public static NodeState error() {
        return ERROR;
    }

    public static NodeState initialize() {
        return INITIALIZE;
    }

    public static NodeState load() {
        return LOAD;
    }

    public static NodeState migrate() {
        return MIGRATE;
    }

    public static NodeState readyToMigrate() {
        return READY_TO_MIGRATE;
    }

    public static NodeState readyToServe() {
        return READY_TO_SERVE;
    }

    public static NodeState serve() {
        return SERVE;
    }

    public static NodeState waitForConfiguration() {
        return WAIT_FOR_CONFIGURATION;
    }

    public static NodeState waitForInit() {
        return WAIT_FOR_INIT;
    }
}
