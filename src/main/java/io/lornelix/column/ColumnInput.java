package io.lornelix.column;

import io.lornelix.collection.ArrayInt;
import io.lornelix.collection.Str;
import io.lornelix.column.io.IColumnPageBytesInput;

import java.io.EOFException;
import java.io.IOException;
import java.time.Instant;

/**
 * Base for column readers. A column is a sequence of pages whose byte sizes are listed in pos;
 * newPage() loads the next one into rows and puts the cursor p at its start, and subclasses decode
 * the values from rows with p. Multi-byte values are big-endian.
 */
public abstract class ColumnInput
{
  final IColumnPageBytesInput in;
  final ArrayInt pos;

  /**
   * When false, every page gets a new array, so values that point into rows (such as a Str) stay
   * valid after the next page is loaded. When true, the array is kept and only grown.
   */
  final boolean reuseBuffer;

  // bytes of the current page
  byte[] rows;

  // pointer to read next value
  int p;

  // index in pos of the next page
  int page;

  /**
   * buffer, if not null, is the array of the first page when it is large enough.
   */
  public ColumnInput(IColumnPageBytesInput in, ArrayInt pos, boolean reuseBuffer, byte[] buffer)
  {
    this.in = in;
    this.pos = pos;
    this.reuseBuffer = reuseBuffer;
    this.rows = buffer;
  }

  /**
   * Loads the next page. Reading past the last page listed in pos throws EOFException.
   */
  public void newPage() throws IOException
  {
    if (page >= pos.size)
    {
      throw new EOFException("No page " + page + ": the column has " + pos.size + " pages");
    }
    int length = pos.get[page++];
    if ((rows == null) || (rows.length < length) || ((!reuseBuffer) && (page > 1)))
    {
      rows = new byte[length];
    }
    in.readPage(rows, 0, length);
    p = 0;
  }

  /**
   * Reads the next 8 bytes of the page as a big-endian long.
   */
  public long getLong()
  {
    long val = 0;
    for (int n = 0; n < 8; n++)
    {
      val = (val << 8) | (rows[p++] & 0xffL);
    }
    return val;
  }

  /**
   * Whether dates and timestamps of this column are stored as text rather than as epoch
   * milliseconds.
   */
  public abstract boolean storeDateAsString();

  public abstract Str readStr() throws IOException;

  public abstract byte readByte() throws IOException;

  public abstract short readShort() throws IOException;

  public abstract int readInt() throws IOException;

  public abstract long readLong() throws IOException;

  public abstract float readFloat() throws IOException;

  public abstract double readDouble() throws IOException;

  public abstract Instant readTimestamp() throws IOException;

  public abstract Instant readDate() throws IOException;

  /**
   * Moves past the current row without decoding it.
   */
  public abstract void skipRow(int sizeType) throws IOException;

  /**
   * Copies the current row value into buf in its binary key form and returns the number of bytes
   * written.
   */
  public abstract int readRow(byte[] buf, int sizeType) throws IOException;
}
