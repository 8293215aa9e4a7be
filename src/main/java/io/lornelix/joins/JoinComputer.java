/*
 * Matches each input line against the joined tables and then walks every combination of matches.
 * setUp fills one join cache per non-cross join. joinTables orders the joins by dependency, builds
 * one JoinRow per join of (core, row) int pairs, and hands the array to JoinCursor. Each
 * setJoinLine call points the line's join slots at the cursor's current pairs, until the cursor
 * runs out. The required order is setUp, then joinTables, then repeated setJoinLine calls; close
 * releases the caches. Sizes are checked against a limit in ints taken from JOIN_MAX_MEM.
 */
package io.lornelix.joins;

import io.lornelix.Index;
import io.lornelix.JoinCache;
import io.lornelix.Table;
import io.lornelix.conf.ConfLimitOptions;
import io.lornelix.i18n.I18n;
import io.lornelix.tree.Join;
import io.lornelix.tree.Line;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JoinComputer implements Closeable {

    private final static Logger LOGGER = LogManager.getLogger(JoinComputer.class);

    /**
     * The position of a join in this array is its index everywhere: in caches, in line.joins, in
     * jrows and in the cursor.
     */
    private final Join[] joins;

    /**
     * The join cache each join was set up with, at the join's position: a COMMIT of a joined table
     * gives the table a new cache, and this computer goes on reading the one it filled.
     */
    private final JoinCache[] caches;

    private final JoinCursor cursor;

    /**
     * Computed on the first call to join and reused for every later line.
     */
    private List<JoinOrdering.TableJoin> order;

    /**
     * Once set, join returns null for every later line without trying again.
     */
    private boolean inError = false;

    /**
     * Maps a join index to the indexes of joins whose left side refers to it. Entries are added as
     * joinTable runs and are kept across lines.
     */
    private final Map<Integer, Set<Integer>> dependencies = new HashMap<>();

    private final long maxSize;

    public JoinComputer(final Join[] joins) {
        this.joins = joins;
        caches = new JoinCache[joins.length];
        cursor = new JoinCursor();
        for (Join j : joins) {
            if (j.getLeft() != null) {
                // Identifiers must be computed here, before cursor.setDependencies and
                // JoinOrdering read them through getJoinIdentifier.
                j.getLeft().computeJoinIdentifier();
            }
        }
        cursor.setDependencies(joins);
        // The byte limit becomes a count of ints. For example, JOIN_MAX_MEM = 4000 gives maxSize =
        // 1000.
        maxSize = (long) Math.floor(ConfLimitOptions.JOIN_MAX_MEM.getInt() / 4.0);// 4 bytes per int
    }

    public long getMemorySize() {
        return cursor.getMemorySize();
    }

    /**
     * Each row is also checked on its own, so a single oversized row fails before the total is
     * compared.
     */
    private void checkSize(Table.JoinRow[] jrows) {
        long size = 0;
        for (Table.JoinRow jr : jrows) {
            size += checkSize(jr);
        }

        if (size > maxSize) {
            throw new RuntimeException(
                    String.format(I18n.getCaption("join.limit.maxsize"), size, maxSize));
        }
    }

    private int checkSize(Table.JoinRow jr) {
        if (jr == null) {
            return 0;
        }
        int size = jr.getBufferSize();
        if (size > maxSize) {
            throw new RuntimeException(
                    String.format(I18n.getCaption("join.limit.maxsize"), size, maxSize));
        }
        return size;
    }

    public void setUp(Line line) throws IOException {
        if (joins == null) {
            return;
        }

        // One JoinIndex per join. Cross joins get no cache, so their slot in caches stays null.
        line.joins = new Line.JoinIndex[joins.length];
        for (int n = 0; n < joins.length; n++) {
            Join join = joins[n];
            Line.JoinIndex ji = new Line.JoinIndex(join);
            line.joins[n] = ji;
            if (!join.isCross()) {
                // The cache for join n is filled from the right table, for this join type and this
                // line, and kept for later lookups.
                caches[n] = join.getIndex().fillJoinCache(join.getRight(), join.getType(), line);
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Null slots, which belong to cross joins, are skipped.
        for (JoinCache cache : caches) {
            if (cache != null) {
                cache.release();
            }
        }
    }

    /**
     * Points line slot n at row idx of core index `core`. When core is -1, pkey becomes -1 and the
     * slot's index is left as it was.
     */
    private void setUpLine(Line line, int n, Table t, int core, int idx) {
        Line.JoinIndex jline = line.joins[n];
        Index jindex = null;
        jline.pkey = -1;
        if (core != -1) {
            jindex = t.indexes[core];
            jline.pkey = jindex.getIndexKeyPosition(idx);
            jline.setIndex(jindex);
        }
    }

    private boolean crossJoin(JoinOrdering.TableJoin tj, Line line, Table.JoinRow[] jrows) {
        Index[] indexes = tj.getJoin().getIndex().indexes;
        Table.JoinRow jrow = new Table.JoinRow();
        // make a very large array of join
        jrow.init(indexes.length * indexes[0].size_vrows);

        for (int icore = 0; icore < indexes.length; icore++) {
            Index index = indexes[icore];
            for (int irow = 0; irow < index.size_vrows; irow++) {
                // As in a join cache, a row stands for count equal rows.
                for (long n = index.getCount(irow); n > 0; n--) {
                    jrow.add(icore);
                    jrow.add(irow);
                }
            }
            // Checked after each core, so an oversized product stops before all cores are read.
            checkSize(jrow);
        }

        if (jrow.size == 0) {
            // An empty right table returns false, which drops the whole line.
            return false;
        }

        jrows[tj.getIndex()] = jrow;
        checkSize(jrows);
        // The line starts on the first pair; later pairs are reached through the cursor.
        setUpLine(line, tj.getIndex(), tj.getJoin().getIndex(), jrow.get[0], jrow.get[1]);
        return true;
    }

    /**
     * Appends the pair found at position `index` of join joinId once for every new pair, which is
     * size / 2 times. This keeps that join's rebuilt array aligned pair for pair with the new
     * result. For example, size 6 adds three copies.
     */
    private void syncDependentValues(int size, int index, Table.JoinRow[] jrows, Table.JoinRow[] jrowDep, int joinId) {

        if (jrows[joinId] == null || jrows[joinId].size == 0) {
            return;
        }

        for (int j = 0; j < size; j += 2) {

            jrowDep[joinId].add(jrows[joinId].get[index]);
            jrowDep[joinId].add(jrows[joinId].get[index + 1]);

        }

    }

    /**
     * Returns joinId itself, the joins that depend on it, and the joins it depends on. For
     * example, with dependencies {0: {1}} and joinId 1, the result is {0, 1}.
     */
    private int[] getDependencies(int joinId) {
        Set<Integer> set;
        Set<Integer> deps = dependencies.get(joinId);
        if (deps != null) {
            set = new HashSet<>(deps);
        } else {
            set = new HashSet<>();
        }
        for (Map.Entry<Integer, Set<Integer>> entry : dependencies.entrySet()) {
            if (entry.getValue().contains(joinId)) {
                set.add(entry.getKey());
            }
        }
        set.add(joinId);
        return toIntArray(set);
    }

    private static int[] toIntArray(Collection<Integer> integers) {
        int[] result = new int[integers.size()];
        int index = 0;
        for (Integer integer : integers) {
            result[index++] = integer;
        }
        return result;
    }

    private Table.JoinRow getResultFromJoinCache(int n, Join join, Object key) {
        Table.JoinRow jrow = caches[n].get(join.getRightSource()).get(key);
        // A missing key returns null for right, cross and inner joins. For other join types it
        // returns EMPTY_ROW, so the left row is kept without a match.
        if (jrow == null && !join.isRight() && !join.isCross() && !join.isInner()) {
            return Table.JoinRow.EMPTY_ROW;
        }
        return jrow;
    }

    private boolean joinTable(JoinOrdering.TableJoin tj, Line line, Table.JoinRow[] jrows) {
        Join join = tj.getJoin();

        if (join.isCross()) {
            return crossJoin(tj, line, jrows);
        }
        /**
         * get the dependent table if any
         */
        Table.JoinRow jrow;

        // A non-negative id means the left side refers to another joined table, so the key must be
        // evaluated once for each row already matched for that join.
        int joinId = join.getLeft().getJoinIdentifier();
        if (joinId >= 0) {

            Table.JoinRow dep = jrows[joinId];
            // For an inner join, if the join it depends on has no rows, nothing can match.
            if (dep == null && join.isInner()) {
                return false;
            }
            int[] deps = getDependencies(joinId);

            jrow = new Table.JoinRow();
            Table.JoinRow[] jrowDep = new Table.JoinRow[jrows.length];
            if (dep != null) {
                for (int index : deps) {
                    jrowDep[index] = new Table.JoinRow();
                }


                for (int i = 0; i < dep.size; i += 2) {

                    if (Table.JoinRow.isEmpty(dep, i)) {
                        continue;
                    }

                    // Points the dependency's slot at its i-th match, so evalObject reads that
                    // matched row.
                    setUpLine(line, joinId, line.joins[joinId].getIndex().table, dep.get[i], dep.get[i + 1]);

                    Object key = join.getLeft().evalObject(line, join.getType());

                    Table.JoinRow jrow2 = getResultFromJoinCache(tj.getIndex(), join, key);
                    // No match for this dependency row, so it adds nothing.
                    if (jrow2 == null) {
                        continue;
                    }

                    checkSize(jrow2);

                    for (int j = 0; j < jrow2.size; j += 2) {

                        jrow.add(jrow2.get[j]);
                        jrow.add(jrow2.get[j + 1]);

                    }

                    for (int index : deps) {
                        // Keeps every related join's array in step with the pairs just added to
                        // jrow.
                        syncDependentValues(jrow2.size, i, jrows, jrowDep, index);
                    }

                    checkSize(jrows);
                }
                // For an inner join, if no dependency row produced a match, the line is dropped.
                if ((jrowDep[joinId].size == 0) && (join.isInner())) {
                    return false;
                }
            }
            for (int index : deps) {
                // A rebuilt array replaces the old one only when it is non-empty.
                jrows[index] = (jrowDep[index] == null || jrowDep[index].size == 0) ? jrows[index] : jrowDep[index];
            }
            jrows[tj.getIndex()] = jrow;
            checkSize(jrows);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("[ " + tj.getJoin().getTableName() + "@" + tj.getIndex() + "] Dep Joins size : "
                        + jrow.size);
            }
            // Records this dependency so later joins on joinId keep this join's array aligned.
            Set<Integer> set = dependencies.computeIfAbsent(joinId, k -> new HashSet<>());
            set.add(tj.getIndex());

            // set pointers in cache
            if (jrow.size > 0) {
                setUpLine(line, tj.getIndex(), join.getIndex(), jrow.get[0], jrow.get[1]);
            }
        } else {
            /**
             * evaluate the join value
             */
            Object key = join.getLeft().evalObject(line, join.getType());
            // For an independent join, the key comes from the line alone and the cache is read
            // directly, with no EMPTY_ROW substitution.
            jrow = caches[tj.getIndex()].get(join.getRightSource()).get(key);
            // For a non-inner join, a missing match stays null; joinLine later resets that slot's
            // index.
            if (jrow == null && join.isInner()) {
                return false;
            }
            jrows[tj.getIndex()] = jrow;
            checkSize(jrows);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("[ " + tj.getJoin().getTableName() + "@" + tj.getIndex() + "] Joins size : "
                        + (jrow != null ? jrow.size : "N/A"));
            }

            // set pointers in cache
            if (jrow != null) {
                setUpLine(line, tj.getIndex(), join.getIndex(), jrow.get[0], jrow.get[1]);
            }
        }
        return true;
    }

    private Table.JoinRow[] join(Line line) {

        if (joins == null || joins.length == 0 || inError) {
            return null;
        }

        if (order == null) {
            JoinOrdering ordering = new JoinOrdering(joins);
            Optional<List<JoinOrdering.TableJoin>> list = ordering.order();
            if (!list.isPresent()) {
                inError = true;
                return null;
            }
            order = list.get();
        }

        if (LOGGER.isDebugEnabled()) {
            for (JoinOrdering.TableJoin tj : order) {
                String alias = (tj.getJoin().getAlias() != null) ? tj.getJoin().getAlias().getAlias() : "";
                LOGGER.debug("Join " + tj.getJoin().getTableName() + " ( " + alias + ") depend " + tj.getJoinId());
            }
        }

        Table.JoinRow[] jrows = new Table.JoinRow[joins.length];

        boolean joinDone = true;

        for (JoinOrdering.TableJoin tj : order) {
            // The &= does not short-circuit, so every join runs even after one has failed.
            joinDone &= joinTable(tj, line, jrows);

        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Joins size : " + (joinDone ? jrows.length : "NA"));
            if (joinDone) {
                for (int i = 0; i < jrows.length; i++) {
                    LOGGER.debug("[" + i + "] = " + ((jrows[i] != null) ? jrows[i].toString() : "<null>"));
                }
            }
        }
        // If any join failed, the result is null and the caller treats the line as having no join.
        return joinDone ? jrows : null;
    }

    public Table.JoinRow[] joinTables(Line line) {
        // perform join with tuple
        Table.JoinRow[] jrows = join(line);
        if (jrows != null) {
            // The cursor is reset to these rows only when the join succeeded.
            cursor.setRows(jrows);
        }
        return jrows;
    }

    /**
     * Each call fills one combination and returns false once the cursor is exhausted, so callers
     * loop until false.
     */
    public boolean setJoinLine(Line line, Table.JoinRow[] jrows) {
        final boolean bjoin;

        bjoin = cursor.hasNext();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Join line hasJoin=" + bjoin);
        }
        if (bjoin) {
            joinLine(line, jrows);
        }
        return bjoin;
    }

    private void joinLine(Line line, Table.JoinRow[] jrows) {
        for (int i = 0; i < jrows.length; i++) {
            Table.JoinRow jrow = jrows[i];
            Line.JoinIndex jline = line.joins[i];

            // A dependent join reads its root join's cursor position, so the aligned arrays
            // advance together.
            int y = cursor.getY(i);
            if (jrow != null && y < jrow.size) {
                Index jindex = null;
                // Core -1 marks an empty outer match: the slot gets no index and pkey -1.
                if (jrow.get[y] == -1) {
                    jindex = null;
                    jline.pkey = -1;
                    jline.setIndex(jindex);
                } else {
                    jindex = joins[i].getIndex().indexes[jrow.get[y]];
                    jline.pkey = jindex.getIndexKeyPosition(jrow.get[y + 1]);
                    jline.setIndex(jindex);
                }
            } else {
                // A null array, or a position past its end, clears the slot.
                jline.resetIndex();
            }
        }
        // The cursor advances only after every slot has been set from the current positions.
        cursor.next();
    }
}
