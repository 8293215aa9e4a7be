/*
 * Holds the two transitions shared by the states that run asynchronous operations.
 * testMoveToNextState polls a future: it rechecks through the manager's scheduler until the future
 * is done, then moves to the supplied next state or to the error state. moveToErrorState stores
 * the error text in the context and then switches to the shared error state.
 */
package io.lornelix.clustering.impl.node;

import io.lornelix.clustering.api.node.NodeContext;
import io.lornelix.clustering.api.node.NodeManager;
import io.lornelix.clustering.api.node.NodeState;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper class for managing state transitions for the NodeState
 */
final class NodeStateHelper {

    private static final Logger LOGGER = LogManager.getLogger(NodeStateHelper.class);

    // Prevent instantiation
    private NodeStateHelper() {
    }

    static void testMoveToNextState(NodeManager manager, NodeContext context, Future<?> future, Supplier<NodeState> nextState) {
        try {
            // Checked without blocking, so the calling thread is never held up while the operation
            // runs.
            if (future.isDone()) {
                // Called only to rethrow a failure stored in the finished future as
                // ExecutionException; the result value is ignored.
                future.get();
                manager.moveToState(nextState.get());
            } else {
                // Re-runs this same check after iterationStepMs. With 100 ms and an operation
                // finishing at 350 ms, checks run at about 0, 100, 200, 300 and 400 ms, and the
                // move happens on the fifth check.
                manager.schedule(() -> testMoveToNextState(manager, context, future, nextState),
                        context.configuration().iterationStepMs(), TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException | ExecutionException e) {
            LOGGER.warn("Future did not end successfully, move to error state", e);
            moveToErrorState(manager, context, "Operation fail to complete successfully: " + e.getMessage());
        }
    }

    static void moveToErrorState(NodeManager manager, NodeContext context, String errorMessage) {
        // The message is set first so that it is already present when the error state is entered;
        // ErrorNodeState clears it on exit.
        context.setErrorMessage(errorMessage);
        manager.moveToState(NodeStates.error());
    }
}
