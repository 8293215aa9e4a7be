/*
 * Sends messages over the node channels held by ChannelsManager: to one node id, to a random node,
 * to every node, or to all but one. Each send is an asynchronous writeAndFlush. Node-addressing
 * methods return how many channels a write was started on, not how many succeeded. Outcomes reach
 * callers only through the listeners they pass. createRoundRobinNodeSupplier snapshots the node
 * ids once and rotates over them.
 */
package io.lornelix.server.net;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;

import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntSupplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetworkService {
    private static final Logger LOGGER = LogManager.getLogger(NetworkService.class);
    private static final Random RANDOM = new Random();
    private static final NetworkService INSTANCE = new NetworkService();

    public static NetworkService instance() {
        return INSTANCE;
    }

    /**
     * A context write starts at that handler's position, so outbound handlers after it in the
     * pipeline are skipped. A channel write starts at the tail and passes through every encoder.
     */
    public ChannelFuture send(ChannelHandlerContext context, Object message) {
        return context.writeAndFlush(message);
    }

    public ChannelFuture send(Channel channel, Object message) {
        return channel.writeAndFlush(message);
    }

    public void send(Channel channel, Object message, ChannelFutureListener channelFutureListener) {
        send(channel, message).addListener(channelFutureListener);
    }

    public int sendToNode(int nodeId, Object message) {
        Channel nodeChannel = ChannelsManager.instance().getNodeChannel(nodeId);
        // An unknown node index is reported by a warning and a return of 0, never by an exception.
        if (null == nodeChannel) {
            LOGGER.warn("No channel found for node {}, cannot send message: {}", nodeId, message.getClass());
            return 0;
        }

        send(nodeChannel, message);
        return 1;
    }

    public int sendToNode(int nodeId, Object message, ChannelFutureListener channelFutureListener) {
        Channel nodeChannel = ChannelsManager.instance().getNodeChannel(nodeId);
        if (null == nodeChannel) {
            LOGGER.warn("No channel found for node {}, cannot send message: {}", nodeId, message.getClass());
            return 0;
        }

        send(nodeChannel, message).addListener(channelFutureListener);
        return 1;
    }

    public int sendToOneRandomNode(Object message, ChannelFutureListener channelFutureListener) {
        List<Channel> channels = ChannelsManager.instance().allNodesChannel();
        if (channels.isEmpty()) {
            return 0;
        }

        // The index is drawn uniformly from 0 to size minus 1, so each registered channel is
        // equally likely.
        Channel channel = channels.get(RANDOM.nextInt(channels.size()));
        send(channel, message).addListener(channelFutureListener);
        return 1;
    }

    public int sendToAllNodes(Object message, ChannelFutureListener channelFutureListener) {
        int channelCount = 0;
        // The copy-on-write list is iterated as a snapshot, so the count is exactly the number of
        // writes started on it.
        for (Channel channel : ChannelsManager.instance().allNodesChannel()) {
            channelCount++;
            send(channel, message).addListener(channelFutureListener);
        }

        return channelCount;
    }

    public int sendToAllNodesButOne(int excludedNodeId, Object message, ChannelFutureListener channelFutureListener) {
        int channelCount = 0;
        // This iterates a freshly built list, so node changes during the loop do not affect it.
        for (Channel channel : ChannelsManager.instance().allNodesChannelButOne(excludedNodeId)) {
            channelCount++;
            send(channel, message).addListener(channelFutureListener);
        }

        return channelCount;
    }

    public IntSupplier createRoundRobinNodeSupplier() {
        // Node ids are copied at call time, so nodes registered afterwards are never returned by
        // this supplier. An empty id set makes the first call divide by zero and throw
        // ArithmeticException.
        int[] nodeIds = ChannelsManager.instance().allNodeIds().stream().mapToInt(i -> i).toArray();
        AtomicLong counter = new AtomicLong();
        return () -> {
            // A long counter keeps the modulo non-negative across far more calls than an int would
            // allow. For ids [0, 1, 2] in the array, successive calls return 0, 1, 2, 0.
            long index = counter.getAndIncrement() % nodeIds.length;
            return nodeIds[(int) index];
        };
    }
}
