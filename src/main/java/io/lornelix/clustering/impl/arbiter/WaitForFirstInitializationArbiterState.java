/*
 * Blocks the arbiter until the node configuration has an initialization id. It polls every
 * iterationStepMs while the id is null, logging at debug level on each retry. Once the id is
 * present it moves to monitoring the primary in the check-alive state. Incoming alive responses
 * and election requests are ignored while waiting.
 */
package io.lornelix.clustering.impl.arbiter;

import io.lornelix.clustering.api.arbiter.ArbiterContext;
import io.lornelix.clustering.api.arbiter.ArbiterManager;
import io.lornelix.clustering.api.arbiter.ArbiterState;
import io.lornelix.clustering.api.common.NodeConfiguration;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WaitForFirstInitializationArbiterState implements ArbiterState {
  private static final Logger LOGGER =
      LogManager.getLogger(WaitForFirstInitializationArbiterState.class);

  @Override
  public void onEnter(ArbiterManager manager, ArbiterContext context) {
    checkFirstInitialization(manager, context);
  }

  private static void checkFirstInitialization(ArbiterManager manager, ArbiterContext context) {
    NodeConfiguration nodeConfiguration = context.nodeConfiguration();
    String initializationId = nodeConfiguration.initializationId();
    // Any non-null id ends the wait, including an empty string.
    if (null == initializationId) {
      LOGGER.debug("Still waiting for first initialization, retry later");
      // Each pass schedules exactly one follow-up, so there is at most one pending check per entry
      // into this state.
      manager.schedule(
          () -> checkFirstInitialization(manager, context),
          context.configuration().iterationStepMs(),
          TimeUnit.MILLISECONDS);
    } else {
      LOGGER.info("First initialization received, start to monitor primary");
      // Leaving this state means a primary address must already be configured, since the
      // check-alive state reads it at once.
      manager.moveToState(ArbiterStates.checkAlive());
    }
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
