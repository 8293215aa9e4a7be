/*
 * Starts a new election round. It clears the previous answers, generates a fresh random election
 * id, announces the election to every known node and records those nodes as the requested set.
 * Then it moves straight to computing the local result.
 */
package io.lornelix.clustering.impl.arbiter;

import io.lornelix.clustering.api.arbiter.ArbiterContext;
import io.lornelix.clustering.api.arbiter.ArbiterManager;
import io.lornelix.clustering.api.arbiter.ArbiterState;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class StartElectionArbiterState implements ArbiterState {
  @Override
  public void onEnter(ArbiterManager manager, ArbiterContext context) {
    // Resetting before the new id is set means the compute state starts from empty answer sets and
    // only counts replies tagged with this round's id.
    context.resetArbiterAliveSuccessfulResponses();
    context.resetArbiterAliveErrorResponses();
    context.setElectionId(UUID.randomUUID().toString());
    sendStartElection(context);

    // The transition happens inside onEnter, so the compute state's onEnter runs before this
    // method returns.
    manager.moveToState(ArbiterStates.computeLocalElectionResult());
  }

  private static void sendStartElection(ArbiterContext context) {
    // Copying the addresses means later changes to the node configuration do not alter the set
    // used for this round.
    Set<String> allKnownNodeAddresses = new HashSet<>(context.nodeConfiguration().nodeAddresses());

    context
        .networkInterface()
        .sendStartElection(allKnownNodeAddresses, context.nodeConfiguration().nodeAddress());

    context.setRequestedNodesForElection(allKnownNodeAddresses);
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
    // Do nothing
  }
}
