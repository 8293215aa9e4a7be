/*
 * Keeps result lines in a heap list. Adds and fetches are synchronized, and fetchResults pages
 * forward with a cursor. Nothing goes to disk, so the disk metrics are zero. Memory is estimated
 * from the first line alone.
 */
package io.lornelix.server.result;

import io.lornelix.memory.Memory;
import io.lornelix.server.spill.metrics.CacheMetrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * RequestResultOutput implementation backed by an array list.
 */
class ArrayListRequestResultOutput implements RequestResultOutput {

    /**
     * The add and fetch methods are synchronized. Size, clear and the other reads use the list
     * without the lock.
     */
    private final List<Object[]> list = new ArrayList<>();
    /**
     * fetchCursor is the index of the next line fetchResults returns; clear sets it back to zero.
     */
    private int fetchCursor = 0;

    @Override
    public synchronized void acceptResult(final Object[] line) {
        list.add(line);
    }

    @Override
    public synchronized void acceptResults(final List<Object[]> lines) {
        list.addAll(lines);
    }

    @Override
    public int numberOfResults() {
        return list.size();
    }

    @Override
    public synchronized List<Object[]> fetchResults(final int maxResults) {
        if (fetchCursor >= list.size()) {
            return Collections.emptyList();
        }
        // With 10 lines, a cursor at 8 and maxResults 5, toIndex is 10, so 2 lines are returned
        // and the cursor ends at 10.
        final int toIndex = RequestResultOutputHelper.computeToIndex(list.size(), fetchCursor, maxResults);
        // This is a copy of the range, so later adds or clears do not affect it.
        final List<Object[]> result = new ArrayList<>(list.subList(fetchCursor, toIndex));
        fetchCursor = toIndex;
        return result;
    }

    @Override
    public synchronized List<Object[]> fetchAllResultsAndClear() {
        try {
            // The copy is taken before clear runs in finally, so the returned list keeps the
            // lines.
            return new ArrayList<>(list);
        } finally {
            clear();
        }
    }

    @Override
    public List<Object[]> getAllAvailableResults() {
        return new ArrayList<>(list);
    }

    @Override
    public List<Object[]> getResultsForCache() {
        return new ArrayList<>(list);
    }

    @Override
    public boolean canSpillToDisk() {
        return false;
    }

    @Override
    public void disableDiskSpill() {
        // Do nothing
    }

    @Override
    public long diskUsage() {
        return 0;
    }

    @Override
    public long sizeOfElementOnDisk() {
        return 0;
    }

    @Override
    public long memoryUsage() {
        // The empty case avoids get(0). Otherwise every line is assumed as large as the first; 200
        // bytes times 1,000 lines gives 200,000.
        if (list.isEmpty()) {
            return 0;
        }
        return Memory.estimateObjectSize(list.get(0)) * list.size();
    }

    @Override
    public long numberOfEvictionOnDisk() {
        return 0;
    }

    @Override
    public Optional<CacheMetrics> getCacheMetrics() {
        return Optional.empty();
    }

    @Override
    public void clear() {
        list.clear();
        // The cursor is reset so that later fetches start at the first of the new lines.
        fetchCursor = 0;
    }
}
