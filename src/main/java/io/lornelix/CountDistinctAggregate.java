/*
 * Keeps one bitmap per row for each count-distinct aggregate column, holding the global
 * identifiers of the distinct values seen for that row. bitAggregates is the committed state and
 * bitAggregatesCur the working state. initCurrent either deep-copies or aliases the committed
 * state, add writes into the working copy, commit runs Bits.commit on every bitmap and publishes
 * the result, and resetCurrent discards it. Values become global ids through the owner's
 * dictionary. On the primary master the ids are assigned directly. Elsewhere, unknown values are
 * buffered per column and resolved in batches by GlobalIdMasterOperation, and the results set
 * their bits on a single-thread pool. Those bits reach the working lists only once their futures
 * complete, which waitAllIdentifiers waits for.
 */
package io.lornelix;

import io.lornelix.collection.AbstractCountDistinctDico;
import io.lornelix.collection.Bits;
import io.lornelix.collection.Constants;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.memory.Memory;
import io.lornelix.server.ClientChannel;
import io.lornelix.server.Cluster;
import io.lornelix.server.operation.dico_id.GlobalIdMasterOperation;
import io.lornelix.util.NamedThreadFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.roaringbitmap.RoaringBitmap;

class CountDistinctAggregate {

    /**
     * A single thread shared by every instance applies the global-id results, so addDistant calls
     * run one at a time.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor(new NamedThreadFactory(CountDistinctAggregate.class.getSimpleName()));

    private final Index owner;
    /**
     * Indexed first by aggregate column position and then by row; a column slot stays null until
     * init(aggregate, size) or create fills it.
     */
    private ArrayList<short[]>[] bitAggregates;
    /**
     * Refers to the same array as bitAggregates outside transaction mode, and to a deep copy
     * inside it; it is null after resetCurrent or a successful swap.
     */
    private ArrayList<short[]>[] bitAggregatesCur;
    /**
     * Batches of values waiting for a global id, keyed by column position and not yet submitted.
     */
    private final Map<Integer, FutureList> requests = new ConcurrentHashMap<>();
    /**
     * Lookups already submitted; waitAllIdentifiers blocks on each of them and then clears the
     * list.
     */
    private final List<Future<Void>> futures = new ArrayList<>();

    CountDistinctAggregate(Index owner) {
        this.owner = owner;
    }

    void init(final int size) {
        // Only allocates the per-column array; until init(aggregate, size) or create runs, every
        // slot is null.
        bitAggregates = new ArrayList[size];
    }

    void init(final int aggregate, final int size) {
        bitAggregates[aggregate] = new ArrayList<>(size);
    }

    void create() {
        for (int n = 0; n < bitAggregates.length; n++) {
            bitAggregates[n] = new ArrayList<>();
        }
    }

    short[] getBitAggregate(int icol, int pos) {
        return bitAggregates[icol].get(pos);
    }

    ArrayList<short[]>[] getBitAggregates() {
        return bitAggregates;
    }

    void initCurrent(final boolean transactionMode) {
        if (transactionMode) {
            // Each short[] is cloned, so bits added during the transaction leave the committed
            // bitmaps unchanged until commit replaces them.
            bitAggregatesCur = new ArrayList[bitAggregates.length];
            for (int n = 0; n < bitAggregates.length; n++) {
                if (bitAggregates[n] != null) {
                    bitAggregatesCur[n] = new ArrayList<>(bitAggregates[n].size());
                    for (int i = 0; i < bitAggregates[n].size(); i++) {
                        bitAggregatesCur[n].add(bitAggregates[n].get(i).clone());
                    }
                }
            }
        } else {
            // Outside transaction mode both fields point to one array, so add writes straight into
            // the committed state.
            bitAggregatesCur = bitAggregates;
        }
    }

    /**
     * Works only on committed columns that have entries. For example, from=5, to=2, size=3 copies
     * rows 5, 6 and 7 into rows 2, 3 and 4; the source slots keep their references until the list
     * is trimmed, for example by resizeAndCompact.
     */
    void shiftLeftAggregates(final int from, final int to, final int size) {
        for (int n = 0; n < bitAggregates.length; n++) {
            if (bitAggregates[n] != null && bitAggregates[n].size() > 0) {
                shiftLeftAggregates(n, from, to, size);
            }
        }
    }

    /**
     * Copy 'size' aggregates of the given column from position 'from' to position 'to'
     */
    private void shiftLeftAggregates(final int aggregate, final int from, final int to, final int size) {
        final ArrayList<short[]> agg = bitAggregates[aggregate];
        for (int i = 0; i < size; i++) {
            agg.set(to + i, agg.get(from + i));
        }
    }

    void resizeAndCompact(final int size) {
        for (int n = 0; n < bitAggregates.length; n++) {
            if (bitAggregates[n] != null && bitAggregates[n].size() > 0) {
                resizeAndCompact(n, size);
            }
        }
    }

