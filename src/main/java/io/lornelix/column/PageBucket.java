/*
 * Stores a bucket as column files: "id" holds each line's row id and "col<n>" holds value column
 * n, written back to back with no per-line framing. add() encodes lines into per-column memory
 * buffers, and commit() appends those buffers to the files. readLinesFastC(), compact() and
 * distribute() all walk the files in step, one value per column per line, so every column stream
 * must consume exactly one value per line or the columns drift apart. Deleted lines are found
 * through deleteRowNums (line numbers) and deleteRowIds (row ids). storeDateAsString() decides the
 * date layout in every reader and writer, so it must stay constant for files already written.
 */
package io.lornelix.column;

import io.lornelix.ConvertUtils;
import io.lornelix.Field;
import io.lornelix.Index;
import io.lornelix.Table;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.file.IO;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Values;
import io.lornelix.util.TimestampParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.roaringbitmap.RoaringBitmap;

/**
 * Bucket keeping its lines in one file per column in its directory: "id" (the row id of the index
 * row of each line, an int) and "col&lt;n&gt;" for the value column n of the table, the values
 * back to back in line order (big-endian; null as the type's minimum, NaN, or a -1 length for
 * texts). Dates and timestamps are stored as text here ({@link PageBucketWithInstant} stores them as
 * epoch milliseconds).
 * <p>
 * Added lines are kept encoded in memory until {@link #commit()}, which writes each column file
 * again as "&lt;file&gt;_add" (the committed bytes followed by the new ones) and renames it; readers
 * only see the committed lines.
 */
public class PageBucket extends Bucket {

  private static final Logger LOGGER = LogManager.getLogger(PageBucket.class);

  /**
   * Suffix of the temporary file that is renamed over the column file once it is fully written,
   * both in commit() and in compact().
   */
  private static final String ADD = "_add";
  /**
   * Buffer size of the file streams, 64 KiB.
   */
  private static final int BUFFER = 64 * 1024;

  /** Pending lines, one encoded buffer per column (index 0: ids) */
  private ByteArrayOutputStream[] pendingBytes;
  /**
   * Created by the first add() after a commit, rollback or close, and dropped again by
   * clearPending(); element n writes to the buffer pendingBytes[n].
   */
  private DataOutputStream[] pendingOut;
  private int pendingCount;
  /**
   * Set by close() and reset by the next add().
   */
  private volatile boolean closed = false;

  public PageBucket(Table table) {
    super(table);
  }

  /**
   * Whether dates and timestamps are stored as text.
   */
  protected boolean storeDateAsString() {
    // Subclasses return false to store epoch milliseconds; write, readValue and copyValue all
    // branch on this, so the encoding and the decoding always agree.
    return true;
  }

  private Field.Type type(int col) {
    return table.valFields[col].type;
  }

  /**
   * Maps the stream index to its file name: 0 gives the id file and n gives "col" + (n - 1), so
   * file(3) is "col2".
   */
  private String file(int n) {
    return n == 0 ? BUCKET_ID_NAME : "col" + (n - 1);
  }

  // ------------------------------------------------------------------ writing

  @Override
  public synchronized void add(int rowNum, Object[] values) throws IOException {
    // The buffers are allocated lazily, one per value column plus one for the ids.
    if (pendingOut == null) {
      pendingBytes = new ByteArrayOutputStream[table.nbVals + 1];
      pendingOut = new DataOutputStream[table.nbVals + 1];
      for (int n = 0; n < pendingOut.length; n++) {
        pendingBytes[n] = new ByteArrayOutputStream(256);
        pendingOut[n] = new DataOutputStream(pendingBytes[n]);
      }
    }
    // Starts at 4 for the int row id. With an INT and a text column, values {5, "ab"} add 4 + 4 +
    // (4 + 2) = 14 to size.
    long written = 4;
    pendingOut[0].writeInt(rowNum);
    for (int c = 0; c < table.nbVals; c++) {
      // A null or short values array pads the missing columns with nulls, so every column file
      // still gets one value for this line.
      Object value = values != null && c < values.length ? values[c] : Constants.NULL_VALUE;
      written += write(pendingOut[c + 1], type(c), value);
    }
    pendingCount++;
    // count and size include pending lines right away, while readers only use countCommit;
    // rollback and close restore both from the commit values.
    count++;
    size += written;
    modified = true;
    closed = false;
  }

