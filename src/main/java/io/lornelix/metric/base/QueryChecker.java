/*
 * Checks one request's total weight against the per-result cap RESULT_MAX, then defers to the
 * global checker. When both limits are exceeded, the per-request error is the one returned. The
 * cap is read once, at construction.
 */
package io.lornelix.metric.base;

import io.lornelix.conf.ConfLimitOptions;
import io.lornelix.metric.SizeLimitError;

import java.util.Optional;

import org.apache.commons.io.FileUtils;

public class QueryChecker {

    private final GlobalLimitChecker globalLimitChecker;
    private final long maxSize;

    public QueryChecker() {
        this.globalLimitChecker = GlobalLimitChecker.getInstance();
        this.maxSize = ConfLimitOptions.RESULT_MAX.getLong();
    }

    public Optional<SizeLimitError> check(long value) {
        SizeLimitError err = doCheck(value);
        if (err != null) {
            return Optional.of(err);
        }
        return globalLimitChecker.check();
    }

    private SizeLimitError doCheck(long value) {
        final long maxSizeBeforeException = maxSize;
        // Zero or negative disables the cap. The test is strict, so a value equal to the cap
        // passes, whereas the global check fails at equality.
        if (maxSizeBeforeException > 0 && value > maxSizeBeforeException) {
            String key = ConfLimitOptions.RESULT_MAX.getKey();
            return new SizeLimitError(String.format("Result size limit exhausted, too many results. "
                    + "Actual size is %s for %s = %s",
                    FileUtils.byteCountToDisplaySize(value), key,
                    FileUtils.byteCountToDisplaySize(maxSizeBeforeException)));
        }
        return null;
    }
}
