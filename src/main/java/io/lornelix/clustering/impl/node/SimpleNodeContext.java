/*
 * Holds the mutable state shared by every node state: two flags and an error message, plus the
 * node interface and configuration fixed at construction. The atomic holders make each single read
 * or write visible across threads, for example a message handler setting a flag while a scheduled
 * check reads it. A read followed by a reset is not atomic as a pair.
 */
package io.lornelix.clustering.impl.node;

import io.lornelix.clustering.api.common.NodeConfiguration;
import io.lornelix.clustering.api.node.NodeContext;
import io.lornelix.clustering.api.node.NodeInterface;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class SimpleNodeContext implements NodeContext {

    /**
     * Both flags start false and the message starts null.
     */
    private final AtomicBoolean needToInitialize = new AtomicBoolean();
    private final AtomicBoolean isInError = new AtomicBoolean();
    private final AtomicReference<String> errorMessage = new AtomicReference<>();
    private final NodeInterface nodeInterface;
    private final NodeConfiguration nodeConfiguration;

    public SimpleNodeContext(NodeInterface nodeInterface,
            NodeConfiguration nodeConfiguration) {
        this.nodeInterface = nodeInterface;
        this.nodeConfiguration = nodeConfiguration;
    }

    @Override
    public NodeInterface nodeInterface() {
        return nodeInterface;
    }

    @Override
    public NodeConfiguration configuration() {
        return nodeConfiguration;
    }

    @Override
    public void setNeedToInitialize() {
        needToInitialize.set(true);
    }

    @Override
    public boolean needToInitialize() {
        return needToInitialize.get();
    }

    @Override
    public void resetNeedToInitialize() {
        needToInitialize.set(false);
    }

    @Override
    public void setIsInError() {
        isInError.set(true);
    }

    @Override
    public boolean isInError() {
        return isInError.get();
    }

    @Override
    public void resetIsInError() {
        isInError.set(false);
    }

    @Override
    public void setErrorMessage(String errorMessage) {
        this.errorMessage.set(errorMessage);
    }

    @Override
    public Optional<String> errorMessage() {
        // A null message, whether initial or after resetErrorMessage, comes back as an empty
        // Optional.
        return Optional.ofNullable(errorMessage.get());
    }

    @Override
    public void resetErrorMessage() {
        // The message is independent of the error flag; resetIsInError leaves it in place, so it
        // stays visible in the status after the flag is cleared.
        errorMessage.set(null);
    }
}