  /**
   * Writes one value; returns the bytes written.
   */
  private int write(DataOutputStream out, Field.Type t, Object value) throws IOException {
    // Each type has its own null marker: the type's minimum for integers, NaN for floats, and a -1
    // length for texts and text dates.
    final boolean isNull = value == null || Constants.isNullValue(value);
    switch (t) {
      case BOOLEAN:
      case TINYINT:
        // A Boolean becomes 1 or 0 through toNumber, so true is stored as the byte 1.
        out.writeByte(isNull ? Byte.MIN_VALUE : toNumber(value).byteValue());
        return 1;
      case SMALLINT:
        out.writeShort(isNull ? Short.MIN_VALUE : toNumber(value).shortValue());
        return 2;
      case INT:
        out.writeInt(isNull ? Integer.MIN_VALUE : toNumber(value).intValue());
        return 4;
      case BIGINT:
        out.writeLong(isNull ? Long.MIN_VALUE : toNumber(value).longValue());
        return 8;
      case FLOAT:
        out.writeFloat(isNull ? Float.NaN : toNumber(value).floatValue());
        return 4;
      case DOUBLE:
        out.writeDouble(isNull ? Double.NaN : toNumber(value).doubleValue());
        return 8;
      case TIMESTAMP:
      case DATE: {
        Instant instant = isNull ? null : toInstant(value);
        if (!storeDateAsString()) {
          // In the millisecond layout, null dates are written as Long.MIN_VALUE, which readValue
          // maps back to NULL_INSTANT.
          out.writeLong(instant == null || instant == Constants.NULL_INSTANT ? Long.MIN_VALUE : instant.toEpochMilli());
          return 8;
        }
        // A DATE is formatted without its time part and a TIMESTAMP with it, so a date read back
        // carries only what formatDate kept.
        String text = instant == null || instant == Constants.NULL_INSTANT ? null
            : (t == Field.Type.DATE ? TimestampParser.formatDate(instant) : TimestampParser.formatDateTime(instant));
        return writeText(out, text);
      }
      default:
        return writeText(out, isNull ? null : value.toString());
    }
  }

  /**
   * The length prefix tells null (-1) apart from the empty string (0 followed by no bytes).
   */
  private static int writeText(DataOutputStream out, String text) throws IOException {
    if (text == null) {
      out.writeInt(-1);
      return 4;
    }
    byte[] b = text.getBytes(StandardCharsets.UTF_8);
    out.writeInt(b.length);
    out.write(b);
    return 4 + b.length;
  }

  private static Number toNumber(Object value) {
    if (value instanceof Number) {
      return (Number) value;
    }
    if (value instanceof Boolean) {
      return ((Boolean) value) ? 1 : 0;
    }
    if (value instanceof Instant) {
      return ((Instant) value).toEpochMilli();
    }
    String s = value.toString();
    // Any text containing '.', 'e' or 'E' is parsed as a double and the rest as a long, so "1.5"
    // stored in an INT column becomes 1 through intValue().
    if (s.indexOf('.') >= 0 || s.indexOf('e') >= 0 || s.indexOf('E') >= 0) {
      return ConvertUtils.stringToDouble(s);
    }
    return ConvertUtils.stringToLong(s);
  }

  private static Instant toInstant(Object value) {
    if (value instanceof Instant) {
      return (Instant) value;
    }
    if (value instanceof Number) {
      // Numbers are taken as epoch milliseconds.
      return Instant.ofEpochMilli(((Number) value).longValue());
    }
    return TimestampParser.turnToInstant(value.toString());
  }

  /**
   * Appends the pending lines to the committed ones, on disk.
   */
  @Override
  public synchronized void commit() throws IOException {
    if (pendingCount > 0) {
      IO.mkdirIfNotExists(getAbsolutePath());
      for (int n = 0; n <= table.nbVals; n++) {
        pendingOut[n].flush();
        final String target = getColPath(file(n));
        final String add = target + ADD;
        try (OutputStream out = new BufferedOutputStream(IO.getOutputStream(add, false), BUFFER)) {
          if (IO.fileExists(target)) {
            try (InputStream in = IO.getInputStream(target)) {
              in.transferTo(out);
            }
          }
          pendingBytes[n].writeTo(out);
        }
        if (IO.fileExists(target)) {
          IO.delete(target);
        }
        IO.rename(add, target);
      }
      clearPending();
    }
    // Called even when nothing was pending.
    initCommitValues();
  }

  private void clearPending() {
    pendingBytes = null;
    pendingOut = null;
    pendingCount = 0;
  }

  @Override
  public synchronized void rollback() {
    clearPending();
    // Pending lines are discarded and count and size fall back to their committed values; the
    // files are untouched.
    count = countCommit;
    size = sizeCommit;
  }

