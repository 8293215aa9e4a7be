/*
 * Maps rows and nodes onto a fixed number of storage partitions read from configuration. Rows are
 * hashed to a partition index, and partitions are split into contiguous blocks of
 * partitionsPerNode per node. getPartitions returns the block owned by this host, or partitions 0
 * to the table's dimension maximum for dimension tables. resetNbPartsByNode must run before the
 * per-node methods, since partitionsPerNode starts at 0.
 */
package io.lornelix.server;

import io.lornelix.VTable;
import io.lornelix.conf.ConfStorageOptions;

import java.util.Arrays;

public class PartitionManager {

    private static final int PARTITION_COUNT = ConfStorageOptions.PARTITIONS.getInt();

    /**
     * Set only by resetNbPartsByNode, and 0 until then.
     */
    private static int partitionsPerNode;

    public static int partitionsPerNode() {
        return partitionsPerNode;
    }

    /**
     * Ceiling division, so every partition has an owner: 10 partitions on 3 nodes gives 4 per
     * node, covering 0-3, 4-7 and 8-9. A nodeCount of 0 throws ArithmeticException.
     */
    public static void resetNbPartsByNode(int nodeCount) {
        int partitions = PARTITION_COUNT / nodeCount;
        if (PARTITION_COUNT % nodeCount != 0) {
            partitions++;
        }
        partitionsPerNode = partitions;
    }

    /**
     * The upper bound is clamped to the partition count, so the last node can get a short block:
     * with 10 partitions and 4 per node, node 2 gets first 8 and last min(12, 10) - 1 = 9.
     */
    public static PartitionRange getPartitions(VTable vt) {
        if (vt.isDimensionTable()) {
            return new PartitionRange(0, vt.getDimensionMaxPartition() - 1);
        }
        int node = Cluster.getInstance().getHost().getNodeIdentifier();
        return new PartitionRange(node * partitionsPerNode,
                                  Math.min((node + 1) * partitionsPerNode, ConfStorageOptions.PARTITIONS.getInt()) - 1);
    }

    /**
     * Same computation with a block size given by the caller instead of the stored one.
     */
    public static PartitionRange getPartitions(VTable vt, int newPartsByNode) {
        if (vt.isDimensionTable()) {
            return new PartitionRange(0, vt.getDimensionMaxPartition() - 1);
        }
        int node = Cluster.getInstance().getHost().getNodeIdentifier();
        return new PartitionRange(node * newPartsByNode,
                                  Math.min((node + 1) * newPartsByNode, ConfStorageOptions.PARTITIONS.getInt()) - 1);
    }

    /**
     * Turns an index within this node's block into a global partition, with no offset for
     * dimension tables: node 2 with 4 per node maps index 1 to 9.
     */
    public static int getAbsolutePartition(VTable vt, int indexPartition) {
        int node = Cluster.getInstance().getHost().getNodeIdentifier();
        return vt.isDimensionTable() ? indexPartition : node * partitionsPerNode() + indexPartition;
    }

    public static int computePartitionIndex(Object[] values) {
        return computePartitionIndex(values, PARTITION_COUNT);
    }

    /**
     * Hashes the values' toString forms as an array, so a null element throws NullPointerException
     * and equal strings from different types land in the same partition.
     * Math.abs(Integer.MIN_VALUE) stays negative, hence the special case returning 0.
     */
    public static int computePartitionIndex(Object[] values, int partitionCount) {
        // Hash partitioning on the string form of the values

        String[] dims = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            dims[i] = values[i].toString();
        }
        int hcode = Arrays.hashCode(dims);
        if (hcode == Integer.MIN_VALUE) {
            return 0;
        }
        return Math.abs(hcode) % partitionCount;
    }

    /**
     * Inverse of the block layout: partition 9 with 4 per node belongs to node 2. Throws
     * ArithmeticException while partitionsPerNode is still 0.
     */
    public static int computeNodeIdForPartitionIndex(int partitionIndex) {
        return partitionIndex / partitionsPerNode;
    }

    /**
     * Inclusive range of partition indexes; getCount gives 3 for first 7 and last 9.
     */
    public static class PartitionRange {

        private final int first;
        private final int last;

        public PartitionRange(int first, int last) {
            this.first = first;
            this.last = last;
        }

        public int getFirst() {
            return first;
        }

        public int getLast() {
            return last;
        }

        public int getCount() {
            return last - first + 1;
        }
    }
}
