/*
 * Holds one initialization request: the node addresses, the initialization id, this node's id and
 * the reload-warehouse flag, all set once in the constructor.
 */
package io.lornelix.server.clustering.node;

import java.util.List;

class InitializeInfo {

    private final List<String> nodeAddresses;
    private final String initializationId;
    private final int nodeId;
    private final boolean reloadWarehouse;

    InitializeInfo(List<String> nodeAddresses,
                          String initializationId,
                          int nodeId,
                          boolean reloadWarehouse) {
        // The list reference is stored as passed, not copied, so the caller's later changes to
        // that list would show through nodeAddresses().
        this.nodeAddresses = nodeAddresses;
        this.initializationId = initializationId;
        this.nodeId = nodeId;
        this.reloadWarehouse = reloadWarehouse;
    }

    List<String> nodeAddresses() {
        return nodeAddresses;
    }

    String initializationId() {
        return initializationId;
    }

    int nodeId() {
        return nodeId;
    }

    boolean reloadWarehouse() {
        return reloadWarehouse;
    }
}
