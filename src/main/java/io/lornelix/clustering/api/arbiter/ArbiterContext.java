package io.lornelix.clustering.api.arbiter;

import io.lornelix.clustering.api.common.NodeConfiguration;

import java.util.Set;

/**
 * Context of the current ArbiterManager
 */
public interface ArbiterContext {
    /**
     * Get the configuration of the Arbiter
     *
     * @return the configuration of the Arbiter.
     */
    ArbiterConfiguration configuration();

    /**
     * Get the Arbiter network interface.
     *
     * @return the Arbiter network interface.
     */
    ArbiterNetworkInterface networkInterface();

    /**
     * Get the configuration of the node.
     *
     * @return the configuration of the node.
     */
    NodeConfiguration nodeConfiguration();

    /**
     * Set list of nodes for which an election is requested.
     *
     * @param nodeAddresses list of nodes for which an election is requested.
     */
    void setRequestedNodesForElection(Set<String> nodeAddresses);

    /**
     * Get list of nodes for which an election is requested.
     *
     * @return list of nodes for which an election is requested.
     */
    Set<String> requestedNodesForElection();

    /**
     * Clear the internal list of successful responses from nodes.
     */
    void resetArbiterAliveSuccessfulResponses();

    /**
     * Add a node address responding successfully.
     *
     * @param nodeAddress the id of node responding successfully.
     */
    void addArbiterAliveSuccessfulResponse(String nodeAddress);

    /**
     * Get the list of successful response from nodes.
     *
     * @return the list of successful response from nodes.
     */
    Set<String> arbiterAliveSuccessfulResponses();

    /**
     * Clear the internal list of error response from nodes.
     */
    void resetArbiterAliveErrorResponses();

    /**
     * Add a node address responding with an error.
     *
     * @param nodeAddress the id of node responding with an error.
     */
    void addArbiterAliveErrorResponse(String nodeAddress);

    /**
     * Get the list of error response from nodes.
     *
     * @return the list of error response from nodes.
     */
    Set<String> arbiterAliveErrorResponses();

    /**
     * Set the election result
     *
     * @param electionResult the election result
     */
    void setElectionResult(String electionResult);

    /**
     * Get the election result
     *
     * @return the election result
     */
    String electionResult();

    /**
     * Remove the election requested event
     */
    void resetElectionRequested();

    /**
     * Set the election requested event
     */
    void setElectionRequested();

    /**
     * Get the election requested event, return <code>true</code> if received
     *
     * @return <code>true</code> if election requested event is received else <code>false</code>
     */
    boolean electionRequested();

    /**
     * Set election id
     *
     * @param electionId the election id.
     */
    void setElectionId(String electionId);

    /**
     * @return the election id.
     */
    String electionId();

    /**
     * Set the start time for computing the local election
     *
     * @param startTime the start time for computing the local election
     */
    void setStartComputeLocalElectionResultTime(long startTime);

    /**
     * Get the start time for computing the local election
     *
     * @return the start time for computing the local election
     */
    long startComputeLocalElectionResultTime();

}
