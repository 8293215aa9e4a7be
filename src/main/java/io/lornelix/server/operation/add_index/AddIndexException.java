/*
 * Checked exception that carries only a message text.
 */
package io.lornelix.server.operation.add_index;

class AddIndexException extends Exception {

    AddIndexException(String message) {
        super(message);
    }
}