    /**
     * Compact the aggregates of the given column to newSize
     */
    private boolean resizeAndCompact(final int aggregate, final int newSize) {
        final ArrayList<short[]> agg = bitAggregates[aggregate];
        // A column shorter than newSize is left untouched; the false result is ignored by the
        // public overload.
        if (newSize > agg.size()) {
            return false;
        }
        // The first newSize entries are copied into a new list, so the old list, which may still
        // be referenced elsewhere, is not modified.
        bitAggregates[aggregate] = new ArrayList<>((agg).subList(0, newSize));
        return true;
    }

    void waitAllIdentifiers() throws IOException {
        // Submits any batches still below the buffer threshold first, so no buffered value is left
        // without a lookup before the wait.
        retrieveAllFutures();
        for (final Future f : futures) {
            try {
                f.get();
            } catch (InterruptedException ex) {
                // Restores the interrupt flag before wrapping the interruption, so callers further
                // up can still see it.
                Thread.currentThread().interrupt();
                throw new IOException(ex);
            } catch (ExecutionException ex) {
                throw new IOException(ex);
            }
        }
        futures.clear();
    }

    /**
     * Commit aggregate distinct filters
     */
    void commit() throws IOException {
        for (final ArrayList<short[]> cur : bitAggregatesCur) {
            // Columns without an aggregate have null lists and are skipped.
            if (cur == null) {
                continue;
            }
            for (int i = 0; i < cur.size(); i++) {
                // The array returned by Bits.commit replaces the row's bitmap.
                cur.set(i, Bits.commit(cur.get(i), true));
            }
        }
        bitAggregates = bitAggregatesCur;
    }

    /**
     * Truncate all aggregate distinct
     */
    void truncate() {
        for (final ArrayList<short[]> bitAggregate : bitAggregates) {
            // Clears the committed lists in place; outside transaction mode this also empties the
            // working state, because both fields share the lists.
            bitAggregate.clear();
        }
    }

    void resetCurrent() {
        // Drops buffered batches that were never submitted; futures already sent keep running.
        requests.clear();
        bitAggregatesCur = null;
    }

    /**
     * Reset the current filter of the row to an empty one
     */
    void reset(final int aggregate, final int row) {
        bitAggregatesCur[aggregate].set(row, Bits.create());
    }

    public long getSize() {
        return Memory.getSizeShort(bitAggregates);
    }

    void add(final int position, final int row, final boolean isInsert, final Object val) throws IOException {
        if (isInsert) {
            // On insert, an empty bitmap is appended to the working list before the value is
            // resolved, so the row can refer to the new slot.
            insertEmptyAggregate(position);
        }
        final Integer id = getLocalIdentifier(val, position);
        // null means the global id must be asked of the master; the row is buffered and its bit is
        // set later by addDistant.
        if (id == null) {
            this.requestDistant(val, position, row);
            return;
        }
        this.addAggregate(id, position, row);
    }

    private void insertEmptyAggregate(final int position) {
        final List<short[]> bitAggregate = this.bitAggregatesCur[position];
        // Locked on the column list because the pool thread may be setting bits in the same list
        // through addDistant.
        synchronized (bitAggregate) {
            bitAggregate.add(Bits.create());
        }
    }

    private void addAggregate(final int id, final int position, final int row) {
        if (id != -1) { // "NULL" is not counted
            final List<short[]> bitAggregate = this.bitAggregatesCur[position];
            synchronized (bitAggregate) {
                final short[] oldValue = bitAggregate.get(row);
                // The result of Bits.addBit is stored back, because it may be a different array
                // from the old one.
                bitAggregate.set(row, Bits.addBit(oldValue, id));
            }
        }
    }

    /**
     * used to save a row of distinct value
     */
    void save(final int aggregate, final int irow, final ClientChannel out) throws IOException {
        // Writes the committed bitmap, not the working one, after converting it to a
        // RoaringBitmap.
        Bits.toRoaringBitmap(bitAggregates[aggregate].get(irow)).serialize(out);
    }

    /**
     * used to load a row of distinct value (at the end of the distinct aggregate
     * index)
     */
    void load(final int aggregate, final DataInputStream in) throws IOException {
        final RoaringBitmap bit = new RoaringBitmap();
        bit.deserialize(in);
        // Appends the bitmap, so rows must be loaded in row order.
        bitAggregates[aggregate].add(Bits.create(bit, true));
    }

    /**
     * used to temporary load a row of distinct value
     */
    void loadOld(final int aggregate, final int row, final int size, final DataInputStream in) throws IOException {
        final RoaringBitmap bit = new RoaringBitmap();
        bit.deserialize(in);
        // An empty column is first filled with size nulls so the set below has a valid index; rows
        // that are never loaded stay null.
        if (bitAggregates[aggregate].isEmpty()) {
            // lazy add null to bitCol when it was size = 0 at the beginning
            for (int i = 0; i < size; i++) {
                bitAggregates[aggregate].add(null);
            }
        }
        bitAggregates[aggregate].set(row, Bits.create(bit, true));
    }

    void unload() {
        // Does nothing when the owner reports it is swapped; otherwise each column list is dropped
        // while the array keeps its length.
        if (owner.isSwapped()) {
            return;
        }
        for (int n = 0; n < bitAggregates.length; n++) {
            bitAggregates[n] = null;
        }
    }

