/*
 * Routes rows being loaded into a table toward cluster nodes. For tables with joins, insertRow
 * cleans the row, computes its calculated fields and submits it to the pre-join executor with
 * doInsert as the callback; for other tables it calls doInsert directly. doInsert extracts dims
 * and values and picks a partition from the dims. It then passes the row to the InsertRowsOutput
 * once per node or once for the partition's node, and records timing with MonitorLoading.
 */
package io.lornelix.server;

import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.ValueConverter;
import io.lornelix.joins.JoinTask;
import io.lornelix.joins.PreJoinExecutor;
import io.lornelix.joins.PreJoinSession;

import java.io.IOException;

public class InsertRowsHelper {

    @FunctionalInterface
    public interface InsertRowsOutput {
        /**
         * Receives one routed row with its partition index and target node; doSync is true only
         * for the copies sent to every node of an ALL_DATA_ON_NODE table.
         */
        void sendInsert(VTable vtable, Table table, Object[] aggregates, Object[] countDistinct, long nbLines, int requestId, ValueConverter vc, Object[] dims, Object[] values, int ipart, int inode, boolean doSync) throws IOException;
    }

    private final InsertRowsOutput insertRowsOutput;

    public InsertRowsHelper(InsertRowsOutput insertRowsOutput) {
        this.insertRowsOutput = insertRowsOutput;
    }

    /**
     * Derives dims and values from the row and hands them with the row to computeCalc, so
     * calculated fields are done before the join runs.
     */
    private static void preJoinComputeCalc(ValueConverter vc, Table table, Object[] row) {
        Object[] dims = vc.extractDims(table, row);
        Object[] values = vc.extractValues(table, row, true);
        vc.computeCalc(table, dims, values, row);
    }

    public void insertRow(PreJoinSession session, VTable vtable, Table table, Object[] row, long nbLines, int requestId, ValueConverter vc) throws IOException {
        table.ensureJoinBuilded();
        // A table with joins is cleaned and its calculated fields are computed before being handed
        // to the join executor, once for each of the nbLines rows it stands for. doInsert then runs
        // as the join callback, so the row is not sent here.
        if (!table.getJoins().isEmpty()) {
            table.cleanupValues(row);
            preJoinComputeCalc(vc, table, row);
            // Example: nbLines 3 submits three join executions that all share the same row array.
            for (long n = 0; n < nbLines; n++) {
                JoinTask.JoinExecution je = new JoinTask.JoinExecution(session.tableComputing(table), this::doInsert, vtable, table, requestId, row);
                PreJoinExecutor.getInstance().submitJoin(je);
            }
            return;
        }

        doInsert(vtable, table, row, null, null, nbLines, requestId, vc); //Value aggregates are already integrated in the row
    }


    /**
     * Aggregate form: it submits one join execution per call. External vtables skip the join path
     * even when the table has joins and go straight to doInsert with their aggregates.
     */
    public void insertRow(PreJoinSession session, VTable vtable, Table table, Object[] row, Object[] aggregates, Object[] countDistinct, int requestId, ValueConverter vc) throws IOException {
        table.ensureJoinBuilded();
        if (!vtable.isExternal() && !table.getJoins().isEmpty()) {
            table.cleanupValues(row);
            preJoinComputeCalc(vc, table, row);
            JoinTask.JoinExecution je = new JoinTask.JoinExecution(session.tableComputing(table), this::doInsert, vtable, table, requestId, row);
            PreJoinExecutor.getInstance().submitJoin(je);
            return;
        }
        doInsert(vtable, table, row, aggregates, countDistinct, requestId, vc);
    }

    /**
     * Forwards with nbLines 1.
     */
    public void doInsert(VTable vtable, Table table, Object[] row, Object[] aggregates, Object[] countDistinct, int requestId, ValueConverter vc) throws IOException {
        doInsert(vtable, table, row, aggregates, countDistinct, 1, requestId, vc);
    }

    //DO NOT CALL DIRECTLY, CALL insertRow FIRST
    public void doInsert(VTable vtable, Table table, Object[] row, Object[] aggregates, Object[] countDistinct, long nbLines, int requestId, ValueConverter vc) throws IOException {
        // now times the whole send, while now2 times only the routing and output that follow
        // extraction; both go to MonitorLoading.addSend.
        long now = System.nanoTime();
        Object[] dims = vc.extractDims(table, row);
        Object[] values = vc.extractValues(table, row);
        vc.updateDimAndValuesFromCalcFields(table, dims,values);
        long now2 = System.nanoTime();
        int inode;
        // The partition index is computed before the branch because both paths pass it to
        // sendInsert.
        int ipart = PartitionManager.computePartitionIndex( dims);
        if (table.hasFlag(Table.Flag.ALL_DATA_ON_NODE)) {
            // When this condition fails, the row is not sent to any node.
            if (!vc.isAddIndex() || Cluster.getInstance().getHost().isPrimaryMaster()) {//only AggIndex and Master when insert
                // One copy per node, node ids 0 to nodeCount-1, each marked doSync.
                for (int n = 0; n < Client.get().getNodeCount(); n++) {
                    insertRowsOutput.sendInsert( vtable, table, aggregates, countDistinct, nbLines, requestId, vc, dims, values, ipart, n, true);
                }
            }
        } else {
            // Other tables go only to the node that owns the partition, without sync.
            inode = PartitionManager.computeNodeIdForPartitionIndex( ipart);
            insertRowsOutput.sendInsert( vtable, table, aggregates, countDistinct, nbLines, requestId, vc, dims, values, ipart, inode, false);
        }

        long end = System.nanoTime();
        MonitorLoading.getInstance().addSend(end-now, end-now2);
    }
}
