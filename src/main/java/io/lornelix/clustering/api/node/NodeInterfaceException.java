package io.lornelix.clustering.api.node;

/**
 * An exception raised from the Node interface.
 */
public class NodeInterfaceException extends Exception {
    /**
     * Checked exception, so every caller of a NodeInterface operation must catch or declare it.
     */
    public NodeInterfaceException(String message, Throwable cause) {
        super(message, cause);
    }

    public NodeInterfaceException(Throwable cause) {
        super(cause);
    }
}
