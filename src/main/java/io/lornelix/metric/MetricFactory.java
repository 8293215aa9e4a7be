/*
 * Static entry points to the metric layer. It builds QueryIdentifiers, registers per-query size
 * trackers through the GlobalLimitChecker singleton and estimates the memory size of result
 * objects.
 */
package io.lornelix.metric;

import io.lornelix.collection.ArrayByte;
import io.lornelix.memory.Memory;
import io.lornelix.metric.base.GlobalLimitChecker;
import io.lornelix.metric.base.QueryWeighter;
import io.lornelix.tree.Results;
import io.lornelix.tree.ResultsMultiple;

public class MetricFactory {

    private static final long ESTIMATED_ARRAYBYTE_SIZE = Memory.getStructSize(new ArrayByte());

    /**
     * True when the two values fall in different multiples of the rate: rate 100, previous 199,
     * next 201 gives 1 versus 2, so true. A rate of 0 throws ArithmeticException from integer
     * division.
     */
    static public boolean isFeedbackReached(long feedBackRate, long previous, long next) {
        return previous / feedBackRate != next / feedBackRate;
    }

    /**
     * Trackers are grouped by getIdentifier only, so every identifier sharing a request id gets
     * the same QueryWeighter.
     */
    static public QueryResultSize registerQueryResult(QueryIdentifier query) {
        QueryWeighter w = GlobalLimitChecker.getInstance().createWeighter(query.getIdentifier());
        return w.create(query);
    }

    static public QueryResultSize registerQueryResult(int requestId, int subId, QueryIdentifier.Type t) {
        QueryIdentifier qi = new QueryIdentifier(requestId, subId, t);
        return registerQueryResult(qi);
    }

    static public GlobalResultSize getGlobalLimitChecker() {
        return GlobalLimitChecker.getInstance();
    }

    static public QueryIdentifier createRequestIdentifier(int requestId, int subId) {
        return new QueryIdentifier(requestId, subId, QueryIdentifier.Type.REQUEST);
    }

    static public QueryIdentifier createQueryIdentifier(int requestId, int subId) {
        return new QueryIdentifier(requestId, subId, QueryIdentifier.Type.QUERY);
    }

    static public long computeSize(Object[] objects) {
        return Memory.estimateSizeWithJavaHeader(objects);
    }

    static public long computeSize(ArrayByte key) {
        // Fixed results-entry overhead plus the struct size of an empty ArrayByte, measured once
        // when the class loads, plus the key's byte length.
        return ResultsMultiple.ESTIMATED_MEM_SIZE + ESTIMATED_ARRAYBYTE_SIZE + key.get.length;
    }

    static public long computeSize(Results results) {
        return results.getEstimatedSizeInMemory();
    }

}
