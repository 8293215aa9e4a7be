package io.lornelix.server.operation.delete;

/**
 * Exception thrown during Delete
 */
class DeleteException extends Exception {

    /**
     * Constructor
     *
     * @param message error message
     */
    DeleteException(final String message) {
        // Checked exception; executeDelete catches it and logs it rather than letting it
        // propagate.
        super(message);
    }
}
