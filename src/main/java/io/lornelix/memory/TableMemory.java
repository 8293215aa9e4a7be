/*
 * Sums per-index (per-Table) counts, memory sizes and bucket sizes for one VTable into running
 * totals, and tracks the table's row count both cluster-wide and on this node. init feeds every
 * owner table through update, loads the IndexWatcher and derives the node row count. recompute
 * wipes everything first and also asks the master for the global row count. Row counts use -1 for
 * unknown, and views skip aggregation. The three maps are keyed by table name and handed out
 * directly by the getters, so callers see live state.
 */
package io.lornelix.memory;

import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.server.Cluster;
import io.lornelix.server.operation.number_of_rows.GetNumberOfRowsMasterOperation;
import io.lornelix.server.operation.number_of_rows.SetNumberOfRowsMasterOperation;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Table -&gt; Indexes memory information.
 */
public class TableMemory {

    private static final Logger LOGGER = LogManager.getLogger(TableMemory.class);

    private final VTable owner;

    private final IndexWatcher watcher;

    /**
     * -1 means unknown: getNodeRowCount recomputes the node count lazily while it is -1, and
     * truncate sets both to 0.
     */
    private long nbRows = -1;
    private long nbNodeRows = -1;

    /**
     * Cached sums of the maps below; update, drop and updateMemorySize re-derive them so they stay
     * in step.
     */
    private long count;
    private long memorySize;
    private long bucketSize;

    /**
     * Keyed by Table.name with insertion order kept; updating an existing name replaces its value
     * instead of adding a second entry.
     */
    private final LinkedHashMap<String, Long> countByIndex = new LinkedHashMap<>();
    private final LinkedHashMap<String, Long> memoryByIndex = new LinkedHashMap<>();
    private final LinkedHashMap<String, Long> bucketSizeByIndex = new LinkedHashMap<>();

    public TableMemory(VTable owner) {
        this.owner = owner;
        this.watcher = new IndexWatcher(owner);
    }

    public IndexWatcher getWatcher() {
        return watcher;
    }

    public void setRowCount(long count) {
        this.nbRows = count;
    }

    /**
     * Views return before the watcher is loaded, so their maps stay empty and their row counts are
     * left untouched.
     */
    public void init() {
        if (owner.isView()) {
            return;
        }
        for (Table table : owner.getTables()) {
            update(table);
        }
        watcher.load();
        computeNodeRows();
    }

    /**
     * clear resets both row counts to -1 and init refills the maps and node rows. computeRows then
     * overwrites the cluster-wide count unless it is skipped or fails. Returns this for chaining.
     */
    public TableMemory recompute() {
        clear();
        init();
        computeNodeRows();
        computeRows();
        return this;
    }

    /**
     * clear sets the row counts to -1, so they are overwritten with 0: an emptied table reports
     * zero rows, not unknown.
     */
    public void truncate() {
        clear();
        nbNodeRows = 0;
        nbRows = 0;
    }

    private void clear() {
        nbNodeRows = -1;
        nbRows = -1;
        count = 0;
        memorySize = 0;
        bucketSize = 0;
        countByIndex.clear();
        memoryByIndex.clear();
        bucketSizeByIndex.clear();
    }

    /**
     * Tables flagged ON_ERROR are ignored and keep any earlier entry. Totals are re-summed from
     * the maps, so a repeat update never double counts: index count 10 updated to 12 gives a total
     * of 12, not 22.
     */
    public void update(Table table) {
        if (table.hasFlag(Table.Flag.ON_ERROR)) {
            return;
        }
        long c = table.getCount();
        long m = table.getMemorySize();
        long bs = table.getBucketTotalSize();
        countByIndex.put(table.name, c);
        memoryByIndex.put(table.name, m);
        bucketSizeByIndex.put(table.name, bs);
        bucketSize = bucketSizeByIndex.values().stream().mapToLong(i -> i).sum();
        count = countByIndex.values().stream().mapToLong(i -> i).sum();
        memorySize = memoryByIndex.values().stream().mapToLong(i -> i).sum();
    }

    public void unload(Table ix) {
    }

    /**
     * count and memorySize are reduced by the table's recorded values. bucketSize is re-summed from
     * the entries that remain.
     */
    public void drop(Table table) {
        unload(table);
        // getOrDefault with 0 means dropping a name that was never recorded leaves the totals
        // unchanged.
        long c = countByIndex.getOrDefault(table.name, 0L);
        long m = memoryByIndex.getOrDefault(table.name, 0L);
        count -= c;
        memorySize -= m;
        countByIndex.remove(table.name);
        memoryByIndex.remove(table.name);
        bucketSizeByIndex.remove(table.name);
        bucketSize = bucketSizeByIndex.values().stream().mapToLong(i -> i).sum();
        watcher.drop(table);
    }