  /**
   * Releases the bucket: with nullMinRow its min row is forgotten, and without keepToDelete the
   * lines marked as deleted are forgotten too. Pending lines are dropped.
   */
  @Override
  public synchronized void close(boolean nullMinRow, boolean keepToDelete) throws IOException {
    // Pending lines are dropped exactly as in rollback, without being written.
    clearPending();
    count = countCommit;
    size = sizeCommit;
    if (nullMinRow) {
      minRow = null;
    }
    if (!keepToDelete) {
      deleteRowNums = null;
      deleteRowIds = null;
      countDelete = 0;
    }
    closed = true;
  }

  @Override
  public boolean isClosed() {
    return closed;
  }

  // ------------------------------------------------------------------ reading

  private boolean isDeleted(long lineNum, int rowId) {
    // A line counts as deleted when its line number or its row id is marked.
    return (deleteRowNums != null && deleteRowNums.contains(lineNum)) || (deleteRowIds != null && deleteRowIds.contains(rowId));
  }

  private DataInputStream open(int n) throws IOException {
    return new DataInputStream(new BufferedInputStream(IO.getInputStream(getColPath(file(n))), BUFFER));
  }

  /**
   * Reads the committed lines in order; each line not deleted whose row id is in bitRowIds (when
   * given) gets its values in line.values and goes to oneLiner, which stops the reading by
   * returning false; the other lines go to oneSkipped.
   */
  @Override
  public void readLinesFastC(Index index, Line line, SQL sql, RoaringBitmap bitRowIds, Liner oneLiner, Skip oneSkipped, BucketStats stats) throws IOException {
    // Only committed lines are read; countCommit bounds the loop because the files hold no end
    // marker of their own.
    final long lines = countCommit;
    if (lines == 0) {
      return;
    }
    // The caller's Values object is reused: each line overwrites the same slots before oneLiner
    // sees it.
    if (line.values == null) {
      line.values = new Values(table.nbVals);
    }
    final Values values = line.values;
    final int nbVals = table.nbVals;
    final DataInputStream[] in = new DataInputStream[nbVals + 1];
    try {
      for (int n = 0; n <= nbVals; n++) {
        in[n] = open(n);
        if (stats != null) {
          stats.rowFile();
        }
      }
      if (stats != null) {
        // Counted once per call, since the whole bucket is read as a single page.
        stats.pageScanned();
      }
      for (long ln = 0; ln < lines; ln++) {
        final int rowId = in[0].readInt();
        // For example, with bitRowIds {3} a line whose row id is 4 is skipped even when it is not
        // deleted.
        final boolean skip = isDeleted(ln, rowId) || (bitRowIds != null && !bitRowIds.contains(rowId));
        if (skip) {
          // A skipped line still consumes its bytes in every column so that the next line starts
          // aligned in all streams.
          for (int c = 0; c < nbVals; c++) {
            skipValue(in[c + 1], type(c));
          }
          if (stats != null) {
            stats.rowSkipped();
          }
          if (oneSkipped != null) {
            oneSkipped.onSkip((int) ln);
          }
          continue;
        }
        for (int c = 0; c < nbVals; c++) {
          readValue(in[c + 1], type(c), c, values);
        }
        if (stats != null) {
          stats.rowScanned();
        }
        // Returning false ends the scan; the finally block still closes every stream.
        if (!oneLiner.readNext(rowId, line)) {
          break;
        }
      }
    } finally {
      // IO.close is applied even to the slots left null when open() failed partway.
      for (DataInputStream s : in) {
        IO.close(s);
      }
    }
  }

  private void readValue(DataInputStream in, Field.Type t, int col, Values values) throws IOException {
    switch (t) {
      case BOOLEAN:
      case TINYINT:
        values.setLong(col, ConvertUtils.byteToLong(in.readByte()));
        break;
      case SMALLINT:
        values.setLong(col, ConvertUtils.shortToLong(in.readShort()));
        break;
      case INT:
        values.setLong(col, ConvertUtils.intToLong(in.readInt()));
        break;
      case BIGINT:
        values.setLong(col, in.readLong());
        break;
      case FLOAT:
        values.setDouble(col, in.readFloat());
        break;
      case DOUBLE:
        values.setDouble(col, in.readDouble());
        break;
      case TIMESTAMP:
      case DATE:
        if (!storeDateAsString()) {
          long ms = in.readLong();
          values.setInstant(col, ms == Long.MIN_VALUE ? Constants.NULL_INSTANT : Instant.ofEpochMilli(ms));
        } else {
          // Text dates are parsed back through TimestampParser, and a -1 length gives
          // NULL_INSTANT.
          Str s = readText(in);
          values.setInstant(col, s == null ? Constants.NULL_INSTANT : TimestampParser.turnToInstant(s.toString()));
        }
        break;
      default: {
        Str s = readText(in);
        values.setStr(col, s == null ? Constants.NULL_STR : s);
        break;
      }
    }
  }

