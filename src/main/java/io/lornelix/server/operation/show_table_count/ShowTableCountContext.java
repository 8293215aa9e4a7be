/*
 * Merges the per-node table statistics chunks of one SHOW TABLECOUNT request into one row per
 * schema and table, then emits those rows sorted. Entries are keyed by schema and table name in a
 * concurrent map. Across nodes, the counters (rows, lines after commit, deleted lines, index
 * lines) are summed. The two flags become true as soon as any node reports true. Table type and
 * analyzer mode keep the last value received. buildResults reads the current sums, so it belongs
 * after every chunk has been added, and each row ends with an index tombstone percentage.
 */
package io.lornelix.server.operation.show_table_count;

import io.lornelix.server.net.message.ShowTableCountChunkResponse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

/**
 * Context storing subquery results in request's attributes.
 */
class ShowTableCountContext {

    /**
     * Attribute storing context key.
     */
    static final String ATTRIBUTE_KEY = "io.lornelix.server.operation.show_table_count.ShowTableCountContext";

    /**
     * Results.
     */
    private final Map<VTableKey, VTableValues> results = new ConcurrentHashMap<>();

    /**
     * Add a {@link ShowTableCountChunkResponse}.
     *
     * @param showTableCountChunkResponse message to add
     */
    void addChunkResponse(final ShowTableCountChunkResponse showTableCountChunkResponse) {
        // Each table entry of the chunk is merged on its own, and a chunk with an empty list
        // changes nothing.
        showTableCountChunkResponse.getVtablesList().forEach(this::addResult);
    }

    private void addResult(final ShowTableCountChunkResponse.VTableInfo vTableInfo) {
        final VTableKey key = new VTableKey(vTableInfo.getSchemaName(), vTableInfo.getTableName());
        // computeIfAbsent on the ConcurrentHashMap yields a single VTableValues per key even when
        // chunks from two nodes are handled at once. The counters are atomics, but the two String
        // fields are plain assignments.
        final VTableValues values = results.computeIfAbsent(key, unused -> new VTableValues());
        // Row counts add up across nodes: node A reporting 1000 and node B reporting 250 gives
        // 1250.
        values.incrementRowCount(vTableInfo.getRowCount());
        // Type and analyzer mode are overwritten, so the value from the chunk merged last is the
        // one shown.
        values.setTableType(vTableInfo.getTableType());
        values.setAnalyzerMode(vTableInfo.getAnalyzerMode());
        // The setter only ever raises the flag, so one node reporting true marks the table as
        // needing a commit.
        values.setNeedCommit(vTableInfo.getNeedCommit());
        values.incrementLinesAfterCommit(vTableInfo.getLinesAfterCommit());
        values.setIndexNeedCompaction(vTableInfo.getIndexNeedCompaction());
        values.incrementDeletedLines(vTableInfo.getDeletedLines());
        values.incrementIndexesLines(vTableInfo.getIndexLines());
    }

    /**
     * Rows are ordered by VTableKey.compareTo, schema first and then table; calling this while
     * chunks still arrive would show partial sums.
     */
    Stream<Object[]> buildResults() {
        return results.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(ShowTableCountContext::buildResult);
    }

    /**
     * The nine values are, in order, the output columns: schema, table, summed rows, type,
     * analyzer mode, need commit, lines after commit, index needs compaction, tombstone percent.
     */
    private static Object[] buildResult(final Map.Entry<VTableKey, VTableValues> entry) {
        return new Object[] {
                entry.getKey().schemaName(),
                entry.getKey().tableName(),
                entry.getValue().totalRowCount(),
                entry.getValue().getTableType(),
                entry.getValue().getAnalyzerMode(),
                entry.getValue().isNeedCommit(),
                entry.getValue().linesAfterCommit(),
                entry.getValue().isIndexNeedCompaction(),
                getIndexTombstonePercent(entry.getValue())
        };
    }

