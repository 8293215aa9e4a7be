/*
 * Shared helpers for running queries against big-index tables. buildBigIndexQuery picks the
 * wrapper class by query type. The wrappers call userExecute, which skips queries already in
 * error, loads the table, holds the table's big-index slot while it validates joins, marks joined
 * tables busy and runs the real execution. afterUserExecute clears those busy flags when a wrapper
 * ends. executeAction gives a single action temporary access to one index's data. The enable flag
 * comes from storage configuration and can be replaced at runtime.
 */
package io.lornelix.server.query;

import io.lornelix.Index;
import io.lornelix.Swap;
import io.lornelix.Table;
import io.lornelix.conf.ConfStorageOptions;
import io.lornelix.tree.Join;
import io.lornelix.tree.SQL;

import java.io.IOException;

public class BigIndexQueries {

    /**
     * Mutable static; overrideBigIndexEnable replaces it at runtime.
     */
    public static boolean BIG_INDEX_ENABLE = ConfStorageOptions.BIG_INDEX_ENABLE.getBoolean();

    public static QueryCommon buildBigIndexQuery(QueryCommon query) {
        // Any query that is neither add-index nor delete is cast to QuerySelect, so another type
        // throws ClassCastException.
        if (query instanceof QueryAddIndex) {
            return new BigIndexAddIndexQuery((QueryAddIndex) query);
        } else if (query instanceof QueryDelete) {
            return new BigIndexQueryDelete((QueryDelete) query);
        }
        else {
            return new BigIndexQuerySelect((QuerySelect) query);
        }
    }

    public static void overrideBigIndexEnable(String value) {
        BIG_INDEX_ENABLE = Boolean.parseBoolean(value);
        // Swap is reinitialised right after the flag changes.
        Swap.init(false);
    }

    public static boolean useBigIndex(SQL sql) {
        if (sql.getTable() == null) {
            return false;
        }
        // The table's state is refreshed before it is read, so the answer reflects the table as it
        // is now.
        sql.getTable().updateBigIndexState();
        return sql.getTable().isBigIndex();
    }

    /**
     * No-op for tables that are not big-index. Acquires slot, read lock, then unswap. In finally
     * the read lock is released before the swap, which takes the index's write lock itself.
     */
    public static void executeAction(Table table, Index index, Runnable r) {
        if (!table.isBigIndex()) {
            return;
        }
        try {
            index.acquireBigIndexSlot();
            index.readLock();
            index.unswapData(true);
            r.run();
        } finally {
            index.readUnlock();
            index.swapData(false, false);
            index.releaseBigIndexSlot();
        }
    }

    static void userExecute(QueryCommon query, int num, UserExecuteFunction userExecuteFunction) throws IOException {
        // A query already in error does no work and takes no slot.
        if (query.inError()) {
            return;
        }
        // Loading happens before the slot is taken, and a load IOException reaches the caller
        // instead of becoming the query's error.
        loadTableIfNeeded(query);
        Table table = query.getSql().getTable();
        try {
            if (table != null) {
                table.getBigIndex().acquireBigIndexSlot();
            }

            // Checked after the slot is acquired, so a query killed while waiting returns without
            // running; the finally block still releases the slot.
            if (query.isKilled()) {
                return;
            }
            checkQuery(query);
            // Flags set here are cleared only by afterUserExecute, which the wrappers call from
            // end; a failed check throws before any flag is set.
            setJoinTableBusyFlag(query, true);
            userExecuteFunction.userExecute(num);    // Call method to treat query on indexes
        } catch (IOException e) {
            // Validation and execution errors become the query's error instead of propagating.
            query.setError(e.getMessage());
            return;
        } finally {
            if (table != null) {
                table.getBigIndex().releaseBigIndexSlot();
            }
        }
    }

    static void afterUserExecute(QueryCommon query) {
        setJoinTableBusyFlag(query, false);
    }

    private static void loadTableIfNeeded(QueryCommon query) throws IOException {
        Table table = query.getSql().getTable();
        if (table != null) {
            table.loadIfNeed();
        }
    }

    private static void setJoinTableBusyFlag(QueryCommon query, boolean value) {
        if (canExploreJoins(query)) {
            for (Join join : query.getSql().getJoins()) {
                final Table index = join.getIndex();
                index.setFlag(Table.Flag.BUSY, value);
            }
        }
    }

    private static void checkQuery(QueryCommon query) throws IOException {
        // Add-index into a table that has joins is rejected outright on a big-index table.
        if (query.isAddIndex() && query.getSql().getTableToInsert().hasJoin()) {
            throw new IOException("Prejoin index on big index is not supported");
        }

        if (canExploreJoins(query)) {
            for (Join join : query.getSql().getJoins()) {
                final Table index = join.getIndex();
                // When the main table is big index, a join to a dimension table passes and a join
                // to any other table fails.
                if (!index.getVTable().isDimensionTable() && query.getSql().getTable().isBigIndex()) {
                    throw new IOException("Unable to join 2 tables with big index");
                }
            }
        }
    }

    private static boolean canExploreJoins(QueryCommon query) {
        // Joins are explored only when the SQL reports joins and the list is present, so a null
        // list is never iterated.
        return query.getSql().hasJoin() && query.getSql().getJoins() != null;
    }

    @FunctionalInterface
    interface UserExecuteFunction {
        void userExecute(int num) throws IOException;
    }
}
