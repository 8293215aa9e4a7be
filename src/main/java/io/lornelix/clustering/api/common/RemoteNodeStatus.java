package io.lornelix.clustering.api.common;

/**
 * The status of a remote node, there are only two possible status:
 * <ul>
 * <li>either the node is connected</li>
 * <li>or it has never had a successful ping</li>
 * </ul>
 */
public enum RemoteNodeStatus {
    /** Node connected. */
    CONNECTED,
    /** Node never had a successful ping. */
    NOT_CONNECTED;
}
