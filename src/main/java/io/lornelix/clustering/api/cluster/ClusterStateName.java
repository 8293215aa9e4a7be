package io.lornelix.clustering.api.cluster;

/**
 * List of possible names for a Cluster state.
 *
 * Below, "Primary" means the elected node. "Secondaries" means any other node of the cluster.
 */
public enum ClusterStateName {
    /** Only in case of new election or re-start.  Wait for all nodes to join the cluster. */
    WAIT_NODES_ATTACHMENT,
    /** Nominal steady state:
     *  - read-operations normally served by Secondaries
     *  - write-operations served only by Primary, with synchronous or asynchronous mirroring to Secondaries
     */
    IDLE,
    /** Only in case of new election or re-start.  Send the updated cluster initialization id to all the nodes. */
    INITIALIZE_CLUSTER,
    /** Allow cluster rebalancing. */
    MIGRATE,
    /** Only in case of re-start.  Allow network but not data traffic.  */
    SERVE_AND_WAIT_INIT,
    /** Only in case of new election.  Stop with prejudice any network traffic or data traffic. */
    SUSPEND_AND_WAIT_INIT,
    /**
     * START and RUNNING carry no description here. Ordinals follow declaration order, so adding a
     * name at the end keeps existing ordinals stable, while inserting one shifts every later
     * value.
     */
    START,
    /** Migration phase.  Wait for all nodes to be ready for rebalancing. */
    WAIT_NODES_READY_TO_MIGRATE,
    /** Only in case of new election or re-start.  Wait for all nodes to start network traffic. */
    WAIT_NODES_READY_TO_SERVE,
    RUNNING
}
