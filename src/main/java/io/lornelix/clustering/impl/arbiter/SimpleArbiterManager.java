package io.lornelix.clustering.impl.arbiter;

import io.lornelix.clustering.api.arbiter.ArbiterContext;
import io.lornelix.clustering.api.arbiter.ArbiterManager;
import io.lornelix.clustering.api.arbiter.ArbiterState;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs the arbiter state machine: it holds the current state, forwards incoming network events to
 * it and performs transitions. It also runs deferred re-checks on the injected scheduler. A
 * transition runs the old state's onExit and then the new state's onEnter synchronously. A chain
 * of states can therefore move through several transitions inside one call.
 */
public class SimpleArbiterManager implements ArbiterManager {
  private static final Logger LOGGER = LogManager.getLogger(SimpleArbiterManager.class);
  private final ScheduledExecutorService scheduledExecutorService;
  private final ArbiterContext arbiterContext;
  private ArbiterState currentState = ArbiterStates.waitForFirstInitialization();

  public SimpleArbiterManager(
      ScheduledExecutorService scheduledExecutorService, ArbiterContext arbiterContext) {
    this.scheduledExecutorService = scheduledExecutorService;
    this.arbiterContext = arbiterContext;
  }

  @Override
  public void run() {
    // Only enters the initial state; onExit is not called on anything here, so run should be
    // called once to start the machine.
    currentState.onEnter(this, arbiterContext);
  }

  @Override
  public void moveToState(ArbiterState newState) {
    LOGGER.info("Move state {} => {}", currentState.getClass().getSimpleName(), newState.getClass().getSimpleName());

    currentState.onExit(this, arbiterContext);
    // The field is replaced before onEnter, so any event or nested moveToState fired during
    // onEnter already sees the new state.
    currentState = newState;
    currentState.onEnter(this, arbiterContext);
  }

  @Override
  public void schedule(Runnable command, long delay, TimeUnit unit) {
    // The returned future is discarded, so a scheduled re-check cannot be cancelled and still runs
    // after the state has changed.
    scheduledExecutorService.schedule(command, delay, unit);
  }

  @Override
  public void handleArbiterAliveResponse(String nodeAddress, String payload) {
    currentState.handleArbiterAliveResponse(this, arbiterContext, nodeAddress, payload);
  }

  @Override
  public void handleStartElection(String nodeAddress) {
    currentState.handleStartElection(this, arbiterContext, nodeAddress);
  }
}
