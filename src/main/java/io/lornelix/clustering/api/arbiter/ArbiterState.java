package io.lornelix.clustering.api.arbiter;

/**
 * Represent the state of the {@link io.lornelix.clustering.api.arbiter.ArbiterManager}.
 */
public interface ArbiterState {
    /**
     * Called when entering this state.
     *
     * @param manager the {@link ArbiterManager} to control starting the next state.
     * @param context the current context.
     */
    void onEnter(ArbiterManager manager, ArbiterContext context);

    /**
     * Called when leaving this state.
     *
     * @param manager the {@link ArbiterManager} to control starting the next state.
     * @param context the current context.
     */
    void onExit(ArbiterManager manager, ArbiterContext context);

    /**
     * Handle an 'alive' message from a Node responding how much nodes, in the provided list, in the quorum that the given node contacted is reachable in success.
     *
     * @param manager     the {@link ArbiterManager} to control starting the next state.
     * @param context     the current context.
     * @param nodeAddress the address that is responding ({@code XXX.XXX.XXX.XXX:port}.
     * @param payload     the payload value of the message.
     */
    void handleArbiterAliveResponse(ArbiterManager manager, ArbiterContext context, String nodeAddress, String payload);

    /**
     * Handle a 'start election' message from the primary node
     *
     * @param manager     the {@link ArbiterManager} to control starting the next state.
     * @param context     the current context.
     * @param nodeAddress the address of the node that sent the start-election message
     */
    void handleStartElection(ArbiterManager manager, ArbiterContext context, String nodeAddress);
}
