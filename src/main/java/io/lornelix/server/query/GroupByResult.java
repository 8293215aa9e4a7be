package io.lornelix.server.query;

import io.lornelix.ConvertUtils;
import io.lornelix.Index;
import io.lornelix.collection.ArrayByte;
import io.lornelix.collection.Str;
import io.lornelix.server.spill.LineEntry;
import io.lornelix.server.spill.ResultLines;
import io.lornelix.server.spill.SpillMapFactory;
import io.lornelix.server.spill.metrics.CacheMetricsFormatter;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.Line;
import io.lornelix.tree.Result;
import io.lornelix.tree.Results;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;

import java.io.IOException;

/** Store intermediary result for group by. */
class GroupByResult {

    /** Original sql parsed. */
    private final SQL sql;

    /** Calculated result lines. */
    private final ResultLines resultLines;

    /**
     * Create a new group by result linked to a sql.
     *
     * @param sql original sql parsed
     * @param forbidSpill if true no spill will be used
     */
    GroupByResult(final SQL sql, final boolean forbidSpill) {
        // The spill flag decides the map type: a concurrent hash map when spilling is forbidden,
        // otherwise the default map chosen by ResultLines.
        this.sql = sql;
        if (forbidSpill) {
            this.resultLines = new ResultLines(SpillMapFactory.Type.CONCURRENT_HASHMAP, true);
        } else {
            this.resultLines = new ResultLines(true);
        }
    }

    /** @return SQL linked to this result. */
    public SQL sql() {
        return this.sql;
    }

    /** @return an iterable over the calculated result line. */
    public Iterable<LineEntry> lines() {
        return this.resultLines.getLines();
    }

    /** Clear all data and dispose linked resources. */
    public void clear() {
        this.resultLines.clear();
    }

    /** @return the number of calculated result line in this group by result. */
    public int size() {
        return this.resultLines.size();
    }

    /**
     * Get memory used for this file result.
     *
     * @return Memory used in byte
     */
    public long memoryUsage() {
        return this.resultLines.memoryUsage();
    }

    /**
     * Get disk used for this file result.
     *
     * @return Disk used in byte
     */
    public long diskUsage() {
        return this.resultLines.diskUsage();
    }

    /** @return number of cache evicted on disk. */
    public long numberOfEvictionOnDisk() {
        return this.resultLines.numberOfEvictionOnDisk();
    }

    /** @return a formatted string holding cache metrics information. */
    public String formatCacheMetrics() {
        return (new CacheMetricsFormatter(this.resultLines.getMap().getMetrics())).format();
    }

    /**
     * Add group only if it does not exist. Finally, linked all results
     * to line to allow aggregate manipulation.
     *
     * @param line Line used to calculate the group
     * @param selKey Selection key built from line
     * @return Calculated Results instance.
     */
    Results addGroup(final Line line, final ArrayByte selKey) {
        // selKey is refilled from this line on every call, so the lookup below reads the caller's
        // buffer as is and needs no copy when the group already exists.
        this.sql.getGroup().getSelectDims(line, selKey);
        Results results = this.resultLines.get(selKey);
        if (results == null) {
            // The stored key is a compacted copy because selKey is overwritten on the next call.
            // putIfAbsent settles a race with another thread inserting the same key.
            final Results presult = this.resultLines.putIfAbsent(selKey.cloneAndCompact(),
                    results = this.sql.results.copy());
            // Another thread won the insert, so its Results are used and the copy built here is
            // dropped. Only an existing group is marked as an update, never a newly created one.
            if (presult != null) {
                results = presult;
                results.setIsUpdate();
            }
        } else {
            results.setIsUpdate();
        }
        return results;
    }

    /**
     * For group by row calculations, we know group keys.
     * We update aggregates by retrieving aggregation value
     * from index at the current line.
     *
     * @param line Line to calculate
     * @param selKey Key build from this line
     * @param irow Current line number
     * @param nextRow Next line number for next iteration
     * @throws IOException on read failure
     */
    void calc(final Line line, final ArrayByte selKey, final int irow, final int nextRow)
            throws IOException {
        // All rows from irow up to nextRow - 1 share one group key, so the group is looked up
        // once. With nextRow <= irow the group is still created, but no aggregate is added.
        final Results results = this.addGroup(line, selKey);
        for (int i = irow; i < nextRow; i++) {
            this.calc(line, i, results);
        }
    }

