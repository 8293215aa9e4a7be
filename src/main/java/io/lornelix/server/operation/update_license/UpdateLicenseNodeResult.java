/*
 * Holds one node's license-update outcome: a null error means success, and errorMessage exposes it
 * as an Optional.
 */
package io.lornelix.server.operation.update_license;

import java.util.Optional;

public class UpdateLicenseNodeResult {

    private final String errorMessage;


    public UpdateLicenseNodeResult() {
        this(null);
    }

    UpdateLicenseNodeResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Optional<String> errorMessage() {
        return Optional.ofNullable(errorMessage);
    }

}
