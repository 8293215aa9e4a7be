/*
 * Supplies the arbiter's timing settings by reading the network configuration options on every
 * call, so nothing is cached here.
 */
package io.lornelix.server.clustering.arbiter;

import io.lornelix.clustering.api.arbiter.ArbiterConfiguration;
import io.lornelix.conf.ConfNetworkOptions;

public class DefaultArbiterConfiguration implements ArbiterConfiguration {

    @Override
    public long iterationStepMs() {
        return ConfNetworkOptions.CLUSTERING_ARBITER_ITERATION_STEP_MS.getLong();
    }

    @Override
    public long computeLocalElectionResultTimeoutSec() {
        return ConfNetworkOptions.CLUSTERING_ARBITER_COMPUTE_LOCAL_ELECTION_RESULT_TIMEOUT_SEC.getLong();
    }
}