    /**
     * For each results to calculate, read index content at line {@code irow}
     * and add newly aggregated value to current results.
     *
     * @param line Line linked to results map
     * @param irow Current line number
     * @param results Set of result aggregates
     */
    private void calc(final Line line, final int irow, final Results results) {
        final Index index = line.getIndex();
        // The first non-null kind wins: bit aggregate, then typed function, then hashed dimension
        // string, then the plain stored aggregate.
        for (Result res : results.getResults()) {
            if (res.getBits() != null) {
                res.addResults(index.getBitAggregate(res.id, irow));
            } else if (res.getType() != null) {
                this.addTypedAggregate(res, index, irow, line);
            } else if (res.getHashBits() != null) {
                // Hashed results read the dimension string at this row's key position and count it
                // once.
                res.addResults(index.getStr(res.id, index.getKeys(), index.getIndexKeyPosition(irow),
                        line.getDimensionSize(res.id)), 1);
            } else {
                addAggregate(res, index, irow, line);
            }
        }
    }

    /**
     * Add an aggregate for typed aggregates, those are results with functions.
     *
     * @param res Result to add aggregate to
     * @param index Index to calculate
     * @param irow Row number
     * @param line Line linked to the result
     */
    private void addTypedAggregate(final Result res, final Index index, final int irow,
                                   final Line line) {
        final Tree agg = this.sql.getAggregate(res.id);
        // An index row can stand for several source rows. The function is evaluated once and
        // weighted by this count.
        final long count = index.getCountAggregate(irow);

        // A false return means the conditional value was already added with this count, so the
        // plain function value is skipped.
        if (!passSumIf(res, line, count)) {
            return;
        }

        switch (res.getType()) {
        case LONG:
            res.addResults(agg.evalLong(line), count, true);
            break;
        case DOUBLE:
            res.addResults(agg.evalDouble(line), count, true);
            break;
        case STRING:
            res.addResults(agg.evalStr(line), count);
            break;
        default:
            // nothing to do here
        }

    }

    /**
     * Add aggregate value read from the index to the result.
     *
     * @param res Result to calculate
     * @param index Index to read
     * @param irow Line number
     * @param line Line linked to the result
     */
    private static void addAggregate(final Result res, final Index index, final int irow,
                                     final Line line) {

        // Stored aggregates are weighted 1 per index row, unlike typed ones weighted by the row
        // count.
        if (!passSumIf(res, line, 1)) {
            return;
        }
        // Integer and boolean widths are widened to long so all integral columns share the long
        // path. Types not listed add nothing.
        switch (index.table.aggTypes[res.id]) {
        case TINYINT:
        case BOOLEAN:
            res.addResults(ConvertUtils.byteToLong(index.getByteAggregate(res.id, irow)), 1, true);
            break;
        case SMALLINT:
            res.addResults(ConvertUtils.shortToLong(index.getShortAggregate(res.id, irow)), 1, true);
            break;
        case INT:
            res.addResults(ConvertUtils.intToLong(index.getIntAggregate(res.id, irow)), 1, true);
            break;
        case FLOAT:
            res.addResults(index.getFloatAggregate(res.id, irow), 1, true);
            break;
        case BIGINT:
            res.addResults(index.getLongAggregate(res.id, irow), 1, true);
            break;
        case DOUBLE:
            res.addResults(index.getDoubleAggregate(res.id, irow), 1, true);
            break;
        case STRING:
        case TIMESTAMP:
        case DATE:
            res.addResults(new Str(index.getStringAggregate(res.id, irow).getBytes()), 1);
            break;
        default:
            // nothing to do here
            break;
        }
    }

