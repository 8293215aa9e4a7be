/*
 * Wraps a delete query so it runs under big-index rules. It copies the query's SQL, ids and master
 * node, flags its metrics as big index, and hands most steps to the wrapped query. Execution goes
 * through BigIndexQueries, which holds the table slot and checks joins. Unlike the select and
 * add-index wrappers, it initialises the table's insert data store before each index, and after
 * each index it passes that store's modified flag as the first swap argument. beforeSubmit is
 * delegated entirely, so no add slot is taken.
 */
package io.lornelix.server.query;

import io.lornelix.Index;
import io.lornelix.Table;

import java.io.IOException;

class BigIndexQueryDelete extends QueryDelete {

    private final QueryDelete query;

    BigIndexQueryDelete(QueryDelete query) {
        super(query.sql, query.getUniqueId(), query.subId, query.imaster);
        this.query = query;
        query.getMetrics().useBigIndex(true);
    }

    @Override
    public void userExecute(int num) throws IOException {
        // The superclass execution runs inside the slot and checks held by
        // BigIndexQueries.userExecute; the wrapped query's own userExecute is not called.
        BigIndexQueries.userExecute(query, num, super::userExecute);
    }

    @Override
    void beforeUserExecute() {
        query.beforeUserExecute();
    }

    @Override
    void executeQueryOnOneCore() {
        query.executeQueryOnOneCore();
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
    public boolean isKilled() {
        return query.isKilled();
    }

    @Override
    void beforeExecuteQueryIndex(int iIndex) {
        super.beforeExecuteQueryIndex(iIndex);
        // Runs before each index, after the superclass hook.
        query.getSql().getTable().initInsertDataStore();
    }

    @Override
    void afterExecuteQueryIndex(int iIndex) {
        super.afterExecuteQueryIndex(iIndex);
        // For example, an index the delete left unchanged reports false and gets the same
        // swap(false, true) as the select wrapper uses.
        boolean modified = query.getSql().getTable().getIndexes()[iIndex].getInsertDataStore().isModified();
        query.getSql().getTable().getIndexes()[iIndex].swapData(modified, true);
    }

    @Override
    public QueryMetric getMetrics() {
        return query.getMetrics();
    }

    @Override
    void beforeSubmit() {
        query.beforeSubmit();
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
