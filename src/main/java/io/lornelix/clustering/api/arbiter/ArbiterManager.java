package io.lornelix.clustering.api.arbiter;

import java.util.concurrent.TimeUnit;

/**
 * Represents the Arbiter manager.
 */
public interface ArbiterManager {
    /**
     * Start the Arbiter.
     */
    void run();

    /**
     * Move the Arbiter to a new state.
     *
     * @param state the target state.
     */
    void moveToState(ArbiterState state);

    /**
     * Schedule a task.
     *
     * @param task          the task to execute.
     * @param delay         the delay
     * @param unitTimeDelay the unit time for the delay.
     */
    void schedule(Runnable task, long delay, TimeUnit unitTimeDelay);

    /**
     * Handle a 'arbiter-alive' message from a node responding how much nodes in the quorum that the given node contacted
     * is reachable in success.
     *
     * @param nodeAddress the address that is responding ({@code XXX.XXX.XXX.XXX:port}.
     * @param payload     the payload value of the message.
     */
    void handleArbiterAliveResponse(String nodeAddress, String payload);

    /**
     * Handle a 'start-election' message from the Primary to start an election.
     *
     * @param nodeAddress the address of the node that sent the start-election message.
     */
    void handleStartElection(String nodeAddress);
}
