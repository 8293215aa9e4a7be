/*
 * A singleton entry point that delegates to ChannelsManager. stopAll closes every node channel.
 * runningNodesUpdated reconnects to a new address list, where array position becomes each node's
 * id.
 */
package io.lornelix.server.net;

public class ConnectivityService {
    private static final ConnectivityService INSTANCE = new ConnectivityService();

    private ConnectivityService() {
    }

    public static ConnectivityService instance() {
        return INSTANCE;
    }

    public void stopAll() {
        ChannelsManager.instance().closeAllNodeChannels();
    }

    public void runningNodesUpdated(String[] nodes) throws NetworkManagerException {
        ChannelsManager.instance().initNodes(nodes);
    }
}
