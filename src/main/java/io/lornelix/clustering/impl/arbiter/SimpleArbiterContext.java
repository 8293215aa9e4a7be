/*
 * Holds all mutable election data shared by the arbiter states and the network callbacks: the
 * nodes asked in the current election, their success and error answers, the election id, the
 * result, a pending-election flag and the start time of result computation. Sets are concurrent
 * key sets and scalars are atomics, so callbacks can add entries while scheduled checks read them
 * without external locking. The configuration, network interface and node configuration are fixed
 * at construction.
 */
package io.lornelix.clustering.impl.arbiter;

import io.lornelix.clustering.api.arbiter.ArbiterConfiguration;
import io.lornelix.clustering.api.arbiter.ArbiterContext;
import io.lornelix.clustering.api.arbiter.ArbiterNetworkInterface;
import io.lornelix.clustering.api.common.NodeConfiguration;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class SimpleArbiterContext implements ArbiterContext {
  private final Set<String> requestedNodesForElection = ConcurrentHashMap.newKeySet();
  private final Set<String> arbiterAliveSuccessfulResponses = ConcurrentHashMap.newKeySet();
  private final Set<String> arbiterAliveErrorResponses = ConcurrentHashMap.newKeySet();
  /**
   * Stays null until the first election stores a winner.
   */
  private final AtomicReference<String> electionResult = new AtomicReference<>();
  private final AtomicBoolean electionRequested = new AtomicBoolean();
  private final AtomicReference<String> electionId = new AtomicReference<>();
  /**
   * Zero until the compute state first records a System.nanoTime value; it is only meaningful as
   * the start point of an elapsed-time difference.
   */
  private final AtomicLong startComputeLocalElectionResultTime = new AtomicLong();
  private final ArbiterConfiguration arbiterConfiguration;
  private final ArbiterNetworkInterface networkInterface;
  private final NodeConfiguration nodeConfiguration;

  public SimpleArbiterContext(
      ArbiterConfiguration arbiterConfiguration,
      ArbiterNetworkInterface networkInterface,
      NodeConfiguration nodeConfiguration) {
    this.arbiterConfiguration = arbiterConfiguration;
    this.networkInterface = networkInterface;
    this.nodeConfiguration = nodeConfiguration;
  }

  @Override
  public ArbiterConfiguration configuration() {
    return arbiterConfiguration;
  }

  @Override
  public ArbiterNetworkInterface networkInterface() {
    return networkInterface;
  }

  @Override
  public NodeConfiguration nodeConfiguration() {
    return nodeConfiguration;
  }

  @Override
  public void setRequestedNodesForElection(Set<String> requestedNodesForElection) {
    // Clearing and refilling the set are two separate steps, so a reader that runs between them
    // can see an empty or partial set.
    this.requestedNodesForElection.clear();
    this.requestedNodesForElection.addAll(requestedNodesForElection);
  }

  @Override
  public Set<String> requestedNodesForElection() {
    // Returns the live set itself, so the caller sees later changes and can also change the set.
    return requestedNodesForElection;
  }

  @Override
  public void resetArbiterAliveSuccessfulResponses() {
    arbiterAliveSuccessfulResponses.clear();
  }

  @Override
  public void addArbiterAliveSuccessfulResponse(String nodeAddress) {
    arbiterAliveSuccessfulResponses.add(nodeAddress);
  }

  @Override
  public Set<String> arbiterAliveSuccessfulResponses() {
    // Live view: counts read from it during result computation include answers added up to that
    // moment.
    return arbiterAliveSuccessfulResponses;
  }

  @Override
  public void resetArbiterAliveErrorResponses() {
    // Cleared at the start of each election together with the success set, so counts from an
    // earlier round are not carried over.
    arbiterAliveErrorResponses.clear();
  }

  @Override
  public void addArbiterAliveErrorResponse(String nodeAddress) {
    arbiterAliveErrorResponses.add(nodeAddress);
  }

  @Override
  public Set<String> arbiterAliveErrorResponses() {
    return arbiterAliveErrorResponses;
  }

  @Override
  public void setElectionResult(String electionResult) {
    this.electionResult.set(electionResult);
  }

  @Override
  public String electionResult() {
    return electionResult.get();
  }

  @Override
  public void resetElectionRequested() {
    this.electionRequested.set(false);
  }

  @Override
  public void setElectionRequested() {
    this.electionRequested.set(true);
  }

  @Override
  public boolean electionRequested() {
    return electionRequested.get();
  }

  @Override
  public void setElectionId(String electionId) {
    this.electionId.set(electionId);
  }

  @Override
  public String electionId() {
    // Null until the first election sets it; the compute state compares it with response payloads
    // using Objects.equals, so a null id only matches a null payload.
    return electionId.get();
  }

  @Override
  public void setStartComputeLocalElectionResultTime(long startComputeLocalElectionResultTime) {
    this.startComputeLocalElectionResultTime.set(startComputeLocalElectionResultTime);
  }

  @Override
  public long startComputeLocalElectionResultTime() {
    return startComputeLocalElectionResultTime.get();
  }
}
