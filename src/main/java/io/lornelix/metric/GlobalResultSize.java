package io.lornelix.metric;

import java.util.Optional;

/**
 * Process-wide result size budget: check it, reset it, log it.
 */
public interface GlobalResultSize {

    void clean();

    Optional<SizeLimitError> check();

    void logState();
}
