package io.lornelix.clustering.api.common;

import java.util.Optional;

/**
 * Represents the status of the Primary, see the {@link PrimaryNodeAddress} to see more related informations.
 */
public class PrimaryStatus {
    private final PrimaryNodeAddress primaryNodeAddress;
    private final boolean alive;

    /**
     * Contructor.
     *
     * @param primaryNodeAddress the primary node address related to this statues.
     * @param alive              the status
     */
    public PrimaryStatus(PrimaryNodeAddress primaryNodeAddress, boolean alive) {
        // A null address is accepted and stored. Alive is set independently of it.
        this.primaryNodeAddress = primaryNodeAddress;
        this.alive = alive;
    }

    /**
     * Get the {@link PrimaryNodeAddress} related to this status.
     *
     * @return the {@link PrimaryNodeAddress} related to this status.
     */
    public Optional<PrimaryNodeAddress> primaryNodeAddress() {
        // Wraps a possibly null field, so callers get an empty Optional instead of null.
        return Optional.ofNullable(primaryNodeAddress);
    }

    /**
     * The status.
     *
     * @return the status.
     */
    public boolean isAlive() {
        return alive;
    }
}
