/*
 * Collects the peers' answers to an arbiter-alive probe and picks a new primary from them. On
 * entry it records a start time and sends one probe, tagged with the current election id, to each
 * node in the requested set. Failed sends count as error responses, and answers whose payload
 * matches the election id count as successes. It re-checks every iterationStepMs until every
 * request is accounted for or the timeout passes. It then stores the winner and moves to the
 * reconfigure state.
 */
package io.lornelix.clustering.impl.arbiter;

import io.lornelix.clustering.api.arbiter.ArbiterContext;
import io.lornelix.clustering.api.arbiter.ArbiterManager;
import io.lornelix.clustering.api.arbiter.ArbiterState;
import io.lornelix.clustering.api.common.NodeConfiguration;
import io.netty.channel.ChannelFuture;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ComputeLocalElectionResultArbiterState implements ArbiterState {
  private static final Logger LOGGER =
      LogManager.getLogger(ComputeLocalElectionResultArbiterState.class);

  @Override
  public void onEnter(ArbiterManager manager, ArbiterContext context) {
    // The start time is taken before any probe is sent, so the timeout covers the sending as well
    // as the waiting.
    context.setStartComputeLocalElectionResultTime(System.nanoTime());
    sendArbiterAliveRequest(context);
    testMoveToReconfigure(manager, context);
  }

  private static void sendArbiterAliveRequest(ArbiterContext context) {
    for (String requestedNodeAddress : context.requestedNodesForElection()) {
      context
          .networkInterface()
          .sendArbiterAliveRequest(
              requestedNodeAddress,
              context.nodeConfiguration().nodeAddress(),
              context.electionId(),
              future ->
                  sendArbiterAliveRequestListener(
                      context, requestedNodeAddress, future));
    }
  }

  private static void sendArbiterAliveRequestListener(
      ArbiterContext context, String nodeAddress, ChannelFuture future) {
    // Only a send failure is recorded here; a successful send says nothing about liveness until
    // the matching response arrives through handleArbiterAliveResponse.
    if (!future.isSuccess()) {
      context.addArbiterAliveErrorResponse(nodeAddress);
    }
  }

  private static void testMoveToReconfigure(ArbiterManager manager, ArbiterContext context) {
    Set<String> requestsSent = context.requestedNodesForElection();
    Set<String> responsesReceived = context.arbiterAliveSuccessfulResponses();
    Set<String> errorsReceived = context.arbiterAliveErrorResponses();
    // Compares counts only: with 3 requests, 2 successes and 1 send error, 3 <= 3 and the result
    // is computed. With an empty request set, 0 <= 0 and the result is computed at once.
    if (requestsSent.size() <= responsesReceived.size() + errorsReceived.size()) {
      String newPrimaryAddress = computeWinner(context);
      LOGGER.info(
          "Local election computation done, winner: {} (requestsSent = {}, responsesReceived = {}, errorsReceived = {})",
          newPrimaryAddress,
          requestsSent,
          responsesReceived,
          errorsReceived);

      context.setElectionResult(newPrimaryAddress);
      manager.moveToState(ArbiterStates.reconfigure());
    } else if (timeoutReached(context)) {
      String newPrimaryAddress = computeWinner(context);
      LOGGER.info(
          "Local election timeout reached, winner: {} (requestsSent = {}, responsesReceived = {}, errorsReceived = {})",
          newPrimaryAddress,
          requestsSent,
          responsesReceived,
          errorsReceived);

      context.setElectionResult(newPrimaryAddress);
      manager.moveToState(ArbiterStates.reconfigure());
    } else {
      LOGGER.debug(
          "Cannot compute local election result, not enough responses received (requestsSent = {}, responsesReceived = {}, errorsReceived = {}), retry later",
          requestsSent,
          responsesReceived,
          errorsReceived);
      // Re-checks later instead of blocking, so responses recorded by other callbacks in the
      // meantime are picked up on the next pass.
      manager.schedule(
          () -> testMoveToReconfigure(manager, context),
          context.configuration().iterationStepMs(),
          TimeUnit.MILLISECONDS);
    }
  }

  private static boolean timeoutReached(ArbiterContext context) {
    long elapsedTimeNano = System.nanoTime() - context.startComputeLocalElectionResultTime();
    // Elapsed time is truncated to whole seconds; with a 3-second timeout, 2.9 s elapsed gives 2
    // and the wait goes on.
    long elapsedTimeSec = TimeUnit.NANOSECONDS.toSeconds(elapsedTimeNano);
    return context.configuration().computeLocalElectionResultTimeoutSec() <= elapsedTimeSec;
  }

  private static String computeWinner(ArbiterContext context) {
    Set<String> responsesReceived = context.arbiterAliveSuccessfulResponses();
    NodeConfiguration nodeConfiguration = context.nodeConfiguration();
    // The winner is the lexicographically smallest responding address, so every arbiter that
    // receives the same responses picks the same node. For example, {"b:1", "a:9"} gives "a:9".
    // With no successful responses this node elects its own address.
    return responsesReceived.stream()
        .min(String::compareTo)
        .orElseGet(nodeConfiguration::nodeAddress);
  }

  @Override
  public void onExit(ArbiterManager manager, ArbiterContext context) {
    // Do nothing
  }

  @Override
  public void handleArbiterAliveResponse(
      ArbiterManager manager, ArbiterContext context, String nodeAddress, String payload) {
    // Answers carrying an older election id are dropped, so late replies from a previous round
    // cannot count toward this one.
    if (Objects.equals(context.electionId(), payload)) {
      context.addArbiterAliveSuccessfulResponse(nodeAddress);
    }
  }

  @Override
  public void handleStartElection(ArbiterManager manager, ArbiterContext context, String nodeAddress) {
    // Do nothing
  }
}
