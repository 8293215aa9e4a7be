package io.lornelix.metric;

import java.util.Optional;

/**
 * Per-query result size tracker: set or add a size and check the limits, read the totals, release.
 */
public interface QueryResultSize {
    
    Optional<SizeLimitError> addAndCheck(long size);
    
    Optional<SizeLimitError> updateAndCheck(long size);
    
    long get();
    
    long getAll();
    
    long getAllMaximum();
    
    void clean();
    
    void cleanAll();
}
