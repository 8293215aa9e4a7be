/*
 * A checked exception, built with both a message and a cause, for network operations that fail or
 * are interrupted.
 */
package io.lornelix.server.net;

public class NetworkManagerException extends Exception {
    public NetworkManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
