/*
 * Process-wide singleton around a size-limited cache of select results. getCachedResultOrExecute
 * serves a hit directly, or runs the query through the caller's executor and offers the result to
 * the cache. Write paths call invalidateCache to drop one table's entries or everything. An
 * invalidation counter is read before execution, bumped under the cache lock by invalidateCache,
 * and compared under the same lock before storing. A result computed across a concurrent
 * invalidation is therefore discarded rather than cached.
 */
package io.lornelix.server;

import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.server.cache.GuavaSelectResultCache;
import io.lornelix.server.cache.SelectResultCache;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * @see SelectResultCache
 */
public class SelectCacheHelper {

    private static final Logger LOGGER = LogManager.getLogger(SelectCacheHelper.class);

    private static final SelectCacheHelper INSTANCE = new SelectCacheHelper();

    /**
     * Capacity comes from the CACHE_MB option, in megabytes.
     */
    private final SelectResultCache selectCache = new GuavaSelectResultCache(ConfOtherOptions.CACHE_MB.getMegabyte());

    private final AtomicInteger selectCacheInvalidationCount = new AtomicInteger();

    private SelectCacheHelper() {
    }

    public static SelectCacheHelper instance() {
        return INSTANCE;
    }

    private boolean isActivated() {
        return selectCache.isActivated();
    }

    private boolean canFit(Request request) {
        return selectCache.canFit(request);
    }

    public Optional<List<Object[]>> getCacheResult(Request request) {
        return selectCache.getCacheResult(request);
    }

    public void setMaximumWeightInMb(int maximumWeight) {
        selectCache.setMaximumWeightInMb(maximumWeight);
    }

    public void invalidateAll() {
        selectCache.invalidateAll();
    }

    public int getSelectCacheInvalidationCount() {
        return selectCacheInvalidationCount.get();
    }

    public void resetSelectCacheInvalidationCount() {
        selectCacheInvalidationCount.set(0);
    }

    /**
     * Checks run in order: stale, then fast, then null or errored, and only then store; for
     * example, started at 1000, now 1400 and CACHE_MIN_EXEC 500 gives 400 ms, a fast query that is
     * not cached.
     */
    private void pushResultInCache(Request request, long start, int dismissalCount, List<Object[]> result) {
        if (!selectCache.isActivated()) {
            LOGGER.debug("Cache is disabled");
            return;
        }

        // Measured before taking the lock, so time spent waiting for it does not count as
        // execution.
        long executionTime = System.currentTimeMillis() - start;

        synchronized (selectCache) {
            // A changed counter means an invalidation happened while the query ran, so its result
            // may be outdated.
            if (dismissalCount != selectCacheInvalidationCount.get()) {
                LOGGER.debug("A write operation occurred, which invalidates the result of: " + request);
            } else if (isFastQuery(executionTime)) {
                LOGGER.debug("Fast query kept out of cache: " + request);
            } else if (result == null || request.hasError()){
                LOGGER.info("Slow query result but null result: " + request);
            } else {
                LOGGER.debug("Slow query result put in cache: " + request);
                selectCache.putResult(request, result);
            }
        }
    }

    private static boolean isFastQuery(long executionTime) {
        return executionTime < ConfOtherOptions.CACHE_MIN_EXEC.getInt();
    }

    public void invalidateCache(Request request) {
        // Without a main table everything is dropped; the error is only logged when neither schema
        // nor view is set, and the full invalidation still happens.
        if (request.getSql().vtable == null) {
            if (request.getSql().getSchema() == null && request.getSql().view == null) {
                LOGGER.error("A cache-impacting request does not express a main table or a schema : " + request.getSql().getStatement());
            }

            invalidateAllCache();
            return;
        }

        // We invalidate only cache entries related to the table's full name
        String impactedTable = request.getSql().vtable.getFullName();

        // Counter bump and entry removal share one lock block, so pushResultInCache sees both or
        // neither.
        synchronized (selectCache) {
            selectCacheInvalidationCount.incrementAndGet();
            selectCache.invalidateRelatedTo(impactedTable);
        }
    }

    private void invalidateAllCache() {
        synchronized (selectCache) {
            selectCacheInvalidationCount.incrementAndGet();
            selectCache.invalidateAll();
        }
    }

    public void getCachedResultOrExecute(Request request, RequestExecutor fallbackRequestExecutor) throws Exception {
        // Use the cached result if present, otherwise execute the query and possibly cache its result
        Optional<List<Object[]>> cachedResult = getCacheResult(request);
        // A hit skips the executor entirely and marks the request's infos as cached.
        if (cachedResult.isPresent()) {
            LOGGER.debug("Cache-hit for {}", request);
            request.getInfos().setCached(true);
            request.setResults(cachedResult.get());
            request.clearHash();

        } else {
            LOGGER.debug("Cache-miss for {}", request);
            long start = System.currentTimeMillis();
            // Read before executing so that any invalidation during execution changes the counter
            // and blocks storing.
            int dismissalCount = getSelectCacheInvalidationCount();

            // Query execution
            fallbackRequestExecutor.executeSelect(request);

            // Results are read for caching only when all four conditions hold; otherwise nothing
            // is offered to the cache.
            if (isActivated() && request.getInfos().isRunning() && !request.getInfos().isDelegated() && canFit(request)) {
                List<Object[]> result = request.getResultsForCache();
                pushResultInCache(request, start, dismissalCount, result);
            }
        }
    }

    /**
     * Supplied by the caller to run a query on a miss; if it throws, the exception leaves
     * getCachedResultOrExecute and nothing is cached.
     */
    @FunctionalInterface
    public interface RequestExecutor {
        void executeSelect(Request request) throws Exception;
    }
}
