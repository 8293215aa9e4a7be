/*
 * Gathers per-node answers to a table check. A single negative answer marks the whole check
 * failed, and later successes cannot clear it.
 */
package io.lornelix.server.operation.locking;

class CheckLockTableContext {
    static final String ATTRIBUTE_KEY = CheckLockTableContext.class.getName();

    private boolean hasFailure = false;

    void addNodeResponse(boolean successful) {
        if (!successful)
            hasFailure = true;
    }

    boolean hasFailure() {
        return hasFailure;
    }
}
