/*
 * Builds an arbiter manager by wrapping the configuration, network interface and node
 * configuration in one shared SimpleArbiterContext; the returned manager starts in the
 * wait-for-first-initialization state and does nothing until run is called.
 */
package io.lornelix.clustering.impl.arbiter;

import io.lornelix.clustering.api.arbiter.ArbiterConfiguration;
import io.lornelix.clustering.api.arbiter.ArbiterContext;
import io.lornelix.clustering.api.arbiter.ArbiterManager;
import io.lornelix.clustering.api.arbiter.ArbiterNetworkInterface;
import io.lornelix.clustering.api.common.NodeConfiguration;

import java.util.concurrent.ScheduledExecutorService;

public class ArbiterManagers {
  public static ArbiterManager createArbiterManager(
      ScheduledExecutorService scheduledExecutorService,
      ArbiterConfiguration arbiterConfiguration,
      ArbiterNetworkInterface networkInterface,
      NodeConfiguration nodeConfiguration) {
    ArbiterContext arbiterContext =
        new SimpleArbiterContext(arbiterConfiguration, networkInterface, nodeConfiguration);
    return new SimpleArbiterManager(scheduledExecutorService, arbiterContext);
  }
}
