package io.lornelix.server.result;

/**
 * Helper methods for RequestResultOutput tasks.
 */
final class RequestResultOutputHelper {

    private RequestResultOutputHelper() {
        // Do nothing
    }

    /**
     * Compute the final index to query *exclusively*.
     * It is not possible to fetch more results than the total.
     * The final index does not exceed integer range.
     *
     * @param totalSize Total number of results in output
     * @param currentCursor Current cursor
     * @param requestedResults Number of results requested
     * @return The computed index
     */
    static int computeToIndex(final int totalSize, final int currentCursor, final int requestedResults) {
        // The sum is done in long so the cursor plus the request cannot overflow. With 50 results,
        // cursor 40 and 20 requested, the result is 50. With cursor 10 and Integer.MAX_VALUE
        // requested, the sum is first capped to Integer.MAX_VALUE.
        final long requestedToIndex = Long.sum(currentCursor, requestedResults);
        final int requestedToIndexAsInt = (int) Math.min(Integer.MAX_VALUE, requestedToIndex);
        return Math.min(totalSize, requestedToIndexAsInt);
    }

}
