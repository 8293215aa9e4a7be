/*
 * Runs a SELECT or UNION sub-request against one index on this node and streams its result lines
 * to the master node. executeSelect first scans index rows and tests the dimension part of the
 * WHERE clause, optionally jumping ahead through per-dimension jump tables. Rows that need stored
 * column values are collected into a bitmap and then read back bucket by bucket. Non-grouped rows
 * are written at once through QuerySelectOutput until the LIMIT raises the shared stop flag, while
 * grouped rows accumulate in groupByResult and are written later by merge from customEndQuery.
 * customEnd closes the output and sends a finish message carrying the line count, the error and
 * the metrics.
 */
package io.lornelix.server.query;

import io.lornelix.Index;
import io.lornelix.KillQueryManager;
import io.lornelix.OrderByHelper;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.collection.ArrayByte;
import io.lornelix.collection.ArrayInt;
import io.lornelix.column.Bucket;
import io.lornelix.column.BucketStats;
import io.lornelix.conf.ConfLimitOptions;
import io.lornelix.conf.ConfMonitoringOptions;
import io.lornelix.conf.ConfSpillOptions;
import io.lornelix.metric.SizeLimitError;
import io.lornelix.server.Cluster;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.SelectFinishResponse;
import io.lornelix.server.spill.LineEntry;
import io.lornelix.tree.Line;
import io.lornelix.tree.Result;
import io.lornelix.tree.Results;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.tree.ValStr;
import io.lornelix.tree.Values;
import io.lornelix.tree.parsers.ParserUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.roaringbitmap.RoaringBitmap;

class QuerySelect extends QueryCommon {

    private static final Logger LOGGER = LogManager.getLogger(QuerySelect.class);

    /**
     * Counts lines toward the LIMIT through stopOnLimit; handleNoLines reads it to detect that
     * nothing was produced. addAndGet keeps concurrent increments from being lost.
     */
    private final AtomicInteger nbResults = new AtomicInteger();

    /**
     * Receives every written line; customEnd closes it and reports its lineCount to the master.
     */
    private final QuerySelectOutput output;

    /**
     * Accumulates grouped aggregates during the scan. merge drains it, customCheckStatus measures
     * its memory against the result limit, and customClearQuery clears it.
     */
    protected final GroupByResult groupByResult;

    /**
     * Raised by stopOnLimit once the LIMIT is reached; the bucket loop in executeSelect checks it
     * before reading each bucket.
     */
    volatile boolean stop = false;

    /**
     * Ensures the placeholder aggregate row from handleNoLinesWithAggregates is added at most once
     * for this query.
     */
    private volatile boolean alreadySendEmptyLines = false;

    QuerySelect(SQL sql, int queryId, int subId, int imaster) {
        this(sql, queryId, subId, imaster, false);
    }

    /**
     * forbidSpill is handed to GroupByResult; the shorter constructor passes false.
     */
    QuerySelect(SQL sql, int queryId, int subId, int imaster, boolean forbidSpill) {
        super(sql, queryId, subId, imaster);
        output = QuerySelectOutput.createQuerySelectOutput(sql, imaster, queryId, subId);
        groupByResult = new GroupByResult(sql, forbidSpill);
    }

    /**
     * Stores the limit message as the query error and kills the query; that error later travels in
     * the finish response and makes incrementSubRequestFinishedOnError fire.
     */
    protected void onLimitReached(SizeLimitError error) {
        this.error = error.getErrorMesssage();
        KillQueryManager.kill(getUniqueId(), sql.getUser(), this.error);
    }

    /**
     * Charges the in-memory size of a trashable table once against the temporary size limit,
     * refreshing the size first; a size of zero or less is not charged. If the charge exceeds the
     * allowance, addAndCheck yields an error and the query is killed.
     */
    protected void initQueryTableSize() {
        VTable table = sql.getVTable();
        if (isTrashable(table)) {
            table.getMemory().updateMemorySize();
            long size = table.getMemory().getMemorySize();
            if (size > 0) {
                this.tempSizeChecker.addAndCheck(size).ifPresent(this::onLimitReached);
            }
        }
    }