  private static Str readText(DataInputStream in) throws IOException {
    int len = in.readInt();
    if (len < 0) {
      return null;
    }
    // Each text gets its own array, so a Str stored in values stays valid after the next line is
    // read.
    byte[] b = new byte[len];
    in.readFully(b);
    return new Str(b);
  }

  private void skipValue(DataInputStream in, Field.Type t) throws IOException {
    copyValue(in, t, null);
  }

  /**
   * Copies the bytes of one value to out (or skips them when out is null); returns their count.
   */
  private int copyValue(DataInputStream in, Field.Type t, DataOutputStream out) throws IOException {
    int len;
    switch (t) {
      case BOOLEAN:
      case TINYINT:
        len = 1;
        break;
      case SMALLINT:
        len = 2;
        break;
      case INT:
      case FLOAT:
        len = 4;
        break;
      case BIGINT:
      case DOUBLE:
        len = 8;
        break;
      case TIMESTAMP:
      case DATE:
        if (!storeDateAsString()) {
          len = 8;
          break;
        }
        return copyText(in, out);
      default:
        return copyText(in, out);
    }
    byte[] b = new byte[len];
    in.readFully(b);
    if (out != null) {
      out.write(b);
    }
    return len;
  }

  private static int copyText(DataInputStream in, DataOutputStream out) throws IOException {
    int len = in.readInt();
    if (out != null) {
      out.writeInt(len);
    }
    // Covers both null (-1) and empty (0) texts; only the 4-byte length is consumed.
    if (len <= 0) {
      return 4;
    }
    byte[] b = new byte[len];
    in.readFully(b);
    if (out != null) {
      out.write(b);
    }
    return 4 + len;
  }

  // ------------------------------------------------------------------ rewriting

  /**
   * Closes the outputs, failing on the first error (the data would be incomplete); closed ones
   * are set to null.
   */
  private static void closeAll(DataOutputStream[] outs) throws IOException {
    for (int n = 0; n < outs.length; n++) {
      if (outs[n] != null) {
        DataOutputStream s = outs[n];
        // The slot is cleared before close, so the IO.close loop in the callers' finally blocks
        // does not close the stream a second time.
        outs[n] = null;
        s.close();
      }
    }
  }

  /**
   * Rewrites the files without the deleted lines, giving the kept lines the new row ids of the
   * map (lines whose row id is not in a given map are dropped).
   */
  @Override
  public synchronized void compact(Map<Integer, Integer> renamingIds) throws IOException {
    // With no lines, or with nothing to rename or delete, the files stay as they are and only the
    // delete marks are cleared.
    if (countCommit == 0 || (renamingIds == null && deleteRowNums == null && deleteRowIds == null)) {
      deleteRowNums = null;
      deleteRowIds = null;
      countDelete = 0;
      return;
    }
    final int nbVals = table.nbVals;
    final DataInputStream[] in = new DataInputStream[nbVals + 1];
    final DataOutputStream[] out = new DataOutputStream[nbVals + 1];
    long kept = 0;
    long bytes = 0;
    try {
      for (int n = 0; n <= nbVals; n++) {
        in[n] = open(n);
        out[n] = new DataOutputStream(new BufferedOutputStream(IO.getOutputStream(getColPath(file(n)) + ADD, false), BUFFER));
      }
      for (long ln = 0; ln < countCommit; ln++) {
        final int rowId = in[0].readInt();
        // A null map keeps each row id; with a map, a row id missing from it drops the line. For
        // example, ids 7, 8, 9 with {7→0, 9→1} keep two lines, with ids 0 and 1.
        Integer newId = renamingIds != null ? renamingIds.get(rowId) : Integer.valueOf(rowId);
        final boolean drop = newId == null || isDeleted(ln, rowId);
        if (!drop) {
          out[0].writeInt(newId);
          bytes += 4;
          kept++;
        }
        for (int c = 0; c < nbVals; c++) {
          // A kept value is copied and counted; a dropped one is only skipped. Either way, each
          // value is read exactly once, which keeps the columns aligned.
          bytes += drop ? 0 : copyValue(in[c + 1], type(c), out[c + 1]);
          if (drop) {
            skipValue(in[c + 1], type(c));
          }
        }
      }
      // Closing inside the try flushes every "_add" file before the renames below; a close failure
      // throws before any original file is replaced.
      closeAll(out);
    } finally {
      for (DataInputStream s : in) {
        IO.close(s);
      }
      for (DataOutputStream s : out) {
        IO.close(s);
      }
    }
    for (int n = 0; n <= nbVals; n++) {
      final String target = getColPath(file(n));
      IO.delete(target);
      IO.rename(target + ADD, target);
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Bucket {} compacted: {} lines kept of {}", path, kept, countCommit);
    }
    // count and size now describe only the kept lines, and the delete marks are cleared because
    // the deleted lines are gone from the files.
    count = kept;
    size = bytes;
    deleteRowNums = null;
    deleteRowIds = null;
    countDelete = 0;
    modified = true;
    initCommitValues();
  }

