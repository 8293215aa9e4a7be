package io.lornelix.clustering.api.node;

import io.lornelix.clustering.api.common.NodeConfiguration;

import java.util.Optional;

/**
 * Internal context of the current Node.
 */
public interface NodeContext {
    /**
     * Get the Node interface.
     *
     * @return the Node interface.
     */
    NodeInterface nodeInterface();

    /**
     * Get the configuration of the node.
     *
     * @return the configuration of the node.
     */
    NodeConfiguration configuration();

    /**
     * Indicate the needs to initialize
     */
    void setNeedToInitialize();

    /**
     * Get the need to initialize event
     *
     * @return the need to initialize event
     */
    boolean needToInitialize();

    /**
     * Indicates that initialization as been performed
     */
    void resetNeedToInitialize();

    /**
     * Indicates that a node is one error
     */
    void setIsInError();

    /**
     * Return true if node is in error, else false
     *
     * @return true if node is in error, else false
     */
    boolean isInError();

    /**
     * Indicates that the error has been fixed
     */
    void resetIsInError();

    /**
     * Set the error message.
     *
     * @param errorMessage the error message.
     */
    void setErrorMessage(String errorMessage);

    /**
     * Get the error message.
     *
     * @return the error message, may be empty.
     */
    Optional<String> errorMessage();

    /**
     * Reset the error message.
     */
    void resetErrorMessage();
}
