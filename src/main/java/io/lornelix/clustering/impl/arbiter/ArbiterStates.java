/*
 * Holds one shared instance of each arbiter state and hands them out to the manager for its
 * transitions. Sharing works because each of these state classes keeps no per-instance fields and
 * reads and writes all election data through the ArbiterContext passed to every call. So one
 * instance of each can serve any manager.
 */
package io.lornelix.clustering.impl.arbiter;

import io.lornelix.clustering.api.arbiter.ArbiterState;

public class ArbiterStates {
  private static final ArbiterState CHECK_ALIVE = new CheckAliveArbiterState();
  private static final ArbiterState COMPUTE_LOCAL_ELECTION_RESULT =
      new ComputeLocalElectionResultArbiterState();
  private static final ArbiterState RECONFIGURE = new ReconfigureArbiterState();
  private static final ArbiterState START_ELECTION = new StartElectionArbiterState();
  private static final ArbiterState WAIT_FOR_FIRST_INITIALIZATION =
      new WaitForFirstInitializationArbiterState();

  public static ArbiterState checkAlive() {
    return CHECK_ALIVE;
  }

  public static ArbiterState computeLocalElectionResult() {
    return COMPUTE_LOCAL_ELECTION_RESULT;
  }

  public static ArbiterState reconfigure() {
    return RECONFIGURE;
  }

  public static ArbiterState startElection() {
    return START_ELECTION;
  }

  public static ArbiterState waitForFirstInitialization() {
    return WAIT_FOR_FIRST_INITIALIZATION;
  }
}
