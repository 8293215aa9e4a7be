/*
 * Base for column writers: write routes a value by its Field.Type to a writeAs method, which turns
 * null into a sentinel and otherwise narrows the Number or Instant, then passes the result to one
 * of the abstract primitive writers that subclasses implement. Dates and timestamps go either as
 * formatted text or as epoch milliseconds, as storeDateAsString chooses. Any type not named in the
 * switch is stored as its toString text. close finishes the column in out, compacts pos and
 * records that the writer is closed.
 */
package io.lornelix.column;

import io.lornelix.Field;
import io.lornelix.collection.ArrayInt;
import io.lornelix.collection.Constants;
import io.lornelix.column.io.IColumnPageBytesOutput;
import io.lornelix.util.TimestampParser;

import java.io.IOException;
import java.time.Instant;

public abstract class ColumnOutput
{
  IColumnPageBytesOutput out;
  ArrayInt pos;
  
  boolean isClosed = false;
  
  public ColumnOutput(IColumnPageBytesOutput out, ArrayInt pos)
  {
    this.out = out;
    this.pos = pos;
  }
  
  public abstract int newPage() throws IOException;
  
  public void close() throws IOException
  {
    // out is closed before pos is compacted and the flag is set last, so if either call throws,
    // isClosed stays false.
    out.closeColumn();
    pos.compact();
    isClosed = true;
  }
  
  public void write(Field.Type t, Object val) throws IOException
  {
    switch(t)    
    {
      // Booleans are written as bytes and must arrive as Number values, since writeAsByte casts to
      // Number.
      case BOOLEAN:
      case TINYINT:
        writeAsByte(val);
         break;
      case SMALLINT:
        writeAsShort(val);
        break;
      case INT:
        writeAsInt(val);
        break;
      case BIGINT:
        writeAsLong(val);
        break;
      case FLOAT:
        writeAsFloat(val);
        break;
      case DOUBLE:
        writeAsDouble(val);
        break;
      case TIMESTAMP:
        // When storeDateAsString is true the value becomes text through turnInstantToString, with
        // null written as the text NULL; otherwise it is stored as epoch milliseconds.
        if (this.storeDateAsString())
        {
          this.writeStr(turnInstantToString(val, t));
        }
        else
        {
          this.writeAsTimestamp(val);
        }
        break;
      case DATE:
        if (this.storeDateAsString())
        {
          this.writeStr(turnInstantToString(val, t));
        }
        else
        {
          this.writeAsDate(val);
        }
        break;
      default:
        this.writeStr(val.toString());
    }
  }
  
  public void writeAsByte(Object val) throws IOException
  {
    // Null becomes Byte.MIN_VALUE; other values are narrowed by byteValue, e.g. 300 becomes 44,
    // and a non-Number throws ClassCastException.
    if (Constants.isNullValue(val))
    {
      this.writeByte(Byte.MIN_VALUE);
    }
    else
    {
      this.writeByte(((Number)val).byteValue());
    }
  }
  
  public void writeAsShort(Object val) throws IOException
  {
    if (Constants.isNullValue(val))
    {
      this.writeShort(Short.MIN_VALUE);
    }
    else
    {
      this.writeShort(((Number)val).shortValue());
    }
  }
  
  public void writeAsInt(Object val) throws IOException
  {
    if (Constants.isNullValue(val))
    {
      this.writeInt(Integer.MIN_VALUE);
    }
    else
    {
      this.writeInt(((Number)val).intValue());
    }
  }
  
  public void writeAsLong(Object val) throws IOException
  {
    if (Constants.isNullValue(val))
    {
      this.writeLong(Long.MIN_VALUE);
    }
    else
    {
      this.writeLong(((Number)val).longValue());
    }
  }
  
  public void writeAsFloat(Object val) throws IOException
  {
    if (Constants.isNullValue(val))
    {
      // Floating types mark null with NaN rather than a MIN_VALUE.
      this.writeFloat(Float.NaN);
    }
    else
    {
      this.writeFloat(((Number)val).floatValue());
    }
  }
  
  public void writeAsDouble(Object val) throws IOException
  {
    if (Constants.isNullValue(val))
    {
      this.writeDouble(Double.NaN);
    }
    else
    {
      this.writeDouble(((Number)val).doubleValue());
    }
  }
  
  public abstract boolean storeDateAsString();
  
  public void writeAsTimestamp(Object val) throws IOException
  {
    if (Constants.isNullValue(val))
    {
      // Null is written as Long.MIN_VALUE; a non-null value must be an Instant and is cut to whole
      // epoch milliseconds, dropping any finer precision.
      this.writeTime(Long.MIN_VALUE);
    }
    else
    {
      this.writeTime(((Instant)val).toEpochMilli());
    }
  }
  
  public void writeAsDate(Object val) throws IOException
  {
    if (Constants.isNullValue(val))
    {
      this.writeTime(Long.MIN_VALUE);
    }
    else
    {
      this.writeTime(((Instant)val).toEpochMilli());
    }
  }
  
  public abstract void writeStr(String value) throws IOException;
  
  /**
   * Takes an int; writeAsByte passes byte values widened to int.
   */
  public abstract void writeByte(int value) throws IOException;
  
  public abstract void writeShort(short value) throws IOException;
  
  public abstract void writeInt(int value) throws IOException;
  
  public abstract void writeLong(long value) throws IOException;
  
  public abstract void writeFloat(float value) throws IOException;
  
  public abstract void writeDouble(double value) throws IOException;
  
  public abstract void writeTime(long time) throws IOException;
  
  public abstract void writeRow(byte[] buf, int sizeType) throws IOException;
  
  public boolean isClosed()
  {
    return isClosed;
  }

  /**
   * Formats an Instant as a date or date-time string; "NULL" for null or non-Instant values.
   */
  private String turnInstantToString(Object value, Field.Type t)
  {
    if (Constants.isNullValue(value))
    {
      return "NULL";
    }
    else
    { 
      if (value instanceof Instant )
      {
        // Only DATE gets date-only text; TIMESTAMP, the other caller, gets date and time.
        if (t == Field.Type.DATE)
        {
          return TimestampParser.formatDate((Instant)value);
        }
        else
        {
          return TimestampParser.formatDateTime((Instant)value);
        }
      }
      return "NULL";
    }
  }
}
