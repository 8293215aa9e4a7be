/*
 * Immutable pair of a kill reason and the error message reported with it, read by
 * KillOperationHelper when a request must be killed.
 */
package io.lornelix.server.operation.common;

import io.lornelix.KillQueryManager;

public class FatalError {

    private final KillQueryManager.KillReason killReason;
    private final String errorMessage;

    public FatalError(KillQueryManager.KillReason killReason, String errorMessage) {
        this.killReason = killReason;
        this.errorMessage = errorMessage;
    }

    public KillQueryManager.KillReason killReason() {
        return killReason;
    }

    public String errorMessage() {
        return errorMessage;
    }
}
