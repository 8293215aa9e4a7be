/*
 * Holds the outcome returned to the caller of a cluster license update: an optional overall error,
 * a persisted flag, and the per-node results keyed by node address. The map reference is stored as
 * given.
 */
package io.lornelix.server.operation.update_license;

import java.util.Map;
import java.util.Optional;

public class UpdateLicenseResult {

    private final String errorMessage;

    /**
     * UpdateLicenseMasterOperation sets this to true exactly when there is no overall error
     * message.
     */
    private final boolean persisted;

    private final Map<String, UpdateLicenseNodeResult> nodeResults;


    UpdateLicenseResult(String errorMessage, boolean persisted, Map<String, UpdateLicenseNodeResult> nodeResults) {
        this.errorMessage = errorMessage;
        this.persisted = persisted;
        this.nodeResults = nodeResults;
    }

    public Optional<String> errorMessage() {
        return Optional.ofNullable(errorMessage);
    }

    public boolean isPersisted() {
        return persisted;
    }

    public Map<String, UpdateLicenseNodeResult> nodeResults() {
        return nodeResults;
    }

}
