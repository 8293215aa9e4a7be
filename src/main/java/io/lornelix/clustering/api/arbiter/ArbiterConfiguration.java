package io.lornelix.clustering.api.arbiter;

/**
 * Configuration for the Arbiter.
 */
public interface ArbiterConfiguration {
    /**
     * Get the step value for the iterations loop in order to put some delay between iterations.
     *
     * @return the time to wait between two iterations.
     */
    long iterationStepMs();

    /**
     * Get the time out value in second allowed for computing the local election result.
     *
     * @return the time in sec allowed for computing the local election result.
     */
    long computeLocalElectionResultTimeoutSec();
}