    @Override
    void beforeSubmit() {
        super.beforeSubmit();
        initQueryTableSize();
    }

    @Override
    protected void customEnd() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Send Select Finish on query %d,%d", this.getUniqueId(), this.subId));
        }

        // The output is closed before the response is built, so that a close failure recorded by
        // closeOutput can be part of the reported error.
        closeOutput();

        SelectFinishResponse.MetricsInfo metricsInfo = SelectFinishResponse.MetricsInfo.newBuilder()
                .setEvictionCount(metrics.getNbEvictions())
                .setMemoryUsage(metrics.getMemoryUsage())
                .setLineReadFromBucketCount(metrics.getReadLinesFromBuckets().get())
                .setDiskUsage(metrics.getDiskUsage())
                .setFreezeDuration(metrics.getFreezeDuration())
                .setUseBigIndex(metrics.useBigIndex())
                .build();

        // We use a new message to include metrics about the query
        SelectFinishResponse selectFinishResponse = SelectFinishResponse.newBuilder()
                .setRequestUniqueId(getUniqueId())
                .setSubRequestId(subId)
                .setSentLineCount(output.lineCount())
                .setErrorMessage(null == this.error ? "" : this.error)
                .setMetricInfo(metricsInfo)
                .build();
        // The finish response goes to the master node that issued the request, identified by the
        // unique id and subId.
        NetworkService.instance().sendToNode(getMasterNodeId(), selectFinishResponse);

        // Runs after the response is sent; it only has an effect when an error message is set.
        incrementSubRequestFinishedOnError();

    }

    /**
     * A close failure is logged, and it becomes the query error only when no earlier error exists,
     * so the first error message is kept.
     */
    private void closeOutput() {
        try {
            output.close();
        } catch (IOException e) {
            LOGGER.error("Failed to successfully close query-select-output", e);
            if (null == getError()) {
                this.setError("Failed to successfully terminate select-query: '" + e.getMessage() + "'");
            }
        }
    }

    @Override
    protected void customEndQuery() throws IOException {

        // Only grouped queries without an error need a merge; non-grouped lines were already
        // written during the scan.
        if (sql.isGroup() && this.error == null) {
            long startMerge = System.nanoTime();
            merge();
            if (this.printQueryMetrics && LOGGER.isInfoEnabled()) {
                long endMerge = (System.nanoTime() - startMerge) / 1000000L;
                LOGGER.info("Local merge operation took " + endMerge + " ms for " + this.groupByResult.size() + " elements.");
            }
            if (LOGGER.isInfoEnabled() && ConfSpillOptions.SPILL_STATISTICS.getBoolean()) {
                LOGGER.info("Query stats:\n" + this.groupByResult.formatCacheMetrics());
            }
        }
        printMetrics();
        // These values are what customEnd reads back into the MetricsInfo of the finish response.
        metrics.setMemoryUsage(getMaximumSize());
        metrics.setNbEvictions(this.groupByResult.numberOfEvictionOnDisk());
        metrics.setDiskUsage(this.groupByResult.diskUsage());

    }

    @Override
    protected void customClearQuery() {
        this.groupByResult.clear();
    }

    @Override
    void beforeUserExecute() {
        // No op
    }

    @Override
    void executeQueryOnOneCore() {
        // No op
    }

    @Override
    protected void executeQueryIndex(Table table, Index index) throws IOException {
        // One Line bound to this index is reused for every row, with a Values holder sized to the
        // table's value count.
        Line line = new Line(sql, index);
        line.values = new Values(table.getValueCount());

        // Only SELECT and UNION are executed; any other operation is logged and writes no lines.
        switch (sql.getOperation()) {

            case SELECT:
            case UNION:
                executeSelect(index, line);
                break;

            default:
                LOGGER.error("Unexpected operation: {}, only SELECT or UNION are expected; query ignored", sql.getOperation());
                break;
        }
    }

    @Override
    protected void customCheckStatus() {
        // Rechecks the group-by memory against the result size limit; if the limit is exceeded,
        // the query is killed through onLimitReached.
        this.resultSizeChecker.updateAndCheck(this.groupByResult.memoryUsage()).ifPresent(this::onLimitReached);
    }

    /**
     * Runs in two phases: an index scan that filters on dimensions and either handles rows
     * directly or marks them for bucket reading, then, when needStore is set, a pass over the
     * marked buckets that applies the column filters. handleNoLines runs at the end of both
     * phases.
     */
    void executeSelect(final Index index, final Line line) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Execute select %d,%d ", this.getUniqueId(), this.subId));
        }
        boolean canSkip = true;
        boolean canSkipWhere = true;

        // Dimension tables enable jumping only when there are dimensions to jump on; otherwise
        // both flags start true and are cleared by the checks below.
        if (sql.getVTable().isDimensionTable()) {
            canSkip = sql.nextDimIds.length > 0;
            canSkipWhere = sql.whereDimIds.length > 0;
        }

        // Test if the next keys can be skipped
        for (final int dimId : sql.nextDimIds) {
            // A single dimension without a jump table disables jumping on the next keys.
            if (index.getJump(dimId) == null) {
                canSkip = false;
            }
        }

        for (final int dimId : sql.whereDimIds) {
            if (index.getJump(dimId) == null) {
                canSkipWhere = false;
            }
        }

        // Force canSkip to false if the query is not grouped or is a subquery
        if (!sql.isGroup() || index.table.isSubQuery()) {
            // Ungrouped queries and subquery tables always advance row by row. With canSkip set
            // and no next dimensions, nextRow returns size_vrows, so calc receives the whole
            // remaining range at once.
            canSkip = false;
        }

        // Initiate jumping using the next keys, if needed
        int[] ipos = null;
        if (canSkip || canSkipWhere) {
            // ipos is indexed by dimension id and holds each dimension's current position in its
            // jump table. It starts at 1, so entry 0 is never examined.
            ipos = new int[sql.table.nbDims];
            Arrays.fill(ipos, 1);
        }

        Bucket[] buckets;
        RoaringBitmap bitRowIds;
        // When column values must be read from storage, buckets is indexed by bucket number and
        // gets each bucket holding at least one selected row, and bitRowIds gets the selected row
        // positions.
        if (sql.needStore) {
            buckets = new Bucket[index.vbuckets.size()];
            bitRowIds = new RoaringBitmap();
        } else {
            buckets = null;
            bitRowIds = null;
        }

        // Scratch key buffer sized to one index row, reused by groupByResult and by the
        // empty-result path.
        ArrayByte selKey = new ArrayByte().init(index.getRowSize());

        // Loop over all index lines
        int irow = 0;
        int selectedLines = 0;
        final BucketStats stats = new BucketStats(index.getDirectoryPath());
        long start = System.nanoTime();
        // The index scan runs only when no columns are selected or when rows must be read from
        // buckets; otherwise the scan is skipped and only handleNoLines can produce output.
        if (sql.columnIds.length == 0 || buckets != null) {
            int count = index.getCount();
            while (irow < count) {

                // Rows whose aggregate count is zero are skipped.
                if (index.getCountAggregate(irow) == 0) {
                    irow++;
                    continue;
                }

                // Test on index key
                line.pkey = index.getIndexKeyPosition(irow);
                if (!sql.testWhere(line, sql.getWhere().getDimensions())) {
                    // A rejected row lets the scan jump to the next row where a WHERE dimension
                    // changes, when jump tables allow it; otherwise it moves to the following row.
                    irow = canSkipWhere ? nextRow(index, ipos, sql.whereDimIds, irow) : irow + 1;

                    continue;
                }
                checkStatus();
                ++selectedLines;

                if (sql.needStore) {
                    bitRowIds.add(index.getRowPosition(irow));
                    int nbucket = index.getBucket(irow);
                    // Assigning by bucket number leaves each bucket stored once, however many of
                    // its rows are selected.
                    buckets[nbucket] = index.vbuckets.get(nbucket);
                    irow++;
                } else {
                    // The range [irow, nextRow) ends where a next-dimension value changes, so a
                    // grouped query aggregates that whole range in one calc call.
                    final int nextRow = canSkip ? nextRow(index, ipos, sql.nextDimIds, irow) : irow + 1;

                    if (sql.isGroup()) {
                        groupByResult.calc(line, selKey, irow, nextRow);
                    } else {
                        for (int i = irow; i < nextRow && i < index.size_vrows; i++) {
                            // Each row is printed as many times as its aggregate count, capped at
                            // the limit. For example, a count of 5 with LIMIT 3 prints 3 lines,
                            // then stopOnLimit(3) reaches 3 >= 3 and the scan returns.
                            int nb = Math.min((int) index.getCountAggregate(i), sql.limit);
                            printAll(line, nb);
                            if (stopOnLimit(nb)) {
                                return;
                            }
                        }
                    }
                    irow = nextRow;
                }
            }
        }
        stats.indexLinesSelected(selectedLines);
        stats.indexLines(index.getCount());
        // Counts the distinct buckets selected, meaning the non-null slots.
        stats.bucketsSelected(buckets != null ? Arrays.stream(buckets).filter(Objects::nonNull).count() : 0L);
        stats.buckets(index.getBucketCount());
        stats.indexScanning(System.nanoTime() - start);

        start = System.nanoTime();

        // Loop over selected buckets
        if (sql.needStore) {
            if (buckets == null) {
                throw new IllegalStateException("Buckets have not been selected");
            }
            // Buckets are visited in bucket-number order, and the stop flag is checked before each
            // one.
            for (final Bucket bucket : buckets) {
                if (bucket != null) {
                    checkStatus();
                    if (this.stop) {
                        break;
                    }
                    // The callback returns false only once the LIMIT is reached, and true for
                    // every other row.
                    bucket.readLinesFastC(index, line, sql, bitRowIds, new Bucket.Liner() {
                        @Override
                        public boolean readNext(final int rowId, final Line line) throws IOException {
                            checkStatus();

                            // Maps the bucket row id back to its index row, so that pkey addresses
                            // that row's index key.
                            int irow = index.getRowIdentifier(rowId);

                            line.pkey = index.getIndexKeyPosition(irow);
                            // Column conditions are tested here, because only dimension conditions
                            // were tested during the index scan.
                            if (sql.testWhere(line, sql.getWhere().getColumns())) {
                                if (sql.isGroup()) {
                                    groupByResult.calcAll(line, selKey);
                                } else {
                                    printAll(line, 1);
                                    if (stopOnLimit()) {
                                        return false;
                                    }
                                }
                            }
                            // Counted for every row that is read, whether or not it passes the
                            // filter.
                            metrics.incrementBucketLines();

                            return true;
                        }
                    }, stats);
                }
            }
        }
        stats.kstoreScanning(System.nanoTime() - start);

        if (ConfMonitoringOptions.PRINT_KSTORE_METRICS.getBoolean()) {
            stats.dump(LOGGER);
        }

        handleNoLines(line, selKey);
    }

    /**
     * nbResults grows only on the non-grouped path without ORDER BY or HAVING, so grouped queries
     * always read zero here. A placeholder row is produced only on the primary master or when the
     * select may run on one node.
     */
    protected void handleNoLines(Line line, ArrayByte selKey) {
        if (this.nbResults.get() == 0) {
            //no result found !

            if (Cluster.getInstance().getHost().isPrimaryMaster() || ParserUtils.canSendSelectOnOneNode(sql, false)) {

                // A single column that is neither an aggregate nor a constant means an empty
                // result must stay empty.
                for (final Tree tree : sql.select) {
                    if (!tree.isAggregate() && !tree.isConstant()) {
                        //non-aggregate column in select
                        return;
                    }
                }
                handleNoLinesWithAggregates(line, selKey);
            }
        }
    }

    /**
     * synchronized together with the flag ensures that only the first caller adds the placeholder
     * group.
     */
    private synchronized void handleNoLinesWithAggregates(Line line, ArrayByte selKey) {
        if (alreadySendEmptyLines) {
            return;
        }
        alreadySendEmptyLines = true;

        // Adds a group for the current key and gives each non-DISTINCT result one null-like value:
        // Long.MIN_VALUE, NaN, ValStr.NULL, or null results when untyped.
        Results results = this.groupByResult.addGroup(line, selKey);
        for (int i = 0; i < results.size(); ++i) {
            Result result = results.getResult(i);
            if (result.algos == Result.DISTINCT) {
                continue;
            }
            if (result.getType() == null) {
                result.addNullResults(1);
            } else {
                switch (result.getType()) {
                    case LONG:
                        result.addResults(Long.MIN_VALUE, 1, true);
                        break;
                    case DOUBLE:
                        result.addResults(Double.NaN, 1, true);
                        break;
                    case STRING:
                        result.addResults(ValStr.NULL, 1);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public boolean stopOnLimit() {
        return stopOnLimit(1);
    }

    /**
     * Counts lines toward the LIMIT and raises the stop flag once the count including this
     * batch has reached it. With ORDER BY or HAVING, every row must reach the merge, so no limit
     * is applied here.
     */
    public boolean stopOnLimit(int nbLineToSend) {
        if (!sql.hasOrderBy() && !sql.hasHaving()) {
            // For example, with LIMIT 10 and batches of 4, the third call reaches 12 >= 10 and
            // returns true.
            int count = nbResults.addAndGet(nbLineToSend);
            /*
              nbLineToSend is comparable to a "limit" increment.
             */
            if (count >= sql.limit) {
                this.stop = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Run an index line over a dimension. The index is scanned along the selected dimension
     * using the next->jump jump table.
     */
    protected static int nextRow(final Index index, final int[] ipos, final int[] dimIds, final int lastRow) {
        // Subquery tables always advance one row. Otherwise the method returns the smallest jump
        // entry above lastRow across the dimensions, or size_vrows when there is none.
        if (index.table.isSubQuery()) {
            return lastRow + 1;
        }
        int nextRow = index.size_vrows;
        int nextCol = -1;
        // Example with two dimensions: A has jump table [0,3,7] and B has [0,5], both positions
        // are 1, and lastRow is 2. A offers 3 and B's 5 is not lower, so 3 is returned and A's
        // position becomes 2. The next call with lastRow 3 compares A's 7 with B's 5 and returns
        // 5.
        for (int n = 0; n < dimIds.length; n++) {
            int dimId = dimIds[n];
            ArrayInt jump = index.getJump(dimId);
            if (ipos[dimId] < jump.size) {
                int valIndex = jump.get[ipos[dimId]];

                if (valIndex <= lastRow) {
                    // If an index value is below irow, let's increment its
                    // position
                    // and let's decrement n in order to processed again this
                    // column
                    ipos[dimId]++;
                    // Decrementing n makes the loop examine the same dimension again at its
                    // advanced position, so positions only ever move forward.
                    n--;
                } else if (valIndex < nextRow) {
                    // Next index is higher than irow but is lower than all the
                    // previous column
                    nextRow = valIndex;
                    nextCol = dimId;
                }
            }
        }

        // Only the winning dimension moves past its entry; the other dimensions keep theirs for
        // the next call.
        if (nextCol != -1) {
            ipos[nextCol]++;
        }

        return nextRow;
    }

    /**
     * Writes the accumulated groups, sorted when ORDER BY is present, up to a row count chosen
     * from the subquery limit, the ORDER BY cap, HAVING or the user's LIMIT.
     */
    private void merge() throws IOException {
        Line line = new Line(sql, sql.getTable().getIndexes()[0]);
        Iterable<LineEntry> rows = groupByResult.lines();
        Stream<LineEntry> orderedRows = null;
        boolean bypassLimit = sql.hasOrderBy() || sql.hasHaving();
        int nb = groupByResult.size();

        if (sql.hasOrderBy()) {
            AtomicInteger nbRows = new AtomicInteger();
            orderedRows = OrderByHelper.orderBy(line, sql, rows, false, true, nbRows);

            // If sorting yields fewer rows than groupByResult reports, the smaller count is used.
            if (nb > nbRows.get()) {
                LOGGER.warn("Size mismatch during merge, expected " + nb + ", got " + nbRows);
                nb = nbRows.get();
            }
        }
        // A subquery ORDER BY limit takes precedence. Otherwise ORDER BY uses the configured cap,
        // HAVING is uncapped, and a plain query uses its LIMIT. A limit of zero or below leaves nb
        // unchanged. Example: 500 groups with LIMIT 20 gives nb 20.
        if (sql.getLimitSubOrderBy() > -1) {
            //Complete supported in sub query. I.e SELECT * FROM (SELECT a,b,c FROM x ORDER BY a DESC LIMIT 10) LIMIT 5
            nb = Math.min(nb, sql.getLimitSubOrderBy());
        } else {
            int limit;
            if (sql.hasOrderBy()) {
                limit = ConfLimitOptions.QUERY_ORDERBY_MAX_ROWS.getInt();
            } else { // Unlimited, we really want to limit with the user request
                limit = sql.hasHaving() ? Integer.MAX_VALUE : sql.getLimit();
            }
            if (limit > 0) {
                nb = Math.min(limit, nb);
            }
        }

        int n = 0;
        sql.getTable().loadIfNeed();
        // The table is loaded and the first index stays read-locked while rows are printed with a
        // Line bound to it; the finally block always releases the lock.
        line.getIndex().readLock();
        try {
            if (orderedRows == null) {
                for (LineEntry row : rows) {
                    if (n++ >= nb) {
                        // Undoes the increment made for the row that was not written, so n equals
                        // the number of rows printed.
                        n--;
                        break;
                    }
                    // The kill check runs before each row is written.
                    if (isKilled()) {
                        handleKill();
                    }
                    printMerge(line, row.getKey().get, row.getValue());
                }
            } else {
                Iterator<LineEntry> iterator = orderedRows.limit(nb).iterator();
                while (iterator.hasNext()) {
                    LineEntry lineEntry = iterator.next();
                    if (isKilled()) {
                        handleKill();
                    }
                    printMerge(line, lineEntry.getKey().get, lineEntry.getValue());
                    ++n;
                }
            }
            checkStatus();
            // A killed query stops early by design, so a shortfall is logged only when the query
            // was not killed.
            if (n != nb && !isKilled()) {
                LOGGER.warn("Line number mismatch during merge, expected " + nb + ", got " + n);
            }
        } finally {
            line.getIndex().readUnlock();
        }
    }

    void printAll(final Line line, int nb) throws IOException {
        // checkStatus runs after every batch of printed lines.
        QuerySelectHelper.printAll(output, getSql(), line, nb);
        checkStatus();
    }

    private void printMerge(final Line line, final byte[] row, Results results) throws IOException {
        QuerySelectHelper.printMerge(output, getSql(), line, row, results);
    }

    @Override
    boolean needOneCoreExecution() {
        return false;
    }

    private void incrementSubRequestFinishedOnError() {
        if (!StringUtils.isEmpty(this.error)) {
            // We need to increment this counter for UNION's sub-query - in case of error raised.
            // as we can't let the master waiting forever ...
            this.sql.subQueryFinished();
        }
    }
}