    @SuppressWarnings({ "unchecked" })
    void unswap(final Swap swap) {
        // The key and the element order (committed, then working) must match what swap writes.
        final Object[] tmp = (Object[]) swap.unswap("hrows.agg.bits");
        bitAggregates = (ArrayList<short[]>[]) tmp[0];
        bitAggregatesCur = (ArrayList<short[]>[]) tmp[1];
    }

    /**
     * @return false when the bits could not be written; they are then kept in memory
     */
    boolean swap(final Swap swap) {
        if (!swap.swap(new Object[] { bitAggregates, bitAggregatesCur }, "hrows.agg.bits")) {
            // When the write fails, both fields stay as they are and the data remains in memory.
            return false;
        }
        bitAggregates = null;
        bitAggregatesCur = null;
        return true;
    }

    private Integer getLocalIdentifier(final Object word, final int position) throws IOException {
        // Null values map to -1, which addAggregate ignores.
        if (Constants.isNullValue(word)) {
            return -1;
        }
        final AbstractCountDistinctDico dico = owner.getAggregateDictionary(position);
        if (Cluster.getInstance().getHost().isPrimaryMaster()) {
            return dico.addGlobal(word);
        }
        // Not on the primary master: a value known locally with id 7 whose global id is still
        // missing or negative returns null, so it is requested from the master.
        final Integer id = dico.getId(word);
        final Integer gid = (id == null) ? null : dico.getGlobalId(id);
        if (gid != null && gid >= 0) {
            return gid;
        } else {
            return null;
        }
    }

    public void retrieveAllFutures() throws IOException {
        for (final Map.Entry<Integer, FutureList> e : requests.entrySet()) {
            final Future<Void> future = submitRetrieveGlobalIds(e.getValue(), e.getKey());
            futures.add(future);
        }
        requests.clear();
    }

    private void requestDistant(final Object word, final int position, final int row) throws IOException {
        // putIfAbsent followed by get gives every row of a position the same list, even when a
        // list was already present.
        requests.putIfAbsent(position, new FutureList());

        final FutureList list = requests.get(position);
        list.add(word, row);
        // size counts buffered rows, not distinct values. With a buffer size of 1000, the batch is
        // taken out of the map and submitted when row 1001 is added.
        if (list.size() > ConfOtherOptions.COUNTD_BUFFER_SIZE.getInt()) {
            requests.remove(position);
            final Future<Void> f = submitRetrieveGlobalIds(list, position);
            futures.add(f);
        }
    }

    private Future<Void> submitRetrieveGlobalIds(final FutureList list, final int position) throws IOException {
        final Table table = owner.getTable();
        final List<FutureIdentifier> ids = list.getFutures();
        final VTable vTable = table.getVTable();
        final String fieldName = table.getCountDistinctDictionary(position).get().getIdentifier();
        // words is built in the same order as ids, which is what lets globalIds[i] belong to
        // ids.get(i).
        final List<Object> words = ids.stream().map(f -> f.word).collect(Collectors.toList());
        return GlobalIdMasterOperation.retrieveGlobalIds(vTable, fieldName, words).thenAcceptAsync(globalIds -> processGlobalIdsResult(ids, position, globalIds), POOL);
    }

    private void processGlobalIdsResult(final List<FutureIdentifier> ids, final int position, final int[] globalIds) {
        // Depends on the master returning one id per word, in the order the words were sent.
        for (int i = 0; i < globalIds.length; i++) {
            this.addDistant(ids.get(i), position, globalIds[i]);
        }
    }

    private void addDistant(final FutureIdentifier fi, final int position, final int globalId) {
        final AbstractCountDistinctDico dico = owner.getAggregateDictionary(position);
        // Stores the global id in the local dictionary, so later adds of the same value resolve
        // locally without another request.
        dico.addGlobal(fi.word, globalId);

        for (int row : fi.getRows()) {
            this.addAggregate(globalId, position, row);
        }
    }

    /**
     * Buffer of rows belonging to the same group (word)
     */
    private static class FutureIdentifier {

        /**
         * A value waiting for its global id, together with every buffered row that holds it.
         */
        final Object word;
        final List<Integer> rows = new ArrayList<>();

        public FutureIdentifier(final Object word) {
            this.word = word;
        }

        void addRow(final int row) {
            rows.add(row);
        }

        public List<Integer> getRows() {
            return rows;
        }
    }

    /**
     * Contains List of rows per identifier
     */
    private static class FutureList {

        /**
         * Counts every add, including repeated values, so it is never smaller than words.size().
         */
        private int size = 0;
        private final Map<Object, FutureIdentifier> words = new HashMap<>();

        void add(final Object word, final int row) {
            // computeIfAbsent groups rows by value equality, so each distinct value is sent once
            // per batch.
            this.words.computeIfAbsent(word, key -> new FutureIdentifier(key)).addRow(row);
            size++;
        }

        List<FutureIdentifier> getFutures() {
            // A snapshot taken once, which fixes the order that submitRetrieveGlobalIds uses for
            // both the words and the results.
            return new ArrayList<>(words.values());
        }

        int size() {
            return size;
        }
    }
}
