/*
 * Wraps a select query so it runs under big-index rules. It copies the query's SQL, ids and master
 * node, flags its metrics as big index, and delegates selection, printing and the lifecycle hooks
 * to the wrapped query, so results and state stay in that query. Execution goes through
 * BigIndexQueries, which loads the table, holds its big-index slot and rejects unsupported joins.
 * After each index is processed its data is swapped, and ending clears join busy flags, ends the
 * wrapped query and unregisters the wrapper.
 */
package io.lornelix.server.query;

import io.lornelix.Index;
import io.lornelix.Table;
import io.lornelix.tree.Line;

import java.io.IOException;

class BigIndexQuerySelect extends QuerySelect {

    private final QuerySelect query;

    BigIndexQuerySelect(QuerySelect query) {
        super(query.sql, query.getUniqueId(), query.subId, query.imaster, false);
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
    void printAll(Line line, int nb) throws IOException {
        // Output goes through the wrapped query, which holds the query state.
        query.printAll(line, nb);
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
    }

    @Override
    void afterExecuteQueryIndex(int iIndex) {
        super.afterExecuteQueryIndex(iIndex);
        // Swaps the processed index with false and true, the same call the add-index wrapper
        // makes.
        query.getSql().getTable().getIndexes()[iIndex].swapData(false, true);
    }

    @Override
    void executeSelect(Index index, Line line) throws IOException {
        query.executeSelect(index, line);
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
    protected void customEndQuery() throws IOException {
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