	/**
	 * Returns true when the caller should add its normal aggregate. Returns false when a
	 * conditional value has already been added. Long.MAX_VALUE, Double.MAX_VALUE and the string
	 * "SumIfMarker" are markers meaning fall through to the normal aggregate.
	 */
	private static boolean passSumIf(final Result res, final Line line, final long count) {

		Tree sumIf = null;
		AggregateOp op = null;

        if (res.getConditionalAggregate() != null) {
            op=res.getConditionalAggregate();
            sumIf=op.getConditionToEvaluate();
        }

        // No conditional aggregate on this result means nothing is intercepted.
        if (op == null) {
        	return true; /** ok got to the next check */
        }

        switch (op.getType()) {
        case LONG: {
        	long l = sumIf.evalLong(line);
        	if (l != Long.MAX_VALUE) { /** intercept for conditional markers */
        		res.addResults(l, count, true);
            	return false;
        	}
        	break;
        }
        case DOUBLE:{
        	double d = sumIf.evalDouble(line);
        	if (d != Double.MAX_VALUE) { /** intercept for conditional markers */
        		res.addResults(d, count, true);
            	return false;
        	}
        	break;
        }
        case STRING:{
        	Str s = sumIf.evalStr(line);
        	if(!s.toString().equals("SumIfMarker")) { /** intercept for conditional markers. */
        		res.addResults(new Str(s.toBytes()), count);
            	return false;
        	}
        	break;
        }
        default:
            // nothing to do here
        }
        // Reached on a marker value or an unlisted type; the caller then adds its normal
        // aggregate.
        return true; /** ok got to the next check */
    }

    /**
     * For rowid calculation, or non-group by, we add newly calculated
     * results instead of already aggregated values.
     *
     * @param line Current line
     * @param selKey calculation key used as hash for rows.
     */
    void calcAll(final Line line, final ArrayByte selKey) {
        // Unlike calc, values are evaluated from the line itself rather than read pre-aggregated
        // from the index.
        this.calcAll(line, this.addGroup(line, selKey));
    }

    /**
     * For each results to calculate, evaluate the line
     * and add newly aggregated value to current results.
     *
     * @param line Line linked to results map
     * @param results Set of result aggregates
     */
    void calcAll(final Line line, final Results results) {
        for (int n = 0; n < results.size(); n++) {
            final Result res = results.getResult(n);
            if (res.getType() != null) {
                this.addAggregateAll(res, line, results);
            } else if (res.algos == Result.COUNT) {
                res.addResults(1, 1, true);
            } else {
                // Untyped, non-count results are evaluated as long, with count 1.
                res.addResults(this.sql.getAggregate(res.id).evalLong(line), 1, true);
            }
        }
    }

    /**
     * Add an aggregate for typed aggregates, those are results with functions. Or even if we have specific
     * ifsum results to map
     *
     * @param res Result to calculate
     * @param line Line linked to result
     * @param results Results linked to this line
     */
    @SuppressWarnings("incomplete-switch")
    private void addAggregateAll(final Result res, final Line line, final Results results) {
        final Tree agg = this.sql.getAggregate(res.id);

        // Unlike passSumIf, the condition here comes from the SQL by result id. op may be null,
        // and then only the plain function is evaluated.
        AggregateOp op=this.sql.getResultAggregate(res.id);
        Tree sumIf=op!=null ? op.getConditionToEvaluate() : null;;

        switch (res.getType()) {
        case LONG:{
        	// The boxed value is null when there is no conditional value, so the plain function
        	// result is used instead.
        	Long l = null;
            if(sumIf!=null) {
            	l = sumIf.evalLong(line);
            	if (l == Long.MAX_VALUE) l=null; /** intercept for conditional markers */
            }
            if(l==null) {
            	l = agg.evalLong(line);
            }
        	res.addResults(l, 1, true);
        	break;
        }
        case DOUBLE:{
        	Double d = null;
            if(sumIf!=null) {
            	d = sumIf.evalDouble(line);
            	if (d == Double.MAX_VALUE) d=null; /** intercept for conditional markers */
            }
            if(d==null) {
            	d = agg.evalDouble(line);
            }
        	res.addResults(d, 1, true);
        	break;
        }
        case STRING:{
        	Str s = null;
            if(sumIf!=null) {
            	s = sumIf.evalStr(line);
            	if(s.toString().equals("SumIfMarker")) s=null; /** intercept for conditional markers */
            }
            if(s==null) {
            	s = agg.evalStr(line);
            }
        	res.addResults(s, 1, results.getState());
        	break;
        }
        }

    }

}
