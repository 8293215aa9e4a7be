/*
 * Decodes a page of whole numbers from the byte array rows held by ColumnInput, each value an
 * unsigned big-endian offset of fixed width added to a page minimum. newPage reads that width and
 * minimum after the base header. The numeric and time readers all go through readLong, which
 * consumes one value at cursor p and returns Long.MIN_VALUE for an all-ones offset. The narrower,
 * floating-point and time readers then narrow or reinterpret that long.
 */
package io.lornelix.column;

import io.lornelix.collection.ArrayInt;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.column.io.IColumnPageBytesInput;
import io.lornelix.file.IO;

import java.io.IOException;
import java.time.Instant;

public class ColumnInputLong extends ColumnInput
{
  int size;
  
  long min;
  
  public ColumnInputLong(IColumnPageBytesInput in, ArrayInt pos) throws IOException
  {
    super(in, pos, false, null);
  }
  
  @Override
  public boolean storeDateAsString()
  {
    return false;
  }

  @Override
  public void newPage() throws IOException
  {
    super.newPage();
    
    // The width byte comes first at the cursor, then the minimum via getLong.
    this.size = rows[p++];
    this.min = getLong();
  }

  @Override
  public Str readStr() throws IOException
  {
    // Numbers have no string form in this column; callers get the shared NULL_STR constant.
    return Constants.NULL_STR;
  }

  @Override
  public byte readByte() throws IOException
  {
    // Keeps only the low 8 bits of readInt's result, e.g. 300 becomes 44.
    return (byte) readInt();
  }

  @Override
  public short readShort() throws IOException
  {
    return (short) readInt();
  }

  @Override
  public int readInt() throws IOException
  {
    // The null marker maps to Integer.MIN_VALUE; other values keep only their low 32 bits.
    long val = readLong();
    if (val == Long.MIN_VALUE)
      return Integer.MIN_VALUE;
    else
      return (int)val;
  }
  
  @Override
  public long readLong()
  {
    // Same decoding as the stream-based float reader but over rows, with p advanced once per byte:
    // widths 1 to 7 read that many bytes and any other width reads 8.
    switch(size)
    {
      case 1:
      {
        long val = (rows[p++] & 0xff);
        if (val == 0xffL)
          return Long.MIN_VALUE;
        return min+val;
      }
      case 2:
      {
        long val = ((rows[p++] & 0xff) << 8) 
            | (rows[p++] & 0xff);
        if (val == 0xffffL)
          return Long.MIN_VALUE;
        return min+val;
      }
      case 3:
      {
        long val = ((rows[p++] & 0xff) << 16)
            | ((rows[p++] & 0xff) << 8) 
            | (rows[p++] & 0xff);
        if (val == 0xffffffL)
          return Long.MIN_VALUE;
        return min+val;
      }
      case 4:
      {
        // Long masks from 4 bytes up keep shifts of 24 or more out of an int's sign bit.
        long val = ((rows[p++]&0xffL) << 24)
            | ((rows[p++]&0xffL) << 16)
            | ((rows[p++]&0xffL) << 8)
            | (rows[p++]&0xffL);
        if (val == 0xffffffffL)
          return Long.MIN_VALUE;
        return min+val;
      }
      case 5:
      {
        long val = ((rows[p++]&0xffL) << 32)
            | ((rows[p++]&0xffL) << 24)
            | ((rows[p++]&0xffL) << 16)
            | ((rows[p++]&0xffL) << 8) 
            | (rows[p++]&0xffL);
        if (val == 0xffffffffffL)
          return Long.MIN_VALUE;
        return min+val;
      }
      case 6:
      {
        long val = ((rows[p++]&0xffL) << 40)
            | ((rows[p++]&0xffL) << 32)
            | ((rows[p++]&0xffL) << 24)
            | ((rows[p++]&0xffL) << 16)
            | ((rows[p++]&0xffL) << 8) 
            | (rows[p++]&0xffL);
        if (val == 0xffffffffffffL)
          return Long.MIN_VALUE;
        return min+val;
      }
      case 7:
      {
        long val = ((rows[p++]&0xffL) << 48)
            | ((rows[p++]&0xffL) << 40)
            | ((rows[p++]&0xffL) << 32)
            | ((rows[p++]&0xffL) << 24)
            | ((rows[p++]&0xffL) << 16)
            | ((rows[p++]&0xffL) << 8) 
            | (rows[p++]&0xffL);
        if (val == 0xffffffffffffffL)
          return Long.MIN_VALUE;
        return min+val;
      }
      default:
      {
        long val = ((rows[p++]&0xffL) << 56)
            | ((rows[p++]&0xffL) << 48)
            | ((rows[p++]&0xffL) << 40)
            | ((rows[p++]&0xffL) << 32)
            | ((rows[p++]&0xffL) << 24)
            | ((rows[p++]&0xffL) << 16)
            | ((rows[p++]&0xffL) << 8) 
            | (rows[p++]&0xffL);
        if (val == 0xffffffffffffffffL)
          return Long.MIN_VALUE;
        return min+val;
      }
    }
  }

  @Override
  public float readFloat() throws IOException
  {
    // Treats the low 32 bits of the decoded long as raw float bits rather than converting the
    // number.
    return Float.intBitsToFloat((int)readLong());
  }

  @Override
  public double readDouble() throws IOException
  {
    return Double.longBitsToDouble(readLong());
  }

  @Override
  public void skipRow(int sizeType) throws IOException
  {
    // Moves past one value of size bytes without decoding it; sizeType is not used.
    p+=size;
  }

  @Override
  public int readRow(byte[] buf, int sizeType) throws IOException
  {
    // Reports 8 bytes, since the decoded long is written whole into buf at offset 0.
    IO.writeLong(readLong(), buf, 0);
    return 8;
  }

  @Override
  public Instant readTimestamp() throws IOException
  {
    long l = this.readLong();
    // Values that Constants.isNullValue counts as null become NULL_INSTANT; others are read as
    // milliseconds since the epoch.
    if (Constants.isNullValue(l))
    {
      return Constants.NULL_INSTANT;
    }
    else
    {
      return Instant.ofEpochMilli(l);
    }
  }
  
  @Override
  public Instant readDate() throws IOException
  {
    // Dates use the same epoch-millisecond form as timestamps.
    long l = this.readLong();
    if (Constants.isNullValue(l))
    {
      return Constants.NULL_INSTANT;
    }
    else
    {
      return Instant.ofEpochMilli(l);
    }
  }
}