    /**
     * Deleted lines are taken as a percentage of index lines, computed in float: 25 deleted over
     * 200 index lines gives 12.5. With zero or negative index lines, the result is 100 if anything
     * was deleted and 0 otherwise, which avoids dividing by zero.
     */
    private static double getIndexTombstonePercent(final VTableValues values) {
        final float deletedLines = values.deletedLines();
        final float totalRow = values.indexesLines();
        if (totalRow <= 0) {
            return deletedLines > 0 ? 100 : 0;
        }
        return (deletedLines / totalRow) * 100.0;
    }

    /**
     * Keys compare, match and hash on both names, which must be non-null because equals, hashCode
     * and compareTo dereference them.
     */
    private static class VTableKey implements Comparable<VTableKey> {

        private final String schemaName;

        private final String tableName;

        private VTableKey(final String schemaName, final String tableName) {
            this.schemaName = schemaName;
            this.tableName = tableName;
        }

        private String schemaName() {
            return schemaName;
        }

        private String tableName() {
            return tableName;
        }

        @Override
        public int compareTo(final VTableKey other) {
            // String.compareTo is case-sensitive, so a schema "Z" sorts before a schema "a".
            final int schemaCompare = schemaName.compareTo(other.schemaName());
            if (0 != schemaCompare) {
                return schemaCompare;
            }
            return tableName.compareTo(other.tableName());
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof VTableKey) {
                final VTableKey other = (VTableKey) obj;
                return schemaName.equals(other.schemaName()) && tableName.equals(other.tableName());
            }
            return false;
        }

        @Override
        public int hashCode() {
            // The hash uses the same two fields as equals, which keeps map lookups consistent with
            // key equality.
            return 31 * schemaName.hashCode() + tableName.hashCode();
        }
    }

    /**
     * Holds the running totals for one key, filled in by addResult and read once by buildResult.
     */
    private static class VTableValues {

        /**
         * Vtable rowcount.
         */
        private final AtomicLong totalRowCount = new AtomicLong();

        /**
         * Vtable type.
         */
        private String tableType;

        /**
         * Vtable analyzer mode.
         */
        private String analyzerMode;

        /**
         * Does a commit need to be done on the vtable.
         */
        private final AtomicBoolean needCommit = new AtomicBoolean();

        /**
         * Vtable lines inserted after last commit.
         */
        private final AtomicLong linesAfterCommit = new AtomicLong();

        /**
         * Vtable index_need_compaction.
         */
        private final AtomicBoolean indexNeedCompaction = new AtomicBoolean();

        /**
         * Vtable deleted lines.
         */
        private final AtomicLong deletedLines = new AtomicLong();

        /**
         * Vtable indexes lines.
         */
        private final AtomicLong indexesLines = new AtomicLong();

        public void incrementRowCount(long delta) {
            totalRowCount.addAndGet(delta);
        }

        public long totalRowCount() {
            return totalRowCount.get();
        }

        public String getTableType() {
            return tableType;
        }

        public void setTableType(String tableType) {
            this.tableType = tableType;
        }

        public String getAnalyzerMode() {
            return analyzerMode;
        }

        public void setAnalyzerMode(String analyzerMode) {
            this.analyzerMode = analyzerMode;
        }

        public boolean isNeedCommit() {
            return needCommit.get();
        }

        /**
         * A false value is ignored so that it never clears a true already set by another node.
         */
        public void setNeedCommit(boolean needCommit) {
            if (needCommit) {
                this.needCommit.set(needCommit);
            }
        }

        public void incrementLinesAfterCommit(long delta) {
            linesAfterCommit.addAndGet(delta);
        }

        public long linesAfterCommit() {
            return linesAfterCommit.get();
        }

        public boolean isIndexNeedCompaction() {
            return indexNeedCompaction.get();
        }

        public void setIndexNeedCompaction(boolean indexNeedCompaction) {
            if (indexNeedCompaction) {
                this.indexNeedCompaction.set(true);
            }
        }

        public void incrementDeletedLines(long delta) {
            deletedLines.addAndGet(delta);
        }

        public long deletedLines() {
            return deletedLines.get();
        }

        public void incrementIndexesLines(long delta) {
            indexesLines.addAndGet(delta);
        }

        public long indexesLines() {
            return indexesLines.get();
        }
    }
}
