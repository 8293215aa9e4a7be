package io.lornelix;

import io.lornelix.collection.AbstractCountDistinctDico;
import io.lornelix.collection.AbstractDico;
import io.lornelix.collection.ArrayByte;
import io.lornelix.collection.ArrayInt;
import io.lornelix.collection.Bits;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.column.Bucket;
import io.lornelix.conf.ConfStorageOptions;
import io.lornelix.file.IO;
import io.lornelix.memory.Memory;
import io.lornelix.server.ClientChannel;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.Line;
import io.lornelix.tree.Result;
import io.lornelix.util.TimestampParser;

import it.unimi.dsi.fastutil.ints.IntArrays;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The data of one {@link Table} for one partition held by this node.
 * <p>
 * Layout:
 * <ul>
 * <li>Each distinct combination of dimension values is one row. Its key, in {@link #hrows}, is
 * the concatenation of the dictionary ids of its dimension values, {@link #KEY_SIZE} bytes each
 * (big-endian), in dimension order; row ids follow insertion order, so the key of row id r starts
 * at byte r * rowSize of {@link #getKeys()}.</li>
 * <li>The committed rows are also ordered by key: the row at sorted position irow (0 &lt;= irow
 * &lt; {@link #size_vrows}) is {@link #getRowPosition(int)}; all the accessors taking an irow use
 * that order. {@link #getJump(int)} lists the positions where the value of a dimension changes,
 * so rows between two of them share the value.</li>
 * <li>Per row: the number of source lines ({@link #getCount(int)}) and one value per aggregate of
 * the table (kept by row id).</li>
 * <li>When the table stores its lines (needStore), the lines are in {@link #vbuckets}, each
 * bucket holding the lines whose keys are at or above its min row; a line carries the row id of
 * its index row.</li>
 * </ul>
 * Inserted rows stay pending, invisible to readers, until {@link #commit(boolean)}; a rollback
 * drops them. Readers take {@link #readLock()}; commit, rollback, truncate and compact take the
 * write lock.
 */
public class Index {

  private static final Logger LOGGER = LogManager.getLogger(Index.class);

  /** Bytes of one dictionary id in a key */
  public static final int KEY_SIZE = 4;

  /** Name of the data file in the partition directory */
  static final String INDEX_FILE = "_index";

  private static final int FILE_VERSION = 20241214;

  private static final String IN_PROGRESS = ".inprogress";

  /** Capacity of the key map, a power of two; it is rebuilt larger as rows come */
  private static final int MIN_MAP_CAPACITY = 1 << 10;

  public final Table table;

  /** The global partition number */
  public final int ipart;

  /** Keys of every row, committed or pending, in row id order, with the map key -> row id */
  public HRows hrows;

  /** Number of committed rows, which readers may visit */
  public volatile int size_vrows;

  /** Stored lines, ordered by min row */
  public final List<Bucket> vbuckets = new CopyOnWriteArrayList<>();

  private final int nbDims;
  private final int rowSize;
  private final int[] dimensionSizes;
  private final int[] dimensionRowIndex;
  /** Dictionaries of the dimensions, resolved on first use */
  private volatile Dictionary[] dicos;
  /** Dictionaries of the count-distinct aggregates, by aggregate id, resolved on first use */
  private volatile Dictionary[] cdDicos;
  private final String dirPath;

  /** Sorted position -> row id, for the committed rows */
  private int[] vrows = new int[0];
  /** Row id -> sorted position; see initRowIds */
  private int[] rowPositions = new int[0];
  private ArrayInt[] jumps;

  /** Aggregates of the committed rows, by row id */
  private AggState committed;

  /** Rows in hrows, pending included */
  private int totalRows;
  private int mapCapacity = MIN_MAP_CAPACITY;

  /** Contributions of the pending inserts, one slot per touched row */
  private AggState pending;
  /** Row id -> slot + 1 in pending (0: untouched) */
  private int[] pendingSlots = new int[0];
  private int[] pendingRows = new int[0];
  private long pendingLines;

  private final CountDistinctAggregate countDistinct;
  /** Rows present in the count-distinct lists being written */
  private int cdRows;
  /** NONE, or DIRECT (writes go to the committed lists), or TRANSACTION (to a copy) */
  private CdMode cdMode = CdMode.NONE;

  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  private final Object insertLock = new Object();

  /** Lines removed by DELETE since the last compact */
  private long deletedLines;
  /** Data changed without a commit (DELETE) */
  private volatile boolean modified;
  private volatile boolean loaded;
  /** Committed rows this node left to the primary to write: written once this node writes */
  private boolean unsaved;
  private long memorySize = -1;

  private final Swap swap;
  private volatile boolean swapped;
  /** The swap file holds the current committed data */
  private boolean swapWritten;
  private BigIndexInsertStore insertStore;

  private enum CdMode {
    NONE, DIRECT, TRANSACTION
  }

  Index(Table table, int ipart) {
    this.table = table;
    this.ipart = ipart;
    this.nbDims = table.nbDims;
    this.dimensionSizes = new int[nbDims];
    this.dimensionRowIndex = new int[nbDims];
    for (int n = 0; n < nbDims; n++) {
      dimensionSizes[n] = KEY_SIZE;
      dimensionRowIndex[n] = n * KEY_SIZE;
    }
    // An index without dimension keeps a single one-byte key, so it still has one row.
    this.rowSize = Math.max(1, nbDims * KEY_SIZE);
    this.dirPath = table.getDirPath() + "/part-" + ipart;
    this.countDistinct = table.hasCountDistinct() ? new CountDistinctAggregate(this) : null;
    this.swap = Swap.create(table.getVTable().getFullName() + "." + table.getName(), ipart);
    clearData();
  }

  // ------------------------------------------------------------------ state

  /**
   * Empty committed state, without bucket (the first one is made by the first stored line).
   */
  private void clearData() {
    hrows = newRows(MIN_MAP_CAPACITY);
    mapCapacity = MIN_MAP_CAPACITY;
    totalRows = 0;
    size_vrows = 0;
    vrows = new int[0];
    rowPositions = new int[0];
    jumps = buildJumps();
    committed = new AggState(table, 16);
    clearPending();
    if (countDistinct != null) {
      countDistinct.init(table.getAggregates().length);
      countDistinct.create();
      countDistinct.resetCurrent();
    }
    cdRows = 0;
    cdMode = CdMode.NONE;
    deletedLines = 0;
    vbuckets.clear();
    loaded = true;
    swapWritten = false;
    memorySize = -1;
  }

  private void clearPending() {
    pending = null;
    pendingSlots = new int[0];
    pendingRows = new int[0];
    pendingLines = 0;
  }

  private HRows newRows(int capacity) {
    return new HRows(Math.max(rowSize * 16, 64), rowSize).init(capacity, rowSize);
  }

  /**
   * A first bucket covering every key.
   */
  private Bucket newFirstBucket() throws IOException {
    Bucket bucket = table.newBucket().init(dirPath + "/", newBucketPath());
    bucket.initMinRow(rowSize);
    return bucket;
  }

  private String newBucketPath() throws IOException {
    String path;
    do {
      path = "b_" + Long.toHexString(System.nanoTime()) + Integer.toHexString(ipart);
    } while (IO.fileExists(dirPath + "/" + path));
    return path;
  }

  // ------------------------------------------------------------------ insert

  /**
   * Adds one routed line (or nbRows identical lines) to the pending rows. Aggregates and
   * countDistinct, when given, are already aggregated values in the order of the table aggregates
   * (count-distinct ones in countDistinct); otherwise they are computed from dims and values.
   */
  void insert(Object[] dims, Object[] values, Object[] aggregates, Object[] cdValues, long nbRows) throws IOException {
    synchronized (insertLock) {
      ensureUnswapped();
      final byte[] key = encodeKey(dims);
      Integer id = hrows.getHMap().get(key);
      final int rowId;
      if (id == null) {
        rowId = totalRows++;
        hrows.getHMap().put(key, rowId);
      } else {
        rowId = id;
      }
      final int slot = pendingSlot(rowId);
      final Line line = new Line();
      line.insertKeys = dims;
      line.insertValues = values;
      pendingLines += accumulate(pending, slot, line, aggregates, nbRows);
      if (countDistinct != null) {
        addCountDistinct(rowId, line, cdValues);
      }
      if (table.isNeedStore()) {
        if (vbuckets.isEmpty()) {
          vbuckets.add(newFirstBucket());
        }
        Bucket bucket = vbuckets.get(Bucket.find(vbuckets, key, 0, rowSize));
        for (long n = 0; n < Math.max(1, nbRows); n++) {
          bucket.add(rowId, values);
        }
      }
      memorySize = -1;
    }
  }

  private byte[] encodeKey(Object[] dims) {
    final byte[] key = new byte[rowSize];
    for (int d = 0; d < nbDims; d++) {
      Object value = d < dims.length ? dims[d] : Constants.NULL_VALUE;
      if (value == null) {
        value = Constants.NULL_VALUE;
      }
      AbstractDico dico = dico(d);
      int id = dico.add(value);
      IO.writeInt(id, key, dimensionRowIndex[d]);
    }
    return key;
  }

  private int pendingSlot(int rowId) {
    if (pending == null) {
      pending = new AggState(table, 16);
    }
    if (rowId >= pendingSlots.length) {
      pendingSlots = Arrays.copyOf(pendingSlots, Math.max(rowId + 1, pendingSlots.length * 2));
    }
    int slot = pendingSlots[rowId] - 1;
    if (slot < 0) {
      slot = pending.size;
      pending.addRow();
      pendingSlots[rowId] = slot + 1;
      if (slot >= pendingRows.length) {
        pendingRows = Arrays.copyOf(pendingRows, Math.max(16, pendingRows.length * 2));
      }
      pendingRows[slot] = rowId;
    }
    return slot;
  }

  /**
   * Adds the contribution of one line to a row of an aggregate state; returns the number of source
   * lines it stands for.
   */
  private long accumulate(AggState state, int row, Line line, Object[] aggregates, long nbRows) {
    final AggregateOp[] ops = table.getAggregates();
    final byte[] kinds = table.aggKinds;
    int pagg = 0;
    long lines = nbRows;
    for (int a = 0; a < ops.length; a++) {
      final AggregateOp op = ops[a];
      final byte algo = op.getAlgorithm();
      if (kinds[a] == Table.KIND_BITS) {
        continue;
      }
      Object given = null;
      if (aggregates != null) {
        given = pagg < aggregates.length ? aggregates[pagg] : Constants.NULL_VALUE;
        pagg++;
      }
      switch (kinds[a]) {
        case Table.KIND_ROWS:
          if (given != null && !Constants.isNullValue(given)) {
            lines = ((Number) given).longValue();
          }
          break;
        case Table.KIND_LONG:
          state.longs[a][row] = given != null ? Result.addValue(algo, state.longs[a][row], toLong(given), 1)
              : addLong(op, algo, state.longs[a][row], line, nbRows);
          break;
        case Table.KIND_DOUBLE:
          state.doubles[a][row] = given != null ? Result.addValue(algo, state.doubles[a][row], toDouble(given), 1)
              : addDouble(op, algo, state.doubles[a][row], line, nbRows);
          break;
        case Table.KIND_STR:
          state.strs[a][row] = combine(algo, state.strs[a][row], given != null ? toStr(given) : evalStr(op, line));
          break;
        default:
          break;
      }
    }
    state.counts[row] += lines;
    return lines;
  }

  private static long addLong(AggregateOp op, byte algo, long res, Line line, long nbRows) {
    if (op.op1 == null) {
      return Result.addValue(algo, res, 1L, nbRows);
    }
    if (algo == Result.COUNT) {
      return isNull(op, line) ? res : res + nbRows;
    }
    return Result.addValue(algo, res, op.op1.evalLong(line), nbRows);
  }

  /**
   * Whether the operand of the aggregate is NULL on the line, read in the operand's own type (a
   * COUNT counts the non-NULL values of any type).
   */
  private static boolean isNull(AggregateOp op, Line line) {
    switch (op.op1.getType()) {
      case STRING:
        return evalStr(op, line) == null;
      case DOUBLE:
        return Double.isNaN(op.op1.evalDouble(line));
      default:
        return op.op1.evalLong(line) == Long.MIN_VALUE;
    }
  }

  private static double addDouble(AggregateOp op, byte algo, double res, Line line, long nbRows) {
    if (op.op1 == null) {
      return Result.addValue(algo, res, 1d, nbRows);
    }
    return Result.addValue(algo, res, op.op1.evalDouble(line), nbRows);
  }

  private static String evalStr(AggregateOp op, Line line) {
    if (op.op1 == null) {
      return null;
    }
    Str s = op.op1.evalStr(line);
    if (s == null || s.equals(Constants.NULL_STR)) {
      return null;
    }
    return s.toString();
  }

  /**
   * MIN, MAX and FIX of texts; null stands for no value.
   */
  static String combine(byte algo, String res, String val) {
    if (val == null) {
      return res;
    }
    if (res == null) {
      return val;
    }
    switch (algo) {
      case Result.MIN:
        return val.compareTo(res) < 0 ? val : res;
      case Result.MAX:
        return val.compareTo(res) > 0 ? val : res;
      default:
        return res;
    }
  }

  private static long toLong(Object o) {
    if (Constants.isNullValue(o)) {
      return Long.MIN_VALUE;
    }
    if (o instanceof Number) {
      return ((Number) o).longValue();
    }
    if (o instanceof Instant) {
      return ((Instant) o).toEpochMilli();
    }
    return ConvertUtils.stringToLong(o.toString());
  }

  private static double toDouble(Object o) {
    if (Constants.isNullValue(o)) {
      return Double.NaN;
    }
    if (o instanceof Number) {
      return ((Number) o).doubleValue();
    }
    return ConvertUtils.stringToDouble(o.toString());
  }

  private static String toStr(Object o) {
    if (Constants.isNullValue(o)) {
      return null;
    }
    if (o instanceof Instant) {
      return TimestampParser.formatDateTime((Instant) o);
    }
    return o.toString();
  }

  private void addCountDistinct(int rowId, Line line, Object[] cdValues) throws IOException {
    if (cdMode != CdMode.TRANSACTION) {
      if (cdMode == CdMode.DIRECT) {
        countDistinct.resetCurrent();
      }
      countDistinct.initCurrent(true);
      cdMode = CdMode.TRANSACTION;
      cdRows = size_vrows;
    }
    final boolean isNew = rowId >= cdRows;
    if (isNew) {
      cdRows++;
    }
    final AggregateOp[] ops = table.getAggregates();
    int pcd = 0;
    for (int a = 0; a < ops.length; a++) {
      if (table.aggKinds[a] != Table.KIND_BITS) {
        continue;
      }
      Object word;
      if (cdValues != null) {
        word = pcd < cdValues.length ? cdValues[pcd] : Constants.NULL_VALUE;
        pcd++;
      } else {
        word = evalWord(ops[a], line);
      }
      countDistinct.add(a, rowId, isNew, word == null ? Constants.NULL_VALUE : word);
    }
    // positions that are not count distinct keep empty lists
  }

  private static Object evalWord(AggregateOp op, Line line) {
    if (op.op1 == null) {
      return Constants.NULL_VALUE;
    }
    switch (op.op1.getType()) {
      case LONG: {
        long l = op.op1.evalLong(line);
        return l == Long.MIN_VALUE ? Constants.NULL_VALUE : (Object) l;
      }
      case DOUBLE: {
        double d = op.op1.evalDouble(line);
        return Double.isNaN(d) ? Constants.NULL_VALUE : (Object) d;
      }
      default: {
        Str s = op.op1.evalStr(line);
        return s == null || s.equals(Constants.NULL_STR) ? Constants.NULL_VALUE : s.toString();
      }
    }
  }

  boolean hasPendingRows() {
    return pending != null && pending.size > 0;
  }

  long getPendingLines() {
    return pendingLines;
  }

  // ------------------------------------------------------------------ commit / rollback

  /**
   * Makes the pending rows visible: merges their aggregates, orders the rows, writes the pending
   * lines of the buckets (splitting the too big ones), and saves the partition when asked.
   */
  void commit(boolean save) throws IOException {
    synchronized (insertLock) {
      ensureUnswapped();
      applyInsertStore();
      if (countDistinct != null && cdMode == CdMode.TRANSACTION) {
        countDistinct.waitAllIdentifiers();
      }
      lock.writeLock().lock();
      try {
        final boolean changed = hasPendingRows() || modified || totalRows != size_vrows;
        final boolean newRows = totalRows != size_vrows;
        if (changed) {
          swapWritten = false;
        }
        mergePending();
        if (countDistinct != null && cdMode != CdMode.NONE) {
          countDistinct.commit();
          countDistinct.resetCurrent();
          cdMode = CdMode.NONE;
        }
        if (newRows) {
          sortRows();
        }
        final List<Bucket> oldBuckets = new ArrayList<>();
        // Every index has its first bucket (sampling reads an index having one); only stored lines fill it.
        if (vbuckets.isEmpty()) {
          vbuckets.add(newFirstBucket());
        }
        if (table.isNeedStore()) {
          for (Bucket bucket : vbuckets) {
            bucket.commit();
          }
          splitBuckets(oldBuckets);
        }
        if (save && (changed || unsaved || !oldBuckets.isEmpty() || !IO.fileExists(getIndexFile()))) {
          save();
        }
        for (Bucket old : oldBuckets) {
          old.drop();
        }
        modified = false;
        memorySize = -1;
      } finally {
        lock.writeLock().unlock();
      }
    }
  }

  private void mergePending() {
    final int rows = totalRows;
    committed.ensure(rows);
    while (committed.size < rows) {
      committed.addRow();
    }
    if (pending != null) {
      final AggregateOp[] ops = table.getAggregates();
      for (int slot = 0; slot < pending.size; slot++) {
        final int row = pendingRows[slot];
        committed.counts[row] += pending.counts[slot];
        for (int a = 0; a < ops.length; a++) {
          final byte algo = ops[a].getAlgorithm();
          switch (table.aggKinds[a]) {
            case Table.KIND_LONG:
              committed.longs[a][row] = Result.addValue(algo, committed.longs[a][row], pending.longs[a][slot], 1);
              break;
            case Table.KIND_DOUBLE:
              committed.doubles[a][row] = Result.addValue(algo, committed.doubles[a][row], pending.doubles[a][slot], 1);
              break;
            case Table.KIND_STR:
              committed.strs[a][row] = combine(algo, committed.strs[a][row], pending.strs[a][slot]);
              break;
            default:
              break;
          }
        }
      }
    }
    clearPending();
  }

  /**
   * Orders the row ids by key (unsigned bytes), then rebuilds the positions and jump tables and
   * publishes the new row count.
   */
  private void sortRows() {
    final int rows = totalRows;
    final byte[] keys = hrows.buf.get;
    final int[] order = new int[rows];
    for (int i = 0; i < rows; i++) {
      order[i] = i;
    }
    IntArrays.quickSort(order, 0, rows, (a, b) -> compareKeys(keys, a * rowSize, keys, b * rowSize, rowSize));
    final int[] positions = new int[rows];
    for (int i = 0; i < rows; i++) {
      positions[order[i]] = i;
    }
    vrows = order;
    rowPositions = positions;
    jumps = buildJumps();
    size_vrows = rows;
    if (rows > mapCapacity * 8 && mapCapacity < (1 << 20)) {
      rebuildMap(Math.min(1 << 20, Integer.highestOneBit(rows / 2)));
    }
  }

  private ArrayInt[] buildJumps() {
    final ArrayInt[] result = new ArrayInt[nbDims];
    final int rows = vrows.length;
    final byte[] keys = hrows.buf.get;
    for (int d = 0; d < nbDims; d++) {
      final ArrayInt jump = new ArrayInt().init(16);
      final int off = dimensionRowIndex[d];
      for (int irow = 0; irow < rows; irow++) {
        if (irow == 0 || compareKeys(keys, vrows[irow] * rowSize + off, keys, vrows[irow - 1] * rowSize + off, KEY_SIZE) != 0) {
          jump.add(irow);
        }
      }
      result[d] = jump;
    }
    return result;
  }

  static int compareKeys(byte[] a, int pa, byte[] b, int pb, int len) {
    for (int n = 0; n < len; n++) {
      int c = (a[pa + n] & 0xff) - (b[pb + n] & 0xff);
      if (c != 0) {
        return c;
      }
    }
    return 0;
  }

  /**
   * New key map over the first totalRows keys (the buffer keeps the same layout).
   */
  private void rebuildMap(int capacity) {
    final HRows old = hrows;
    final HRows rows = newRows(capacity);
    final byte[] key = new byte[rowSize];
    for (int r = 0; r < totalRows; r++) {
      System.arraycopy(old.buf.get, r * rowSize, key, 0, rowSize);
      rows.getHMap().put(key, r);
    }
    hrows = rows;
    mapCapacity = capacity;
  }

  /**
   * Splits the buckets bigger than the table maximum; the replaced ones are returned to be dropped
   * once the new layout is saved.
   */
  private void splitBuckets(List<Bucket> replaced) throws IOException {
    if (table.nbVals == 0) {
      return;
    }
    for (int n = 0; n < vbuckets.size(); n++) {
      Bucket bucket = vbuckets.get(n);
      if (bucket.getSize() <= table.getMaxBucketSize()) {
        continue;
      }
      List<Bucket> parts = bucket.split(this);
      if (parts == null || parts.isEmpty()) {
        continue;
      }
      vbuckets.remove(n);
      vbuckets.addAll(n, parts);
      n += parts.size() - 1;
      replaced.add(bucket);
    }
  }

  /**
   * Drops the pending rows and lines.
   */
  void rollback() {
    synchronized (insertLock) {
      lock.writeLock().lock();
      try {
        clearPending();
        if (insertStore != null) {
          insertStore.clean();
          insertStore = null;
        }
        if (countDistinct != null && cdMode != CdMode.NONE) {
          countDistinct.resetCurrent();
          cdMode = CdMode.NONE;
        }
        if (totalRows != size_vrows) {
          totalRows = size_vrows;
          hrows.buf.size = totalRows * rowSize;
          rebuildMap(mapCapacity);
        }
        for (Bucket bucket : vbuckets) {
          bucket.rollback();
        }
        memorySize = -1;
      } finally {
        lock.writeLock().unlock();
      }
    }
  }

  /**
   * Removes every row and line; the files are rewritten empty when save is set.
   */
  void truncate(boolean save) throws IOException {
    synchronized (insertLock) {
      lock.writeLock().lock();
      try {
        for (Bucket bucket : vbuckets) {
          bucket.drop();
        }
        clearData();
        swapped = false;
        if (save) {
          save();
        }
      } finally {
        lock.writeLock().unlock();
      }
    }
  }

  /**
   * Removes the rows left without any line by DELETE, renumbers the rows and rewrites the buckets
   * without their deleted lines. Pending rows must have been committed.
   */
  void compact(boolean save) throws IOException {
    synchronized (insertLock) {
      ensureUnswapped();
      lock.writeLock().lock();
      try {
        if (hasPendingRows() || totalRows != size_vrows) {
          throw new IOException("Cannot compact " + table.getFullName() + " with uncommitted rows, commit first");
        }
        final int rows = size_vrows;
        final int[] renaming = new int[rows];
        int kept = 0;
        for (int r = 0; r < rows; r++) {
          renaming[r] = committed.counts[r] > 0 ? kept++ : -1;
        }
        if (kept != rows) {
          final ArrayByte keys = new ArrayByte().init(Math.max(kept * rowSize, 16));
          final AggState state = new AggState(table, Math.max(kept, 16));
          final Map<Integer, Integer> renamingIds = new HashMap<>();
          for (int r = 0; r < rows; r++) {
            final int nr = renaming[r];
            if (nr < 0) {
              continue;
            }
            renamingIds.put(r, nr);
            keys.add(hrows.buf.get, r * rowSize, rowSize);
            state.addRow();
            state.copyRow(committed, r, nr);
            if (countDistinct != null && nr != r) {
              countDistinct.shiftLeftAggregates(r, nr, 1);
            }
          }
          if (countDistinct != null) {
            countDistinct.resizeAndCompact(kept);
          }
          committed = state;
          totalRows = kept;
          final HRows newRows = newRows(mapCapacity);
          newRows.buf = keys;
          hrows = newRows;
          rebuildMap(mapCapacity);
          sortRows();
          for (Bucket bucket : vbuckets) {
            bucket.compact(renamingIds);
          }
        } else {
          for (Bucket bucket : vbuckets) {
            bucket.compact(null);
          }
        }
        deletedLines = 0;
        swapWritten = false;
        if (save) {
          save();
        }
        memorySize = -1;
      } finally {
        lock.writeLock().unlock();
      }
    }
  }

  // ------------------------------------------------------------------ delete

  /**
   * Empties the aggregates of a committed row (DELETE); the row stays until compact.
   */
  public void resetAggregates(int rowId) {
    if (rowId < 0 || rowId >= committed.size) {
      return;
    }
    deletedLines += committed.counts[rowId];
    committed.resetRow(rowId);
    if (countDistinct != null) {
      final ArrayList<short[]>[] bits = countDistinct.getBitAggregates();
      for (int a = 0; a < bits.length; a++) {
        if (table.aggKinds[a] == Table.KIND_BITS && bits[a] != null && rowId < bits[a].size()) {
          bits[a].set(rowId, Bits.create());
        }
      }
      if (cdMode == CdMode.TRANSACTION) {
        for (int a = 0; a < bits.length; a++) {
          if (table.aggKinds[a] == Table.KIND_BITS) {
            countDistinct.reset(a, rowId);
          }
        }
      }
    }
    modified = true;
  }

  /**
   * Adds back the contribution of a stored line read from a bucket (the lines kept by a DELETE).
   */
  public void addAggregates(int rowId, Line line) {
    if (rowId < 0 || rowId >= committed.size) {
      return;
    }
    final Line l = new Line(line);
    l.setIndex(this);
    l.pkey = getKeyOffset(rowId);
    l.values = line.values;
    accumulate(committed, rowId, l, null, 1);
    deletedLines = Math.max(0, deletedLines - 1);
    if (countDistinct != null) {
      try {
        if (cdMode == CdMode.NONE) {
          countDistinct.initCurrent(false);
          cdMode = CdMode.DIRECT;
        }
        final AggregateOp[] ops = table.getAggregates();
        for (int a = 0; a < ops.length; a++) {
          if (table.aggKinds[a] == Table.KIND_BITS) {
            countDistinct.add(a, rowId, false, evalWord(ops[a], l));
          }
        }
      } catch (IOException e) {
        LOGGER.error("Unable to restore the distinct values of a row of " + table.getFullName(), e);
      }
    }
    modified = true;
  }

  // ------------------------------------------------------------------ readers

  public void readLock() {
    lock.readLock().lock();
  }

  public void readUnlock() {
    lock.readLock().unlock();
  }

  /**
   * The buffer of the keys; the key of sorted row irow starts at getIndexKeyPosition(irow).
   */
  public byte[] getKeys() {
    return hrows.buf.get;
  }

  public int getRowSize() {
    return rowSize;
  }

  int getDimCount() {
    return nbDims;
  }

  public int[] getDimensionSizes() {
    return dimensionSizes;
  }

  public int getDimensionSize(int dimId) {
    return dimensionSizes[dimId];
  }

  /**
   * Offset of a dimension inside a key.
   */
  public int getDimensionRowIndex(int dimId) {
    return dimensionRowIndex[dimId];
  }

  public int getIndexKeyPosition(int irow) {
    return vrows[irow] * rowSize;
  }

  private int getKeyOffset(int rowId) {
    return rowId * rowSize;
  }

  /**
   * The row id of the sorted row irow (the id its stored lines carry).
   */
  public int getRowPosition(int irow) {
    return vrows[irow];
  }

  /**
   * The sorted position of a row id.
   */
  public int getRowIdentifier(int rowId) {
    return rowPositions[rowId];
  }

  /**
   * Makes sure the row id -> position table matches the committed rows.
   */
  public void initRowIds() {
    if (rowPositions.length != vrows.length) {
      final int[] positions = new int[vrows.length];
      for (int i = 0; i < vrows.length; i++) {
        positions[vrows[i]] = i;
      }
      rowPositions = positions;
    }
  }

  /**
   * A copy of the key of the sorted row irow.
   */
  public byte[] getRow(int irow) {
    return Arrays.copyOfRange(hrows.buf.get, getIndexKeyPosition(irow), getIndexKeyPosition(irow) + rowSize);
  }

  /**
   * The sorted positions where the value of the dimension changes, starting with 0.
   */
  public ArrayInt getJump(int dimId) {
    final ArrayInt[] j = jumps;
    return j != null && dimId < j.length ? j[dimId] : null;
  }

  /**
   * Number of committed rows.
   */
  public int getCount() {
    return size_vrows;
  }

  /**
   * Number of source lines aggregated in the sorted row irow (0 when deleted).
   */
  public long getCount(int irow) {
    return committed.counts[vrows[irow]];
  }

  public long getCountAggregate(int irow) {
    return committed.counts[vrows[irow]];
  }

  /**
   * Lines of the committed rows.
   */
  public long getNbLines() {
    long nb = 0;
    final AggState state = committed;
    for (int r = 0; r < state.size; r++) {
      nb += state.counts[r];
    }
    return nb;
  }

  /**
   * The number of lines of each committed row, by row id.
   */
  public long[] getNbLinesPerIndex() {
    return Arrays.copyOf(committed.counts, committed.size);
  }

  long getDeletedLines() {
    return deletedLines;
  }

  /**
   * The bucket number holding the lines of the sorted row irow.
   */
  public int getBucket(int irow) {
    return Bucket.find(vbuckets, hrows.buf.get, getIndexKeyPosition(irow), rowSize);
  }

  public long getBucketCount() {
    return vbuckets.size();
  }

  public long getBucketTotalSize() {
    long size = 0;
    for (Bucket b : vbuckets) {
      size += b.getSize();
    }
    return size;
  }

  /**
   * The dictionaries of the dimensions, by dimension id.
   */
  public Dictionary[] getDicos() {
    Dictionary[] d = dicos;
    if (d == null) {
      d = table.resolveDimDictionaries(ipart);
      dicos = d;
    }
    return d;
  }

  private AbstractDico dico(int dimId) {
    AbstractDico dico = getDicos()[dimId].getDico();
    if (dico == null) {
      throw new IllegalStateException("The dictionary of " + table.dimFields[dimId].name + " of " + table.getFullName() + " is not available");
    }
    return dico;
  }

  /**
   * A word of a dictionary as a value its add() takes back.
   */
  static Object wordOf(AbstractDico dico, int id) {
    switch (dico.getType()) {
      case BYTE:
      case BYTE_CD:
        return dico.getStr(id);
      case DOUBLE:
      case DOUBLE_CD:
      case FLOAT:
        return dico.getDouble(id);
      default:
        return dico.getLong(id);
    }
  }

  /**
   * Re-encodes the keys with other dictionaries (after a change of the number of nodes): each id
   * is turned back into its word through the current dictionaries and added to the new ones; the
   * rows are then ordered again and saved.
   */
  void remapDictionaries(Dictionary[] newDicos) throws IOException {
    synchronized (insertLock) {
      ensureUnswapped();
      if (hasPendingRows() || totalRows != size_vrows) {
        throw new IOException("Cannot merge the dictionaries of " + table.getFullName() + " with uncommitted rows");
      }
      lock.writeLock().lock();
      try {
        final Dictionary[] old = getDicos();
        final byte[] keys = hrows.buf.get;
        for (int r = 0; r < totalRows; r++) {
          for (int d = 0; d < nbDims; d++) {
            final int pos = r * rowSize + dimensionRowIndex[d];
            final AbstractDico from = old[d].getDico();
            final AbstractDico to = newDicos[d].getDico();
            if (from == to) {
              continue;
            }
            final int id = to.add(wordOf(from, readId(keys, pos, KEY_SIZE)));
            IO.writeInt(id, keys, pos);
          }
        }
        dicos = newDicos;
        cdDicos = null;
        rebuildMap(mapCapacity);
        sortRows();
        swapWritten = false;
        if (size_vrows > 0 || IO.fileExists(getIndexFile())) {
          save();
        }
        memorySize = -1;
      } finally {
        lock.writeLock().unlock();
      }
    }
  }

  private static int readId(byte[] key, int pos, int size) {
    int id = 0;
    for (int n = 0; n < size; n++) {
      id = (id << 8) | (key[pos + n] & 0xff);
    }
    return id;
  }

  public Str getStr(int dimId, byte[] key, int pkey, int size) {
    return dico(dimId).getStr(readId(key, pkey + dimensionRowIndex[dimId], size));
  }

  public long getLong(int dimId, byte[] key, int pkey) {
    return dico(dimId).getLong(readId(key, pkey + dimensionRowIndex[dimId], dimensionSizes[dimId]));
  }

  public double getDouble(int dimId, byte[] key, int pkey) {
    return dico(dimId).getDouble(readId(key, pkey + dimensionRowIndex[dimId], dimensionSizes[dimId]));
  }

  public Instant getTimestamp(int dimId, byte[] key, int pkey, Field.TimeStampPrecision precision) {
    Instant t = dico(dimId).getTimestamp(readId(key, pkey + dimensionRowIndex[dimId], dimensionSizes[dimId]));
    if (t == null || t == Constants.NULL_INSTANT || precision == null) {
      return t;
    }
    return TimestampParser.truncatedTo(t, precision);
  }

  /**
   * Value of a dimension copied out of a key at position p (a group key built by addDim).
   */
  public Str getStrP(byte[] dims, int dimId, int p, int size) {
    return dico(dimId).getStr(readId(dims, p, size));
  }

  public long getLongP(byte[] dims, int dimId, int p, int size) {
    return dico(dimId).getLong(readId(dims, p, size));
  }

  public double getDoubleP(byte[] dims, int dimId, int p, int size) {
    return dico(dimId).getDouble(readId(dims, p, size));
  }

  // aggregates of the sorted row irow, by aggregate id

  public short[] getBitAggregate(short id, int irow) {
    if (countDistinct == null) {
      return Bits.create();
    }
    short[] bits = countDistinct.getBitAggregate(id, vrows[irow]);
    return bits != null ? bits : Bits.create();
  }

  public long getLongAggregate(short id, int irow) {
    final int row = vrows[irow];
    switch (table.aggKinds[id]) {
      case Table.KIND_ROWS:
        return committed.counts[row];
      case Table.KIND_DOUBLE:
        return ConvertUtils.doubleToLong(committed.doubles[id][row]);
      case Table.KIND_LONG:
        return committed.longs[id][row];
      default:
        return Long.MIN_VALUE;
    }
  }

  public double getDoubleAggregate(short id, int irow) {
    final int row = vrows[irow];
    switch (table.aggKinds[id]) {
      case Table.KIND_DOUBLE:
        return committed.doubles[id][row];
      default:
        return ConvertUtils.longToDouble(getLongAggregate(id, irow));
    }
  }

  public int getIntAggregate(short id, int irow) {
    return ConvertUtils.longToInt(getLongAggregate(id, irow));
  }

  public short getShortAggregate(short id, int irow) {
    return ConvertUtils.longToShort(getLongAggregate(id, irow));
  }

  public byte getByteAggregate(short id, int irow) {
    return ConvertUtils.longToByte(getLongAggregate(id, irow));
  }

  public float getFloatAggregate(short id, int irow) {
    return (float) getDoubleAggregate(id, irow);
  }

  /**
   * Text of a MIN, MAX or FIX aggregate of texts or dates; "NULL" when there is none.
   */
  public String getStringAggregate(short id, int irow) {
    final int row = vrows[irow];
    String s = table.aggKinds[id] == Table.KIND_STR ? committed.strs[id][row] : null;
    return s != null ? s : Constants.NULL_STRING;
  }

  /**
   * The local dictionary (with global ids) of a count-distinct aggregate.
   */
  public AbstractCountDistinctDico getAggregateDictionary(int position) {
    Dictionary[] cds = cdDicos;
    if (cds == null || cds.length != table.getAggregates().length) {
      cds = new Dictionary[table.getAggregates().length];
      cdDicos = cds;
    }
    Dictionary d = cds[position];
    if (d == null) {
      d = table.getCountDistinctDictionaryFor(position, ipart);
      cds[position] = d;
    }
    return d != null ? (AbstractCountDistinctDico) d.getDico() : null;
  }

  public Table getTable() {
    return table;
  }

  public Integer getPartition() {
    return ipart;
  }

  public String getDirectoryPath() {
    return dirPath;
  }

  String getIndexFile() {
    return dirPath + "/" + INDEX_FILE;
  }

  // ------------------------------------------------------------------ memory

  public long getMemorySize() {
    return getMemorySize(false);
  }

  /**
   * Estimated bytes used; recompute forces a new estimate instead of the cached one.
   */
  public long getMemorySize(boolean recompute) {
    long size = memorySize;
    if (size >= 0 && !recompute) {
      return size;
    }
    if (swapped) {
      return 0;
    }
    size = Memory.getStructSize(this);
    HRows rows = hrows;
    if (rows != null) {
      size += rows.getMemorySize();
    }
    size += Memory.getSize(vrows) + Memory.getSize(rowPositions);
    AggState state = committed;
    if (state != null) {
      size += state.getMemorySize();
    }
    AggState p = pending;
    if (p != null) {
      size += p.getMemorySize() + Memory.getSize(pendingSlots) + Memory.getSize(pendingRows);
    }
    ArrayInt[] j = jumps;
    if (j != null) {
      for (ArrayInt a : j) {
        size += a.getMemorySize();
      }
    }
    if (countDistinct != null) {
      size += countDistinct.getSize();
    }
    memorySize = size;
    return size;
  }

  // ------------------------------------------------------------------ files

  /**
   * Writes the committed rows, aggregates and bucket list to the partition directory (aside, then
   * renamed), when this node writes the table's data (see {@link VTable#needSaveData()}).
   */
  void save() throws IOException {
    unsaved = !table.getVTable().needSaveData();
    if (unsaved) {
      return;
    }
    IO.mkdirIfNotExists(dirPath);
    final String file = getIndexFile();
    final String tmp = file + IN_PROGRESS;
    try (ClientChannel out = IO.create(tmp)) {
      out.writeInt(FILE_VERSION);
      out.writeInt(nbDims);
      out.writeInt(rowSize);
      final AggregateOp[] ops = table.getAggregates();
      out.writeInt(ops.length);
      final int rows = size_vrows;
      out.writeInt(rows);
      out.write(hrows.buf.get, 0, rows * rowSize);
      for (int i = 0; i < rows; i++) {
        out.writeInt(vrows[i]);
      }
      for (int r = 0; r < rows; r++) {
        out.writeLong(committed.counts[r]);
      }
      for (int a = 0; a < ops.length; a++) {
        out.writeByte(table.aggKinds[a]);
        switch (table.aggKinds[a]) {
          case Table.KIND_LONG:
            for (int r = 0; r < rows; r++) {
              out.writeLong(committed.longs[a][r]);
            }
            break;
          case Table.KIND_DOUBLE:
            for (int r = 0; r < rows; r++) {
              out.writeDouble(committed.doubles[a][r]);
            }
            break;
          case Table.KIND_STR:
            for (int r = 0; r < rows; r++) {
              writeNullableString(out, committed.strs[a][r]);
            }
            break;
          case Table.KIND_BITS:
            for (int r = 0; r < rows; r++) {
              countDistinct.save(a, r, out);
            }
            break;
          default:
            break;
        }
      }
      out.writeLong(deletedLines);
      out.writeInt(vbuckets.size());
      for (Bucket bucket : vbuckets) {
        bucket.save(out);
      }
    }
    if (IO.fileExists(file)) {
      IO.delete(file);
    }
    IO.rename(tmp, file);
  }

  private static void writeNullableString(DataOutput out, String s) throws IOException {
    if (s == null) {
      out.writeInt(-1);
    } else {
      byte[] b = s.getBytes(StandardCharsets.UTF_8);
      out.writeInt(b.length);
      out.write(b);
    }
  }

  private static String readNullableString(DataInputStream in) throws IOException {
    int len = in.readInt();
    if (len < 0) {
      return null;
    }
    byte[] b = new byte[len];
    in.readFully(b);
    return new String(b, StandardCharsets.UTF_8);
  }

  /**
   * Reads the partition back; a partition never saved starts empty.
   */
  void load() throws IOException {
    synchronized (insertLock) {
      lock.writeLock().lock();
      try {
        clearData();
        // the dictionaries may have been read again since the last use
        dicos = null;
        cdDicos = null;
        final String file = getIndexFile();
        if (!IO.fileExists(file)) {
          return;
        }
        try (DataInputStream in = IO.open(file)) {
          final int version = in.readInt();
          if (version != FILE_VERSION) {
            throw new IOException("Unexpected version " + version + " of " + file);
          }
          final int dims = in.readInt();
          final int size = in.readInt();
          final AggregateOp[] ops = table.getAggregates();
          final int nbAggs = in.readInt();
          if (dims != nbDims || size != rowSize || nbAggs != ops.length) {
            throw new IOException("The layout of " + file + " does not match the definition of " + table.getFullName());
          }
          final int rows = in.readInt();
          final byte[] keys = new byte[rows * rowSize];
          in.readFully(keys);
          final int capacity = rows > MIN_MAP_CAPACITY * 8 ? Math.min(1 << 20, Integer.highestOneBit(rows / 2)) : MIN_MAP_CAPACITY;
          hrows = newRows(capacity);
          mapCapacity = capacity;
          final byte[] key = new byte[rowSize];
          for (int r = 0; r < rows; r++) {
            System.arraycopy(keys, r * rowSize, key, 0, rowSize);
            hrows.getHMap().put(key, r);
          }
          totalRows = rows;
          final int[] order = new int[rows];
          for (int i = 0; i < rows; i++) {
            order[i] = in.readInt();
          }
          final AggState state = new AggState(table, Math.max(rows, 16));
          for (int r = 0; r < rows; r++) {
            state.addRow();
            state.counts[r] = in.readLong();
          }
          for (int a = 0; a < ops.length; a++) {
            final byte kind = in.readByte();
            if (kind != table.aggKinds[a]) {
              throw new IOException("The aggregates of " + file + " do not match the definition of " + table.getFullName());
            }
            switch (kind) {
              case Table.KIND_LONG:
                for (int r = 0; r < rows; r++) {
                  state.longs[a][r] = in.readLong();
                }
                break;
              case Table.KIND_DOUBLE:
                for (int r = 0; r < rows; r++) {
                  state.doubles[a][r] = in.readDouble();
                }
                break;
              case Table.KIND_STR:
                for (int r = 0; r < rows; r++) {
                  state.strs[a][r] = readNullableString(in);
                }
                break;
              case Table.KIND_BITS:
                for (int r = 0; r < rows; r++) {
                  countDistinct.load(a, in);
                }
                break;
              default:
                break;
            }
          }
          committed = state;
          cdRows = rows;
          deletedLines = in.readLong();
          final int nbBuckets = in.readInt();
          for (int b = 0; b < nbBuckets; b++) {
            vbuckets.add(table.newBucket().load(dirPath + "/", in, ipart));
          }
          vrows = order;
          final int[] positions = new int[rows];
          for (int i = 0; i < rows; i++) {
            positions[order[i]] = i;
          }
          rowPositions = positions;
          jumps = buildJumps();
          size_vrows = rows;
        }
        memorySize = -1;
      } finally {
        lock.writeLock().unlock();
      }
    }
  }

  /**
   * Frees the memory; the files stay. Pending rows are lost, so callers check first.
   */
  void unload() {
    synchronized (insertLock) {
      lock.writeLock().lock();
      try {
        for (Bucket bucket : vbuckets) {
          try {
            bucket.close(true);
          } catch (IOException e) {
            LOGGER.warn("Unable to close bucket " + bucket, e);
          }
        }
        vbuckets.clear();
        if (countDistinct != null) {
          countDistinct.unload();
        }
        hrows = newRows(MIN_MAP_CAPACITY);
        committed = new AggState(table, 16);
        vrows = new int[0];
        rowPositions = new int[0];
        jumps = new ArrayInt[0];
        size_vrows = 0;
        totalRows = 0;
        clearPending();
        dicos = null;
        cdDicos = null;
        loaded = false;
        memorySize = -1;
      } finally {
        lock.writeLock().unlock();
      }
    }
  }

  boolean isLoaded() {
    return loaded;
  }

  /**
   * Deletes the files of the partition.
   */
  void drop() throws IOException {
    if (IO.fileExists(dirPath)) {
      IO.deleteDirectory(dirPath);
    }
  }

  // ------------------------------------------------------------------ big index

  public void acquireBigIndexSlot() {
    table.getBigIndex().acquireBigIndexSlot();
  }

  public void releaseBigIndexSlot() {
    table.getBigIndex().releaseBigIndexSlot();
  }

  public boolean isSwapped() {
    return swapped;
  }

  /**
   * Writes the committed data to the swap directory (when modified or never written) and frees it,
   * for big indexes (or always when forced). Nothing happens when the big index feature is off or
   * rows are pending, and the data stays in memory when the swap file cannot be written.
   */
  public void swapData(boolean modifiedData, boolean force) {
    if (swap == null || swapped || hasPendingRows() || totalRows != size_vrows) {
      return;
    }
    if (!force && !table.isBigIndex()) {
      return;
    }
    lock.writeLock().lock();
    try {
      swap.startSwap();
      if (modifiedData || modified || !swapWritten) {
        if (!swap.swap(new Object[] { hrows.buf, vrows, committed, deletedLines }, "index")) {
          return;
        }
        swapWritten = true;
      }
      if (countDistinct != null && !countDistinct.swap(swap)) {
        return;
      }
      hrows = newRows(MIN_MAP_CAPACITY);
      committed = new AggState(table, 16);
      vrows = new int[0];
      rowPositions = new int[0];
      jumps = new ArrayInt[0];
      swapped = true;
      swap.endSwap();
      memorySize = -1;
    } finally {
      lock.writeLock().unlock();
    }
  }

  /**
   * Reads the swapped data back. The readers call it under their read lock, so the state is
   * replaced under this index's monitor only.
   */
  public void unswapData(boolean rebuildPositions) {
    if (!swapped || swap == null) {
      return;
    }
    synchronized (this) {
      if (!swapped) {
        return;
      }
      swap.startUnswap();
      Object[] data = swap.unswap("index");
      if (data == null) {
        LOGGER.error("Unable to read the swapped data of {} partition {}", table.getFullName(), ipart);
        swap.endUnswap();
        return;
      }
      final ArrayByte keys = (ArrayByte) data[0];
      final int[] order = (int[]) data[1];
      final AggState state = (AggState) data[2];
      final HRows rows = newRows(mapCapacity);
      rows.buf = keys;
      hrows = rows;
      totalRows = order.length;
      rebuildMap(mapCapacity);
      committed = state;
      deletedLines = (Long) data[3];
      vrows = order;
      rowPositions = new int[0];
      if (rebuildPositions) {
        initRowIds();
      }
      jumps = buildJumps();
      if (countDistinct != null) {
        countDistinct.unswap(swap);
      }
      swapped = false;
      swap.endUnswap();
      memorySize = -1;
    }
  }

  private void ensureUnswapped() {
    if (swapped) {
      unswapData(true);
      if (swapped) {
        throw new IllegalStateException("Unable to read the swapped data of " + table.getFullName() + " partition " + ipart);
      }
    }
  }

  /**
   * The store of the lines inserted while this big index is swapped out.
   */
  public BigIndexInsertStore getInsertDataStore() {
    return insertStore;
  }

  void initInsertDataStore() {
    if (insertStore == null) {
      insertStore = new BigIndexInsertStore(table.getVTable().getFullName() + "." + table.getName(), ipart,
          Math.max(1, ConfStorageOptions.BIG_INDEX_MAX_LINES_PER_BLOCK.getInt()),
          ConfStorageOptions.BIG_INDEX_MAX_LINES_BETWEEN_INSERT.getInt());
    }
  }

  /**
   * For a swapped big index, keeps the line aside instead of loading the data; returns false when
   * the line must be inserted now.
   */
  boolean storeWhileSwapped(Object[] dims, Object[] values, Object[] aggregates, Object[] cdValues) throws IOException {
    if (!swapped) {
      return false;
    }
    initInsertDataStore();
    insertStore.store(dims, values, aggregates, cdValues);
    if (insertStore.insertNeeded()) {
      synchronized (insertLock) {
        ensureUnswapped();
        applyInsertStore();
      }
      swapData(true, false);
    }
    return true;
  }

  /**
   * Inserts the lines kept aside while swapped.
   */
  private void applyInsertStore() throws IOException {
    final BigIndexInsertStore store = insertStore;
    if (store == null) {
      return;
    }
    int[] blocks = store.getBlockIdsToInsert(true);
    while (blocks != null) {
      BigIndexInsertDataProvider provider = new BigIndexInsertDataProvider(store, blocks, blocks.length == 0);
      while (provider.hasNext()) {
        BigIndexInsertDataBlock block = provider.next();
        if (block == null) {
          continue;
        }
        for (BigIndexInsertDataLine l : block.getData()) {
          insert(l.getDims(), l.getValues(), l.getAggregates(), l.getCountDistinct(), 1);
        }
      }
      if (blocks.length == 0) {
        break;
      }
      blocks = store.getBlockIdsToInsert(true);
    }
    insertStore = null;
    store.clean();
  }

  /**
   * Two digits for a month or day number: "5" gives "05"; longer texts are kept.
   */
  public static String formatNum(String num) {
    return num.length() == 1 ? "0" + num : num;
  }

  @Override
  public String toString() {
    return "Index " + table.getFullName() + "." + table.getName() + "@part" + ipart;
  }

  // ------------------------------------------------------------------ aggregate storage

  /**
   * The aggregates of rows: the line count and one array per aggregate, of the kind given by
   * {@link Table#aggKinds} (count-distinct ones are kept by {@link CountDistinctAggregate}).
   */
  static final class AggState implements Serializable {

    private static final long serialVersionUID = 1L;

    int size;
    long[] counts;
    final long[][] longs;
    final double[][] doubles;
    final String[][] strs;
    private final byte[] kinds;
    private final byte[] algos;

    AggState(Table table, int capacity) {
      this.kinds = table.aggKinds;
      final AggregateOp[] ops = table.getAggregates();
      this.algos = new byte[ops.length];
      for (int a = 0; a < ops.length; a++) {
        algos[a] = ops[a].getAlgorithm();
      }
      counts = new long[capacity];
      longs = new long[kinds.length][];
      doubles = new double[kinds.length][];
      strs = new String[kinds.length][];
      for (int a = 0; a < kinds.length; a++) {
        switch (kinds[a]) {
          case Table.KIND_LONG:
            longs[a] = new long[capacity];
            break;
          case Table.KIND_DOUBLE:
            doubles[a] = new double[capacity];
            break;
          case Table.KIND_STR:
            strs[a] = new String[capacity];
            break;
          default:
            break;
        }
      }
    }

    void ensure(int capacity) {
      if (capacity <= counts.length) {
        return;
      }
      final int newCapacity = Math.max(capacity, counts.length + (counts.length >> 1) + 16);
      counts = Arrays.copyOf(counts, newCapacity);
      for (int a = 0; a < kinds.length; a++) {
        if (longs[a] != null) {
          longs[a] = Arrays.copyOf(longs[a], newCapacity);
        }
        if (doubles[a] != null) {
          doubles[a] = Arrays.copyOf(doubles[a], newCapacity);
        }
        if (strs[a] != null) {
          strs[a] = Arrays.copyOf(strs[a], newCapacity);
        }
      }
    }

    /**
     * Appends a row holding the starting value of each aggregate.
     */
    void addRow() {
      ensure(size + 1);
      resetRow(size);
      size++;
    }

    void resetRow(int row) {
      counts[row] = 0;
      for (int a = 0; a < kinds.length; a++) {
        final int algo = Math.min(algos[a], Result.FIX);
        if (longs[a] != null) {
          longs[a][row] = Result.LONG_INIT_VALUES[algo];
        }
        if (doubles[a] != null) {
          doubles[a][row] = Result.DOUBLE_INIT_VALUES[algo];
        }
        if (strs[a] != null) {
          strs[a][row] = null;
        }
      }
    }

    void copyRow(AggState from, int fromRow, int toRow) {
      counts[toRow] = from.counts[fromRow];
      for (int a = 0; a < kinds.length; a++) {
        if (longs[a] != null) {
          longs[a][toRow] = from.longs[a][fromRow];
        }
        if (doubles[a] != null) {
          doubles[a][toRow] = from.doubles[a][fromRow];
        }
        if (strs[a] != null) {
          strs[a][toRow] = from.strs[a][fromRow];
        }
      }
    }

    long getMemorySize() {
      long size = Memory.getSize(counts);
      for (int a = 0; a < kinds.length; a++) {
        if (longs[a] != null) {
          size += Memory.getSize(longs[a]);
        }
        if (doubles[a] != null) {
          size += Memory.getSize(doubles[a]);
        }
        if (strs[a] != null) {
          size += Memory.SIZE_ARRAY + (long) strs[a].length * Memory.REFERENCE_SIZE;
        }
      }
      return size;
    }
  }

}