  /**
   * Moves every committed line to the bucket of its key, all columns at once.
   */
  @Override
  void split(Index index, List<Bucket> buckets, int[] rowPos) throws IOException {
    distribute(index, buckets, rowPos, -1);
  }

  /**
   * Moves the column n of every committed line to the bucket of its key (and the ids with the
   * column 0).
   */
  @Override
  void splitOne(Index index, List<Bucket> buckets, int[] rowPos, int n) throws IOException {
    distribute(index, buckets, rowPos, n);
  }

  /**
   * @param column the value column to move, or -1 for all of them
   */
  private void distribute(Index index, List<Bucket> buckets, int[] rowPos, int column) throws IOException {
    final int nbVals = table.nbVals;
    // column -1 moves all columns and the ids, column 0 moves the first column and the ids, and
    // any other column moves alone. This way a sequence of splitOne calls starting at 0 writes the
    // ids once.
    final boolean withIds = column <= 0;
    final int first = column < 0 ? 0 : column;
    final int last = column < 0 ? nbVals - 1 : column;
    final DataOutputStream[][] outs = new DataOutputStream[buckets.size()][nbVals + 1];
    // The id file is always read, even when ids are not written, because the row id picks the
    // target bucket of each line.
    final DataInputStream ids = open(0);
    // Indexed by value column, while open(c + 1) skips the id file.
    final DataInputStream[] in = new DataInputStream[nbVals];
    try {
      for (int c = first; c <= last; c++) {
        in[c] = open(c + 1);
      }
      for (int b = 0; b < buckets.size(); b++) {
        final Bucket target = buckets.get(b);
        IO.mkdirIfNotExists(target.getAbsolutePath());
        if (withIds) {
          // Target files are opened with append set to false, so each target's column file is
          // written from scratch.
          outs[b][0] = new DataOutputStream(new BufferedOutputStream(IO.getOutputStream(target.getColPath(BUCKET_ID_NAME), false), BUFFER));
        }
        for (int c = first; c <= last; c++) {
          outs[b][c + 1] = new DataOutputStream(new BufferedOutputStream(IO.getOutputStream(target.getColPath("col" + c), false), BUFFER));
        }
      }
      final byte[] keys = index.getKeys();
      for (long ln = 0; ln < countCommit; ln++) {
        final int rowId = ids.readInt();
        // A deleted line, or one whose row id is beyond rowPos, gets no target; its values are
        // still consumed so the streams stay aligned.
        final boolean deleted = isDeleted(ln, rowId) || rowId >= rowPos.length;
        // The target is looked up from the index key of the row at position rowPos[rowId]; a
        // negative result means no bucket, and the line is skipped like a deleted one.
        final int b = deleted ? -1 : Bucket.find(buckets, keys, index.getIndexKeyPosition(rowPos[rowId]), index.getRowSize());
        final Bucket target = b >= 0 ? buckets.get(b) : null;
        if (target != null && withIds) {
          outs[b][0].writeInt(rowId);
          // count is raised only when the ids are written, so a line is counted once even when its
          // columns are moved by several calls.
          target.count++;
          target.size += 4;
        }
        for (int c = first; c <= last; c++) {
          int bytes = copyValue(in[c], type(c), target != null ? outs[b][c + 1] : null);
          if (target != null) {
            target.size += bytes;
          }
        }
      }
      for (DataOutputStream[] bo : outs) {
        closeAll(bo);
      }
    } finally {
      IO.close(ids);
      for (DataInputStream s : in) {
        IO.close(s);
      }
      for (DataOutputStream[] bo : outs) {
        for (DataOutputStream s : bo) {
          IO.close(s);
        }
      }
    }
    // Called on every target once all its files are closed.
    for (Bucket target : buckets) {
      target.initCommitValues();
    }
  }
}
