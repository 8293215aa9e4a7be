/*
 * Applies the stored election result by making the elected address the configured primary. It then
 * goes straight back to monitoring that primary in the check-alive state.
 */
package io.lornelix.clustering.impl.arbiter;

import io.lornelix.clustering.api.arbiter.ArbiterContext;
import io.lornelix.clustering.api.arbiter.ArbiterManager;
import io.lornelix.clustering.api.arbiter.ArbiterState;

public class ReconfigureArbiterState implements ArbiterState {
  @Override
  public void onEnter(ArbiterManager manager, ArbiterContext context) {
    String electedNodeAddress = context.electionResult();
    // Must run before the move to check-alive, whose liveness check compares the configured
    // primary address with the status address.
    context.nodeConfiguration().setPrimaryNodeAddress(electedNodeAddress);
    manager.moveToState(ArbiterStates.checkAlive());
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
