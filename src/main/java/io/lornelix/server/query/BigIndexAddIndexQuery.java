/*
 * Wraps an add-index query so it runs under big-index rules. The wrapper copies the query's SQL,
 * ids and master node, flags its metrics as big index, and hands most steps to the wrapped query.
 * userExecute runs the superclass execution through BigIndexQueries, which holds the table's
 * big-index slot and checks joins around it. After each index is processed, its data is swapped.
 * The table's add slot taken in beforeSubmit is released through the runner that end() hands to
 * the wrapped query's end.
 */
package io.lornelix.server.query;

import io.lornelix.Index;
import io.lornelix.Table;

import java.io.IOException;

class BigIndexAddIndexQuery extends QueryAddIndex {

    private final QueryAddIndex query;

    BigIndexAddIndexQuery(QueryAddIndex query) {
        super(query.getSql(), query.getUniqueId(), query.subId, query.imaster);
        this.query = query;
        query.getMetrics().useBigIndex(true);
    }

    @Override
    public void userExecute(int num) throws IOException {
        BigIndexQueries.userExecute(query, num, super::userExecute);
    }

    @Override
    void beforeUserExecute() throws IOException {
        query.beforeUserExecute();
    }

    @Override
    void executeQueryOnOneCore() throws IOException {
        query.executeQueryOnOneCore();
    }

    @Override
    void beforeSubmit() {
        // The table-level add slot is taken before the normal submission steps; endComplete
        // releases it.
        query.getSql().getTable().getBigIndex().acquireBigIndexAddSlot();
        super.beforeSubmit();
    }

    @Override
    public boolean isKilled() {
        return query.isKilled();
    }

    @Override
    void beforeExecuteQueryIndex(int iIndex) {
        super.beforeExecuteQueryIndex(iIndex);
    }

    @Override
    void afterExecuteQueryIndex(int iIndex) {
        super.afterExecuteQueryIndex(iIndex);
        // Each index is swapped with false and true once processed; unlike the delete wrapper, no
        // modified flag is passed.
        query.getSql().getTable().getIndexes()[iIndex].swapData(false, true);
    }

    @Override
    public void end(Runnable runner) {
        try {
            BigIndexQueries.afterUserExecute(query);
            query.end(runner);
        } finally {
            // The wrapper is unregistered even if ending the wrapped query throws.
            unregisterQuery();
        }
    }

    @Override
    public void end() {
        // Passes the add-slot release as the runner given to the wrapped query's end.
        end(this::endComplete);
    }

    private void endComplete() {
        query.getSql().getTable().getBigIndex().releaseBigIndexAddSlot();
    }

    @Override
    public QueryMetric getMetrics() {
        return query.getMetrics();
    }

    @Override
    protected void customEnd() {
        query.customEnd();
    }

    @Override
    protected void customEndQuery() {
        query.customEndQuery();
    }

    @Override
    protected void customClearQuery() {
        query.customClearQuery();
    }

    @Override
    protected void executeQueryIndex(Table table, Index index) throws IOException {
        query.executeQueryIndex(table, index);
    }

    @Override
    protected void customCheckStatus() {
        query.customCheckStatus();
    }
}
