/*
 * Adds up the sizes of all trackers created for one request into a weight, records its peak and
 * checks it against the per-request and global limits. A tracker's addAndCheck or updateAndCheck
 * changes its own size and then calls update. At most once per interval, update sums every
 * tracker, publishes the weight for GlobalLimitChecker and runs QueryChecker. Between intervals
 * the weight is stale and the checks return empty.
 */
package io.lornelix.metric.base;

import io.lornelix.metric.QueryIdentifier;
import io.lornelix.metric.QueryResultSize;
import io.lornelix.metric.SizeLimitError;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class QueryWeighter {

    static private int CHECK_INTERVAL_NANO = 50_000_000;

    static public void setCheckingInterval(int ms) {
        CHECK_INTERVAL_NANO = ms * 1_000_000;
    }

    private final int queryIdentifier;
    private final AtomicLong weight = new AtomicLong(0);
    private final AtomicLong maximumWeight = new AtomicLong(0);
    /**
     * Concurrent set, so trackers can be added or removed while update iterates over it.
     */
    private final Set<QueryResultSizeChecker> weights = ConcurrentHashMap.newKeySet();
    private final QueryChecker checker = new QueryChecker();
    private final GlobalLimitChecker globalLimitChecker;
    private final AtomicLong lastCheck = new AtomicLong();

    public QueryWeighter(int queryIdentifier) {
        this.queryIdentifier = queryIdentifier;
        this.globalLimitChecker = GlobalLimitChecker.getInstance();
    }

    public QueryResultSize create(QueryIdentifier qi) {
        QueryResultSizeChecker qrs = new QueryResultSizeChecker();
        weights.add(qrs);
        return qrs;
    }

    public int getQueryIdentifier() {
        return queryIdentifier;
    }

    public long getWeight() {
        return weight.get();
    }

    public long getMaximumWeight() {
        return maximumWeight.get();
    }

    public Optional<SizeLimitError> update() {
        final long now = System.nanoTime();
        final long last = lastCheck.get();
        // Same throttle as GlobalLimitChecker; the global check inside checker is throttled again
        // on its own interval.
        if (last + CHECK_INTERVAL_NANO <= now && lastCheck.compareAndSet(last, now)) {
            long sz = 0;
            for (QueryResultSizeChecker qrs : weights) {
                sz += qrs.get();
            }
            weight.set(sz);
            // Keeps the peak: weights of 300 then 100 leave the maximum at 300.
            if (sz > maximumWeight.get()) {
                maximumWeight.set(sz);
            }
            return checker.check(sz);
        }
        return Optional.empty();

    }

    /**
     * Unregisters the whole request from the global registry; the trackers stay in this weighter's
     * set.
     */
    public void clearAll() {
        globalLimitChecker.removeWeighter(queryIdentifier);
    }

    void remove(QueryResultSizeChecker query) {
        weights.remove(query);
    }

    class QueryResultSizeChecker implements QueryResultSize {

        private final AtomicLong size = new AtomicLong();

        public QueryResultSizeChecker() {

        }

        @Override
        public Optional<SizeLimitError> addAndCheck(long size) {
            // Adds a delta; a negative value shrinks the tracked size.
            this.size.addAndGet(size);
            return update();
        }

        @Override
        public Optional<SizeLimitError> updateAndCheck(long size) {
            this.size.set(size);
            return update();
        }

        @Override
        public long get() {
            return size.get();
        }

        @Override
        public long getAllMaximum() {
            return QueryWeighter.this.getMaximumWeight();
        }

        @Override
        public long getAll() {
            return QueryWeighter.this.getWeight();
        }

        @Override
        public void clean() {
            // Zeroed and removed; the published weight still includes the old size until the next
            // update re-sums.
            size.set(0);
            QueryWeighter.this.remove(this);
        }

        @Override
        public void cleanAll() {
            // Affects every tracker of the request, not just this one.
            QueryWeighter.this.clearAll();
        }

    }

}
