/*
 * Sets up the clustering node once per process. It builds the shared node configuration, then a
 * cluster manager, an arbiter manager and a node manager, and runs each manager's run method on
 * one single-threaded scheduled executor. Node status publishing and cluster status logging repeat
 * on self-rearming timers on that same executor. Because the executor has one thread, configure,
 * the manager tasks, publishing and logging never run at the same time, and each waits for the
 * tasks queued before it. Other code reaches these components through instance() and the
 * accessors.
 */
package io.lornelix.server.clustering;

import io.lornelix.clustering.api.arbiter.ArbiterConfiguration;
import io.lornelix.clustering.api.arbiter.ArbiterManager;
import io.lornelix.clustering.api.arbiter.ArbiterNetworkInterface;
import io.lornelix.clustering.api.cluster.ClusterConfiguration;
import io.lornelix.clustering.api.cluster.ClusterManager;
import io.lornelix.clustering.api.cluster.ClusterNetworkInterface;
import io.lornelix.clustering.api.cluster.ServerClusterStatus;
import io.lornelix.clustering.api.common.NodeConfiguration;
import io.lornelix.clustering.api.common.PrimaryNodeAddress;
import io.lornelix.clustering.api.node.ClientClusterStatus;
import io.lornelix.clustering.api.node.ClientClusterStatusNetworkInterface;
import io.lornelix.clustering.api.node.NodeInterface;
import io.lornelix.clustering.api.node.NodeManager;
import io.lornelix.clustering.api.node.NodeStatusPublisher;
import io.lornelix.clustering.impl.arbiter.ArbiterManagers;
import io.lornelix.clustering.impl.cluster.ClusterManagers;
import io.lornelix.clustering.impl.cluster.SimpleServerClusterStatus;
import io.lornelix.clustering.impl.common.SimpleNodeConfiguration;
import io.lornelix.clustering.impl.node.NodeManagers;
import io.lornelix.clustering.impl.node.SimpleClientClusterStatus;
import io.lornelix.clustering.impl.node.SimpleNodeStatusPublisher;
import io.lornelix.conf.ConfNetworkOptions;
import io.lornelix.server.clustering.arbiter.DefaultArbiterConfiguration;
import io.lornelix.server.clustering.arbiter.DefaultArbiterNetworkInterface;
import io.lornelix.server.clustering.cluster.DefaultClusterConfiguration;
import io.lornelix.server.clustering.cluster.DefaultClusterNetworkInterface;
import io.lornelix.server.clustering.node.DefaultClientClusterStatusNetworkInterface;
import io.lornelix.server.clustering.node.LornelixNodeInterface;
import io.lornelix.util.NamedThreadFactory;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ClusteringService {

    private static final Logger LOGGER = LogManager.getLogger(ClusteringService.class);

    /**
     * Must be declared before INSTANCE, because static fields are initialized top to bottom and
     * the constructor schedules work on this executor.
     */
    private static final ScheduledExecutorService SCHEDULED_EXECUTOR_SERVICE = Executors
            .newSingleThreadScheduledExecutor(new NamedThreadFactory("ClusteringService"));
    /**
     * Built eagerly at class initialization, so all managers start as soon as anything first
     * touches ClusteringService.
     */
    private static final ClusteringService INSTANCE = new ClusteringService();

    private final NodeConfiguration nodeConfiguration;
    private final ServerClusterStatus serverClusterStatus;
    private final ArbiterManager arbiterManager;
    private final ClusterManager clusterManager;
    private final NodeManager nodeManager;

    private ClusteringService() {
        ClusterConfiguration clusterConfiguration = new DefaultClusterConfiguration();
        ArbiterConfiguration arbiterConfiguration = new DefaultArbiterConfiguration();
        // Created first because the client status and every manager take it. The iteration step is
        // read from configuration in milliseconds.
        nodeConfiguration = new SimpleNodeConfiguration(
                ConfNetworkOptions.CLUSTERING_NODE_ITERATION_STEP_MS.getLong());

        ClientClusterStatusNetworkInterface clientClusterStatusNetworkInterface = new DefaultClientClusterStatusNetworkInterface();
        ClientClusterStatus clientClusterStatus = new SimpleClientClusterStatus(clientClusterStatusNetworkInterface, nodeConfiguration);

        // Receives the configured node status TTL in milliseconds.
        serverClusterStatus = new SimpleServerClusterStatus(ConfNetworkOptions.CLUSTERING_NODE_STATUS_TTL_MS.getLong());
        ClusterNetworkInterface clusterNetworkInterface = new DefaultClusterNetworkInterface();
        clusterManager = ClusterManagers.createClusterManager(SCHEDULED_EXECUTOR_SERVICE,
                clusterConfiguration,
                clusterNetworkInterface,
                serverClusterStatus,
                nodeConfiguration);
        // execute queues run on the shared thread, so the arbiter and node runs queued later start
        // only after earlier tasks finish.
        SCHEDULED_EXECUTOR_SERVICE.execute(clusterManager::run);

        ArbiterNetworkInterface arbiterNetworkInterface = new DefaultArbiterNetworkInterface();
        arbiterManager = ArbiterManagers.createArbiterManager(SCHEDULED_EXECUTOR_SERVICE,
                arbiterConfiguration,
                arbiterNetworkInterface,
                nodeConfiguration);
        SCHEDULED_EXECUTOR_SERVICE.execute(arbiterManager::run);

        NodeInterface nodeInterface = new LornelixNodeInterface(nodeConfiguration);
        nodeManager = NodeManagers.createNodeManager(SCHEDULED_EXECUTOR_SERVICE,
                nodeConfiguration,
                nodeInterface);
        SCHEDULED_EXECUTOR_SERVICE.execute(nodeManager::run);

        // Wired only after nodeManager exists, because the publisher takes it.
        NodeStatusPublisher nodeStatusPublisher = new SimpleNodeStatusPublisher(nodeManager, clientClusterStatus);
        schedulePublishNodeStatus(nodeStatusPublisher);
        // The first logging pass runs here on the constructing thread, and later passes run on the
        // executor.
        logClusterStatus(nodeConfiguration, serverClusterStatus);
    }

    public static ClusteringService instance() {
        return INSTANCE;
    }

    public NodeConfiguration nodeConfiguration() {
        return nodeConfiguration;
    }

    public ServerClusterStatus serverClusterStatus() {
        return serverClusterStatus;
    }

    public ArbiterManager arbiterManager() {
        return arbiterManager;
    }

    public ClusterManager clusterManager() {
        return clusterManager;
    }

    public NodeManager nodeManager() {
        return nodeManager;
    }

    /**
     * Queued rather than applied directly, so the change lands on the managers' thread between
     * their tasks. The method returns before the new addresses take effect.
     */
    public void configure(String nodeAddress, String primaryNodeAddress) {
        SCHEDULED_EXECUTOR_SERVICE.submit(() -> {
            nodeConfiguration.setConfiguration(nodeAddress, primaryNodeAddress);
        });
    }

    /**
     * Schedules a one-shot delay that publishNodeStatus re-arms. The period therefore counts from
     * the end of one publish to the start of the next, and publishes never overlap.
     */
    private static void schedulePublishNodeStatus(final NodeStatusPublisher nodeStatusPublisher) {
        SCHEDULED_EXECUTOR_SERVICE.schedule(() -> {
            publishNodeStatus(nodeStatusPublisher);
        }, ConfNetworkOptions.CLUSTERING_PUBLISH_STATUS_PERIOD_MS.getLong(), TimeUnit.MILLISECONDS);
    }

    private static void publishNodeStatus(final NodeStatusPublisher nodeStatusPublisher) {
        // Rescheduled only after publishStatus returns, so an exception there stops further
        // publishing because the next call is never reached.
        nodeStatusPublisher.publishStatus();
        schedulePublishNodeStatus(nodeStatusPublisher);
    }

    private static void logClusterStatus(final NodeConfiguration nodeConfiguration, final ServerClusterStatus serverClusterStatus) {
        // Nothing is logged until a primary node address is known, but the timer is re-armed
        // either way.
        nodeConfiguration.primaryNodeAddress()
                .map(PrimaryNodeAddress::address)
                .ifPresent(primaryNodeAddress -> logClusterStatus(nodeConfiguration, serverClusterStatus, primaryNodeAddress));
        SCHEDULED_EXECUTOR_SERVICE.schedule(() -> {
            logClusterStatus(nodeConfiguration, serverClusterStatus);
        }, ConfNetworkOptions.CLUSTERING_LOG_CLUSTER_STATUS_PERIOD_MS.getLong(), TimeUnit.MILLISECONDS);
    }

    private static void logClusterStatus(final NodeConfiguration nodeConfiguration,
                                         final ServerClusterStatus serverClusterStatus,
                                         final String primaryNodeAddress) {
        // Logs only when debug is enabled and this node's address equals the primary address, so
        // only the primary node writes the status list.
        if (LOGGER.isDebugEnabled() && Objects.equals(nodeConfiguration.nodeAddress(), primaryNodeAddress)) {
            LOGGER.debug("### Nodes Status ({})", serverClusterStatus.allNodeStatus().size());
            serverClusterStatus.allNodeStatus().forEach(nodeStatus -> LOGGER.debug("# {}", nodeStatus));
        }
    }
}
