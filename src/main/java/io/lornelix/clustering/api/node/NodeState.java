package io.lornelix.clustering.api.node;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represent the state of the {@link NodeManager}.
 */
public interface NodeState {
    /**
     * Interface fields are implicitly public static final, so every NodeState implementation
     * shares this single logger.
     */
    Logger LOGGER = LogManager.getLogger(NodeState.class);

    /**
     * Get the node state name.
     *
     * @return the node state name.
     */
    NodeStateName nodeState();

    /**
     * Called when entering this state.
     *
     * @param manager the {@link NodeManager} to control starting the next state.
     * @param context the current context.
     */
    void onEnter(NodeManager manager, NodeContext context);

    /**
     * Called when exiting this state.
     *
     * @param manager the {@link NodeManager} to control starting the next state.
     * @param context the current context.
     */
    void onExit(NodeManager manager, NodeContext context);

    /**
     * Handle a request received by the Diver to initialize the Node.
     *
     * @param manager         the {@link NodeManager} to control starting the next state.
     * @param context         the current context.
     * @param initializationId    the id of the request.
     * @param nodeId          the id of the current node.
     * @param nodeAddresses   list of node addresses.
     * @param reloadWarehouse should re-load the warehouse
     */
    default void handleInitNode(NodeManager manager, NodeContext context, String initializationId, int nodeId, List<String> nodeAddresses, boolean reloadWarehouse) {
        // By default an init message is only logged and dropped. The state is not changed and no
        // reply is sent, so any state that accepts initialization must override this.
        // handleOpenCluster and handleSuspendCluster have no default and must always be
        // implemented.
        LOGGER.info("Unexpected init message will not be taken into account");
    }

    /**
     * Handle a request received by the Diver to open the Node.
     *
     * @param manager         the {@link NodeManager} to control starting the next state.
     * @param context         the current context.
     * @param initializationId         the id of the request.
     */
    void handleOpenCluster(NodeManager manager, NodeContext context, String initializationId);

    /**
     * Handle a request received by the Diver to suspend the Node.
     *
     * @param manager         the {@link NodeManager} to control starting the next state.
     * @param context         the current context.
     * @param initializationId the id of the request.
     */
    void handleSuspendCluster(NodeManager manager, NodeContext context, String initializationId);

    /**
     * Handle a request received by the Diver to migrate the Node.
     *
     * @param manager         the {@link NodeManager} to control starting the next state.
     * @param context         the current context.
     * @param initializationId         the id of the request.
     */
    default void handleMigrateCluster(NodeManager manager, NodeContext context, String initializationId) {
        // Same rule as init: the message is logged and ignored, and the node stays in its current
        // state unless this is overridden.
        LOGGER.info("Unexpected migrate-cluster message will not be taken into account");
    }
}
