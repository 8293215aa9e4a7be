/*
 * Keeps the outbound channels to the cluster's nodes, indexed three ways: a list in node order, a
 * map by node index and a map by address string. initNodes closes the previous channels and
 * rebuilds all three from an address array. closeAllNodeChannels closes and empties them. Both
 * methods take the same reentrant lock, so initNodes can call closeAllNodeChannels while already
 * holding it. Readers use the concurrent collections without the lock, so they can observe them
 * while a rebuild is under way.
 */
package io.lornelix.server.net;

import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.server.net.ping.PingService;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOutboundInvoker;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

public class ChannelsManager {
    private static final ChannelsManager INSTANCE = new ChannelsManager();

    private final Lock lock = new ReentrantLock();
    private final Map<Integer, Channel> channelsById = new ConcurrentHashMap<>();
    private final Map<String, Channel> channelsByAddress = new ConcurrentHashMap<>();
    private final List<Channel> channels = new CopyOnWriteArrayList<>();

    private ChannelsManager() {
    }

    public static ChannelsManager instance() {
        return INSTANCE;
    }

    public Channel getNodeChannel(int nodeId) {
        return channelsById.get(nodeId);
    }

    /**
     * Returns the live copy-on-write list itself. Any iteration over it sees a fixed snapshot even
     * if initNodes changes it meanwhile.
     */
    public List<Channel> allNodesChannel() {
        return channels;
    }

    /**
     * Builds a fresh list from the id map minus one entry. An index that is not registered
     * excludes nothing.
     */
    public List<Channel> allNodesChannelButOne(int excludedNodeId) {
        return channelsById.entrySet().stream()
                .filter(entry -> excludedNodeId != entry.getKey())
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
    }

    /**
     * This is a live key-set view of the id map, so it changes as nodes are rebuilt.
     */
    public Collection<Integer> allNodeIds() {
        return channelsById.keySet();
    }

    public Map<String, Channel> channelsByAddress() {
        return channelsByAddress;
    }

    public void closeAllNodeChannels() {
        lock.lock();
        try {
            channels.forEach(ChannelOutboundInvoker::close);
            channels.clear();
            channelsById.clear();
            channelsByAddress.clear();
        } finally {
            lock.unlock();
        }
    }

    public void initNodes(String[] nodes) throws NetworkManagerException {
        lock.lock();
        try {
            // Old channels are closed before new ones are opened, so a node listed again gets a
            // new channel rather than reusing its previous one.
            closeAllNodeChannels();

            // A node's position in the array becomes its id. For example, {"a:9000", "b"} yields
            // ids 0 and 1. If opening a channel throws partway through, channels opened so far
            // stay registered, later addresses are not tried, and finally still releases the lock.
            for (int nodeId = 0; nodes.length > nodeId; nodeId++) {
                String nodeAddress = nodes[nodeId];
                Channel channel = openNodeChannel(nodeAddress);
                // Inform the channel what's the node id associated to this channel
                ChannelHelper.setNodeId(channel, nodeId);

                channels.add(channel);
                channelsById.put(nodeId, channel);
                channelsByAddress.put(nodeAddress, channel);
            }
        } finally {
            lock.unlock();
        }
    }

    public static Channel openNodeChannel(String node) throws NetworkManagerException {
        // The address is split at its first colon. "a:9000" gives host "a" and port 9000, while
        // "b" gives host "b" and the configured NODE_PORT. A non-numeric port makes parseInt throw
        // NumberFormatException.
        String host = node.contains(":") ? node.substring(0, node.indexOf(':')) : node;
        int port = extractPort(node);
        Channel channel = NetworkManager.instance().openChannelOrFail(host, port);
        // Ping monitoring starts only after the connection has succeeded, because
        // openChannelOrFail throws otherwise.
        PingService.instance().startPingMonitoring(channel);
        return channel;
    }

    private static int extractPort(String address) {
        return address.contains(":") ? Integer.parseInt(address.substring(address.indexOf(':') + 1)) : ConfBaseOptions.NODE_PORT.getInt();
    }
}
