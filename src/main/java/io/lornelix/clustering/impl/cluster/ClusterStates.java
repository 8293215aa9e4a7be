/*
 * Holds one shared instance of each cluster state and hands it out through static accessors.
 * States move the manager by passing these single instances to it rather than creating new
 * objects. The shown states keep no fields of their own, so sharing an instance is harmless, and
 * every mutable value lives in the cluster context instead.
 */
package io.lornelix.clustering.impl.cluster;

import io.lornelix.clustering.api.cluster.ClusterState;

public enum ClusterStates {
    /**
     * The empty constant list makes the enum a holder that cannot be instantiated, used only for
     * the static fields and accessors below.
     */
    ;

    /**
     * Created when the class loads; each accessor returns the same instance on every call, so
     * states can be compared by identity.
     */
    private static final ClusterState IDLE = new IdleClusterState();
    private static final ClusterState INITIALIZE_CLUSTER = new InitializeClusterClusterState();
    private static final ClusterState MIGRATE = new MigrateClusterState();
    private static final ClusterState SERVE_AND_WAIT_INIT = new ServeAndWaitInitClusterState();
    private static final ClusterState SUSPEND_AND_WAIT_INIT = new SuspendAndWaitInitClusterState();
    private static final ClusterState RUNNING = new RunningClusterState();
    private static final ClusterState START = new StartClusterState();
    private static final ClusterState WAIT_NODES_READY_TO_MIGRATE = new WaitNodesReadyToMigrateClusterState();
    private static final ClusterState WAIT_NODES_READY_TO_SERVE = new WaitNodesReadyToServeClusterState();
    private static final ClusterState WAIT_NODES_ATTACHMENT = new WaitNodesAttachmentClusterState();

    public static ClusterState idle() {
        return IDLE;
    }

    public static ClusterState initializeCluster() {
        return INITIALIZE_CLUSTER;
    }

    public static ClusterState migrate() {
        return MIGRATE;
    }

    public static ClusterState serveAndWaitInit() {
        return SERVE_AND_WAIT_INIT;
    }

    public static ClusterState suspendAndWaitInit() {
        return SUSPEND_AND_WAIT_INIT;
    }

    public static ClusterState running() {
        return RUNNING;
    }

    public static ClusterState start() {
        return START;
    }

    public static ClusterState waitNodesReadyToMigrate() {
        return WAIT_NODES_READY_TO_MIGRATE;
    }

    public static ClusterState waitNodesReadyToServe() {
        return WAIT_NODES_READY_TO_SERVE;
    }

    public static ClusterState waitNodesAttachment() {
        return WAIT_NODES_ATTACHMENT;
    }
}