    /**
     * An unknown live count (-1) keeps the previous node value, except for external tables, which
     * store the -1. Views force both counts back to -1. Dimension tables copy the node count into
     * nbRows, e.g. node 500 gives nbRows 500.
     */
    private void computeNodeRows() {
        long nbLines = getLiveNodeRowCount();
        if (nbLines != -1 || owner.isExternal()) {
            nbNodeRows = nbLines;
        }
        if (owner.isView()) {
            nbRows = -1;
            nbNodeRows = -1;
        }
        if (owner.isDimensionTable()) {
            nbRows = nbNodeRows;
        }
    }

    /**
     * Skipped for dimension tables, whose total comes from computeNodeRows. If the get call
     * throws, nbRows keeps its prior value and the error is only logged.
     */
    private void computeRows() {
        if (!Cluster.needSaveMetadata() || owner.isDimensionTable()) {
            return;
        }
        try {
            nbRows = GetNumberOfRowsMasterOperation.execute(owner, false);
            SetNumberOfRowsMasterOperation.execute(owner, nbRows);
        } catch (IOException ex) {
            LOGGER.error("Unable to compute number of lines.", ex);
        }
    }

    public long getNodeRowCount() {
        if (nbNodeRows == -1) {
            computeNodeRows();
        }
        return nbNodeRows;
    }

    public long getRowCount() {
        return nbRows;
    }

    public long getCount() {
        return count;
    }

    /**
     * Re-reads each table's memory with getMemorySize(true); counts and bucket sizes are not
     * refreshed here.
     */
    public void updateMemorySize() {
        if (owner.isView()) {
            return;
        }
        for (Table table : owner.getTables()) {
            long m = table.getMemorySize(true);
            memoryByIndex.put(table.getName(), m);
        }
        memorySize = memoryByIndex.values().stream().mapToLong(i -> i).sum();
    }

    public long getMemorySize() {
        return this.memorySize;
    }

    public Map<String, Long> getCountByIndex() {
        return countByIndex;
    }

    public Map<String, Long> getMemoryByIndex() {
        return memoryByIndex;
    }

    public long getBucketSize() {
        return bucketSize;
    }

    public LinkedHashMap<String, Long> getBucketSizeByIndex() {
        return bucketSizeByIndex;
    }

    /**
     * The first table that is neither joined nor BUSY and has a known line count answers for the
     * whole table. Returns -1 when none qualifies; views report 0.
     */
    public long getLiveNodeRowCount() {
        if (owner.isView()) {
            return 0L;
        }
        for (Table table : owner.getTables()) {
            if (table.hasJoin()) {
                continue;
            }
            if (!table.hasFlag(Table.Flag.BUSY)) {
                long nb = table.getNbLines();
                if (nb > -1) {
                    return nb;
                }
            }
        }
        return -1;
    }

    /**
     * With no tables it falls back to the node row count; views give -1 here, unlike the 0 from
     * getLiveNodeRowCount.
     */
    public long getCurrentNbLines() {
        if (owner.getTables().isEmpty()) {
            return getNodeRowCount();
        }
        if (owner.isView()) {
            return -1;
        }
        for (Table table : owner.getTables()) {
            if (table.hasJoin()) {
                continue;
            }
            if (!table.hasFlag(Table.Flag.BUSY)) {
                long nb = table.getCurrentNbLines();
                if (nb > -1) {
                    return nb;
                }
            }
        }
        return -1;
    }

    /**
     * Only the first table is consulted.
     */
    public boolean needCommit() {
        if (owner.getTables().isEmpty() || owner.isView()) {
            return false;
        }
        return owner.getTables().get(0).needCommit();
    }

    /**
     * Picks the first non-joined, non-BUSY table with a known value, as getLiveNodeRowCount does.
     */
    public long getNotCommittedRows() {
        if (owner.getTables().isEmpty() || owner.isView()) {
            return 0;
        }
        for (Table table : owner.getTables()) {
            if (table.hasJoin()) {
                continue;
            }
            if (!table.hasFlag(Table.Flag.BUSY)) {
                long nb = table.getNotCommittedRows();
                if (nb > -1) {
                    return nb;
                }
            }
        }
        return -1;
    }

    /**
     * Sums over all tables, joined and busy ones included. Values of zero or below are skipped so
     * an unknown -1 cannot lower the sum: 5, -1 and 3 give 8.
     */
    public long getAllDeletedRows() {
        if (owner.getTables().isEmpty() || owner.isView()) {
            return 0;
        }
        long nb = 0;
        for (Table table : owner.getTables()) {
            long deletedNbLines = table.getDeletedNbLines();
            if (deletedNbLines <= 0) {
                continue;
            }
            nb += deletedNbLines;
        }
        return nb;
    }

    /**
     * Same summing rule as getAllDeletedRows, applied to each table's count.
     */
    public long getAllIndexesRows() {
        if (owner.getTables().isEmpty() || owner.isView()) {
            return 0;
        }
        long nb = 0;
        for (Table table : owner.getTables()) {
            long count = table.getCount();
            if (count <= 0) {
                continue;
            }
            nb += count;
        }
        return nb;
    }
}
