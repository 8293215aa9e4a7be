/*
 * Exposes LornelixNode to the clustering layer. Each lifecycle call returns a Future at once while
 * the step runs in the background, and any exception the step throws is delivered through that
 * Future. Status queries do not go through the executor: the initialization id comes straight from
 * the node, and remote statuses come from the open channels.
 */
package io.lornelix.server.clustering.node;

import io.lornelix.clustering.api.common.NodeConfiguration;
import io.lornelix.clustering.api.common.RemoteNodeStatus;
import io.lornelix.clustering.api.node.NodeInterface;
import io.lornelix.server.net.ChannelsManager;
import io.lornelix.util.NamedThreadFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Adapts LornelixNode to NodeInterface. Every lifecycle step goes to one single-thread executor,
 * so steps run one at a time in submission order.
 */
public class LornelixNodeInterface implements NodeInterface {

    private static final Logger LOGGER = LogManager.getLogger(LornelixNodeInterface.class);
    /**
     * The executor is static, so every instance in the JVM shares this one thread. A long step,
     * such as initialize waiting for requests to finish, delays every step queued behind it.
     */
    private static final ExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadExecutor(
            new NamedThreadFactory("LornelixNodeInterface"));

    private final LornelixNode lornelixNode;

    public LornelixNodeInterface(NodeConfiguration nodeConfiguration) {
        this.lornelixNode = new LornelixNode(nodeConfiguration);
    }

    @Override
    public Map<String, RemoteNodeStatus> remoteNodesStatus() {
        // Each channel address maps to CONNECTED if its channel is open, otherwise NOT_CONNECTED.
        // An address with no channel in ChannelsManager does not appear at all.
        return ChannelsManager.instance().channelsByAddress().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                        entry -> entry.getValue().isOpen() ? RemoteNodeStatus.CONNECTED : RemoteNodeStatus.NOT_CONNECTED));
    }

    @Override
    public String currentInitializationId() {
        // Read on the caller's thread, so while an initialize is queued or running this may still
        // return the previous id.
        return lornelixNode.currentInitializationId();
    }

    @Override
    public Future<?> initialize(String initializationId, int nodeId, List<String> nodeAddresses, boolean reloadWarehouse) {
        LOGGER.info("Initialize [{}] nodeId: {}, nodeAddresses: {}, reloadWarehouse: {}",
                initializationId, nodeId, nodeAddresses, reloadWarehouse);
        // The lambda captures the arguments. An exception from the step surfaces when the returned
        // Future is read, not here.
        return EXECUTOR_SERVICE.submit(() -> lornelixNode.initialize(initializationId, nodeId, nodeAddresses, reloadWarehouse));
    }

    @Override
    public Future<?> bootstrap() {
        return EXECUTOR_SERVICE.submit(lornelixNode::bootstrap);
    }

    @Override
    public Future<?> connectToOtherNodes() {
        return EXECUTOR_SERVICE.submit(lornelixNode::connectToOtherNodes);
    }

    @Override
    public Future<?> load() {
        return EXECUTOR_SERVICE.submit(lornelixNode::load);
    }

    @Override
    public Future<?> migrate() {
        return EXECUTOR_SERVICE.submit(lornelixNode::migrate);
    }

    @Override
    public Future<?> open() {
        return EXECUTOR_SERVICE.submit(lornelixNode::open);
    }

    @Override
    public Future<?> shutdown() {
        // Nothing is stopped; the returned future is already completed with null.
        return CompletableFuture.completedFuture(null);
    }
}
