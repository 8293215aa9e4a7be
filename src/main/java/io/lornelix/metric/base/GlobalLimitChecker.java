/*
 * Singleton holding one QueryWeighter per request id and enforcing the configured global cap on
 * the sum of their weights. check is throttled: at most once per interval one caller re-sums the
 * weights, and every other call returns empty. Weighters join through createWeighter and leave
 * through removeWeighter.
 */
package io.lornelix.metric.base;

import io.lornelix.conf.ConfLimitOptions;
import io.lornelix.metric.GlobalResultSize;
import io.lornelix.metric.SizeLimitError;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GlobalLimitChecker implements GlobalResultSize {

    private static final Logger LOGGER = LogManager.getLogger(GlobalLimitChecker.class);

    /**
     * 50 ms in nanoseconds. The setter multiplies in int arithmetic, so ms must stay below 2148
     * for the product to fit.
     */
    private static int CHECK_INTERVAL_NANO = 50_000_000;

    static public void setCheckingInterval(int ms) {
        CHECK_INTERVAL_NANO = ms * 1_000_000;
    }

    private final static GlobalLimitChecker INSTANCE = new GlobalLimitChecker();

    static public GlobalLimitChecker getInstance() {
        return INSTANCE;
    }

    private final Map<Integer, QueryWeighter> queries = new ConcurrentHashMap<>();

    private final AtomicLong globalResultSize = new AtomicLong(0);
    private final AtomicLong lastCheck = new AtomicLong();

    private GlobalLimitChecker() {
    }

    public QueryWeighter createWeighter(int requestId) {
        // computeIfAbsent returns any existing weighter, so all sub-queries of one request add to
        // the same weight.
        return queries.computeIfAbsent(requestId, k -> new QueryWeighter(requestId));
    }

    void removeWeighter(int requestId) {
        queries.remove(requestId);
    }

    @Override
    public Optional<SizeLimitError> check() {
        final long now = System.nanoTime();
        final long last = lastCheck.get();
        // compareAndSet lets only one thread per interval win; a losing thread returns empty
        // without re-summing.
        if (last + CHECK_INTERVAL_NANO <= now && lastCheck.compareAndSet(last, now)) {
            // A max of zero or less disables the global limit.
            final long max = ConfLimitOptions.GLOBAL_RESULT_MAX.getLong();
            // Sums each weighter's last published weight, which QueryWeighter.update only
            // refreshes on its own interval.
            globalResultSize.set(queries.values().stream().mapToLong(q -> q.getWeight()).sum());
            if (max > 0 && globalResultSize.get() >= max) {
                return Optional.of(getErrorMessage(globalResultSize.get()));
            }
            return Optional.empty();
        }
        return Optional.empty();
    }

    @Override
    public void clean() {
        globalResultSize.set(0);
        queries.clear();
    }

    public SizeLimitError getErrorMessage(long size) {
        return new SizeLimitError(String.format("Global result size limit exhausted, too many results. "
                + "Actual size is %s for %s = %s",
                FileUtils.byteCountToDisplaySize(size),
                ConfLimitOptions.GLOBAL_RESULT_MAX.getKey(),
                ConfLimitOptions.GLOBAL_RESULT_MAX.buildDisplayValue()));
    }

    @Override
    public void logState() {
        // Re-sums before logging so the printed total is current even between throttled checks.
        globalResultSize.set(queries.values().stream().mapToLong(q -> q.getWeight()).sum());
        LOGGER.info(String.format(" Current Result Global size : %s", FileUtils.byteCountToDisplaySize(globalResultSize.get())));
        if (queries.isEmpty()) {
            return;
        }
        LOGGER.info(" Current Query weights :");
        queries.values().forEach(this::logWeighter);
    }

    public void logWeighter(QueryWeighter qw) {
        LOGGER.info(String.format("  [%d] Query Weight %s ( max %s )",
                qw.getQueryIdentifier(),
                FileUtils.byteCountToDisplaySize(qw.getWeight()), FileUtils.byteCountToDisplaySize(qw.getMaximumWeight())));
    }

}
