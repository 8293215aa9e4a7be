package io.lornelix.server;

import io.lornelix.server.net.ChannelsManager;
import io.lornelix.server.result.ResultSupplier;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * This class help to send row to host or several nodes of the cluster.
 */
public final class SendRowHelper {

    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private SendRowHelper() {
    }

    /**
     * Send a row to requester (or to all nodes).
     *
     * @param sendRowSession session used to send the rows
     * @param row            row to be send
     * @param selectOnOneNode if true row is sent to one node. if false is
     *                        sent to all nodes.
     *
     * @throws IOException for any exception about network
     */
    public static void sendRow(SendRowSession sendRowSession,
                               Object[] row,
                               boolean selectOnOneNode
    ) throws IOException {
        // With selectOnOneNode this is only the local node's id; otherwise it is every id known to
        // ChannelsManager.
        Collection<Integer> nodeIds = computeNodeIds(selectOnOneNode);
        for(int nodeId : nodeIds) {
            sendRowSession.sendRow(nodeId, row);
        }
    }

    /**
     * Send rows of resultSupplier to requester (or to all nodes).
     *
     * @param sendRowSession session used to send the rows
     * @param resultSupplier resultSupplier that contains data to send.
     * @param selectOnOneNode if true row is sent to one node. if false is
     *                        sent to all nodes.
     *
     * @throws IOException for any exception about network
     */
    public static void sendRow(SendRowSession sendRowSession,
                               ResultSupplier resultSupplier,
                               boolean selectOnOneNode
    ) throws IOException {

        Collection<Integer> nodeIds = computeNodeIds(selectOnOneNode);

        int nbBlocks = resultSupplier.blockCount();
        // A batch of zero rows writes no bytes, but it still opens the stream to each target node,
        // so every node gets a stream even when there is no data.
        if (0 == nbBlocks) { // If no result, send an empty row.
            sendEmptyRows(sendRowSession, nodeIds);
        }else {
            for (int i = 0; i < nbBlocks; i++) {
                // Each block is fetched once and the same list is then sent to every target node.
                List<Object[]> subList = resultSupplier.fetchByBlock(i);

                for (int nodeId : nodeIds) {
                    sendRowSession.sendRow(nodeId, subList, 0, subList.size());
                }
            }
        }
    }

    public static void sendEmptyRows(SendRowSession sendRowSession
                                    , boolean selectOnOneNode
    ) throws IOException {

        Collection<Integer> nodeIds = computeNodeIds(selectOnOneNode);

        sendEmptyRows(sendRowSession, nodeIds);
    }

    private static void sendEmptyRows(SendRowSession sendRowSession
                                    , Collection<Integer> nodeIds
    ) throws IOException {

        for (int nodeId : nodeIds) {
            // With nb 0 no row is written, but session() still opens and registers this node's
            // stream.
            sendRowSession.sendRow(nodeId, Collections.emptyList(), 0, 0);
        }
    }

    /**
     * Send rows of resultSupplier to all nodes by sharing the result between nodes.
     * If selectOnOneNode is used, rows are only sent to one node.
     *
     * @param sendRowSession session used to send the rows
     * @param resultSupplier resultSupplier that contains data to send.
     * @param selectOnOneNode select only on node
     * @param allData send all data to all nodes. Otherwise each node receives a part of each block.
     *
     * @throws IOException for any exception about network
     */
    public static void sendRowSplit(SendRowSession sendRowSession,
                                    ResultSupplier resultSupplier,
                                    boolean selectOnOneNode, boolean allData
    ) throws IOException {

        // When selectOnOneNode is true, allData is ignored.
        if (selectOnOneNode) {
            sendRowSplitToOneNode(sendRowSession, resultSupplier);
        }else {
            sendRowSplitToAllNodes(sendRowSession, resultSupplier, allData);
        }
    }
    /**
     * Send row to only one node.
     *
     * @param sendRowSession session used to send the rows
     * @param resultSupplier resultSupplier that contains data to send.
     * @throws IOException for any exception about network
     */
    private static void sendRowSplitToOneNode(SendRowSession sendRowSession,
                                              ResultSupplier resultSupplier
    ) throws IOException {

        final int nbBlocks = resultSupplier.blockCount();

        if(nbBlocks == 0) { // If no result, send an empty row.
            // Only the local node is targeted; ChannelsManager is not consulted in this mode.
            sendRowSession.sendRow(Cluster.getInstance().getHost().getNodeIdentifier(),
                                   Collections.emptyList(), 0, 0
                                  );

        }else {
            for (int i = 0; i < nbBlocks; i++) {
                final List<Object[]> subList = resultSupplier.fetchByBlock(i);
                sendRowSession.sendRow(Cluster.getInstance().getHost().getNodeIdentifier(),
                                       subList, 0, subList.size()
                                      );
            }
        }
    }

    /**
     * Send rows of resultSupplier to all nodes by sharing the result between nodes.
     *
     * @param sendRowSession session used to send the rows
     * @param resultSupplier resultSupplier that contains data to send.
     * @param allData send all data to all nodes. Otherwise each node receives a part of each block.
     *
     * @throws IOException for any exception about network
     */
    private static void sendRowSplitToAllNodes(SendRowSession sendRowSession,
                                               ResultSupplier resultSupplier,
                                               boolean allData
    ) throws IOException {

        final int nbBlocks = resultSupplier.blockCount();

        Collection<Integer> nodes = ChannelsManager.instance().allNodeIds();

        // Every node gets an empty batch so that each of them has an open stream.
        if (nbBlocks == 0) {
            for (int node : nodes) {
                sendRowSession.sendRow(node, Collections.emptyList(), 0, 0);
            }
        }else {
            if (allData) { // send all data to all nodes.
                for (int i = 0; i < nbBlocks; i++) {
                    List<Object[]> subList = resultSupplier.fetchByBlock(i);
                    for (int node : nodes) {
                        sendRowSession.sendRow(node, subList, 0, subList.size());
                    }
                }
            }else { // share mode: send one a part for each node.
                for (int i = 0; i < nbBlocks; i++) {
                    /* Cumulative offset */
                    int start = 0;
                    final List<Object[]> subList = resultSupplier.fetchByBlock(i);
                    // This is the slice size per node, rounded up. For example, 10 rows over 3
                    // nodes gives inc 4, so the slices are 4, 4 and 2.
                    int inc = (int) Math.ceil((double) subList.size() / nodes.size());
                    // An empty block gives ceil(0 / n) = 0. Raising it to 1 still yields nb 0 for
                    // every node.
                    if (inc < 1) {
                        inc = 1;
                    }
                    for (int node : nodes) {
                        // Later nodes may get a short or empty slice. For example, 5 rows over 4
                        // nodes give slices of 2, 2, 1 and 0. Every node is still called, so each
                        // has a stream.
                        int nb = Math.min(inc, subList.size() - start);
                        if (nb < 0) {
                            nb = 0;
                        }
                        sendRowSession.sendRow(node, subList, start, nb);

                        // Slices follow each other without overlap. start is reset for every
                        // block, so each block is split on its own.
                        start += nb;
                    }
                }
            }
        }
    }

    /**
     * Returns a singleton of the local node id or all node ids; see myNodeId and ChannelsManager.
     */
    private static Collection<Integer> computeNodeIds(boolean selectOnOneNode) {

        if (selectOnOneNode) {
            return Collections.singletonList(myNodeId());
        }else {
            return ChannelsManager.instance().allNodeIds();
        }
    }

    private static int myNodeId() {
        return Cluster.getInstance().getHost().getNodeIdentifier();
    }
}
