/*
 * Monitors the current primary node by polling every iterationStepMs, and moves to a new election
 * when the primary is reported dead or another node has asked for one. Election requests arrive
 * through handleStartElection as a flag in the context. The polling loop reads that flag on its
 * next pass.
 */
package io.lornelix.clustering.impl.arbiter;

import io.lornelix.clustering.api.arbiter.ArbiterContext;
import io.lornelix.clustering.api.arbiter.ArbiterManager;
import io.lornelix.clustering.api.arbiter.ArbiterState;
import io.lornelix.clustering.api.common.NodeConfiguration;
import io.lornelix.clustering.api.common.PrimaryStatus;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CheckAliveArbiterState implements ArbiterState {
  private static final Logger LOGGER = LogManager.getLogger(CheckAliveArbiterState.class);

  @Override
  public void onEnter(ArbiterManager manager, ArbiterContext context) {
    // Clears any request left over from before this state was entered, so only requests received
    // while monitoring trigger a new election.
    context.resetElectionRequested();
    checkPrimaryState(manager, context);
  }

  private static void checkPrimaryState(ArbiterManager manager, ArbiterContext context) {
    // A requested election takes priority over the liveness check; a request that arrives between
    // polls is acted on at the next poll, up to iterationStepMs later.
    if (context.electionRequested()) {
      LOGGER.info("Another node requested an new election, start new election");
      manager.moveToState(ArbiterStates.startElection());
    } else if (isPrimaryAlive(context)) {
      LOGGER.debug("Primary is alive check again later");
      manager.schedule(
          () -> checkPrimaryState(manager, context),
          context.configuration().iterationStepMs(),
          TimeUnit.MILLISECONDS);
    } else {
      LOGGER.info("Primary is no more alive, start new election");
      manager.moveToState(ArbiterStates.startElection());
    }
  }

  private static boolean isPrimaryAlive(ArbiterContext context) {
    NodeConfiguration nodeConfiguration = context.nodeConfiguration();
    PrimaryStatus primaryStatus = nodeConfiguration.primaryStatus();
    // The status only counts when it describes the node currently configured as primary; a status
    // for any other address is ignored and the primary is treated as alive.
    if (nodeConfiguration.primaryNodeAddress().equals(primaryStatus.primaryNodeAddress())) {
      return primaryStatus.isAlive();
    }
    return true;
  }

  @Override
  public void onExit(ArbiterManager manager, ArbiterContext context) {
    // Do nothing
  }

  @Override
  public void handleArbiterAliveResponse(
      ArbiterManager manager, ArbiterContext context, String nodeAddress, String payload) {
    // Do nothing
  }

  @Override
  public void handleStartElection(ArbiterManager manager, ArbiterContext context, String nodeAddress) {
    // Only sets the flag; the running poll loop performs the transition, so this handler never
    // changes state directly.
    context.setElectionRequested();
  }
}
