package io.lornelix.server.events;

/**
 * An AddIndexStatus holding fixed totals; updates are ignored.
 */
class ReadOnlyAddIndexStatus implements AddIndexStatus {

    // stats
    private final long totalInsert;
    private final long totalLines;

    /**
     * @param totalInsert inserted lines into index
     * @param totalLines total of lines processed
     */
    ReadOnlyAddIndexStatus(long totalInsert, long totalLines) {
        this.totalInsert = totalInsert;
        this.totalLines = totalLines;
    }

    @Override
    public long getTotalInsert() {
        return totalInsert;
    }

    @Override
    public long getTotalLines() {
        return totalLines;
    }

    @Override
    public void setIsDimensionTable() {
    }

    @Override
    public void update(boolean isEnd, int inode, long inserted, long total) {
    }
}
