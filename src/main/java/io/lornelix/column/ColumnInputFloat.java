/*
 * Decodes a page of float or double values from a byte stream, each stored as two unsigned
 * big-endian offsets, an exponent part E and a fraction part F, each added to its own page
 * minimum. newPage must run first on each page: it reads the byte width and minimum for E, then
 * for F. Each later readFloat, readDouble, skipRow or readRow call consumes one E field and then
 * one F field through readLong. readLong returns Long.MIN_VALUE for an all-ones offset, and the
 * float and double readers turn that into NaN when it appears in E.
 */
package io.lornelix.column;

import io.lornelix.collection.ArrayInt;
import io.lornelix.file.IO;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ColumnInputFloat
{
  /**
   * Every header and field is pulled from this stream in order, so reads must follow the page
   * layout exactly.
   */
  DataInputStream rows;
  
  /**
   * Byte widths of the E and F fields, taken from the page header; widths outside 1 to 7 make
   * readLong read 8 bytes.
   */
  int esize;
  int fsize;

  // pointer to read next value
  int p;
  
  // min values
  long emin;
  long fmin;
  
  public ColumnInputFloat(InputStream in ,ArrayInt pos)
  {
    rows = new DataInputStream(new BufferedInputStream(in));
  }
  
  public void newPage() throws IOException
  {
    this.p = 0;
    
    //E
    this.esize = rows.read();
    this.emin = rows.readLong();
    p+=8;
    
    //F
    this.fsize = rows.read();
    this.fmin = rows.readLong();
    p+=8;
  }
  
  public float readFloat() throws IOException
  {
    long e = readLong(esize, emin);
    long f = readLong(fsize, fmin);
    
    // Only E is tested for the null marker, and F has already been read by then, so the stream
    // stays lined up with the next row.
    if (e == Long.MIN_VALUE)
      return Float.NaN;
    else
    {
      // sign from bit 23 of f, exponent from e, mantissa from the low 23 bits of f
      int ival = (int)(((f&0x00800000L)<<8) | (e << 23) | (f & 0x007FFFFFL));
      return Float.intBitsToFloat(ival);
    }
  }
  
  public double readDouble() throws IOException
  {
    long e = readLong(esize, emin);
    long f = readLong(fsize, fmin);
    
    if (e == Long.MIN_VALUE)
      return Double.NaN;
    else
    {
      // E supplies the top 12 bits, so its bit 11 becomes the sign, and F is ORed in unshifted as
      // the 52-bit mantissa, e.g. e = 0x3FF, f = 0 gives 1.0.
      long val = (e << 52) | (f);
      return Double.longBitsToDouble(val);
    }
  }
  
  public void skipRow(int sizeType) throws IOException
  {
    p+= esize+fsize ;
    // The row's two fields are read and dropped, so the stream moves on to the next row.
    readLong(esize, emin);
    readLong(fsize, fmin);
  }

  public int readRow(byte[] buf, int sizeType) throws IOException
  {
    // sizeType 4 writes the float bits into buf from offset 0; any other value writes 8 double
    // bits, and sizeType is returned either way.
    if (sizeType == 4)
      IO.writeInt(Float.floatToIntBits(readFloat()), buf, 0);
    else
      IO.writeLong(Double.doubleToLongBits(readDouble()), buf, 0);
    return sizeType;
  }

  long readLong(int size, long min) throws IOException
  {
    // Each byte is masked because offsets are unsigned, and an all-ones field of the given width
    // is the null marker. Example: size 2 with bytes 0x01 0x02 gives 258, returned as min + 258.
    switch(size)
    {
      case 1:
      {
        long val = (rows.read() & 0xff);
        if (val == 0xffL)
          return Long.MIN_VALUE;
        return min+val;
      }
      case 2:
      {
        long val = ((rows.read() & 0xff) << 8) 
            | (rows.read() & 0xff);
        if (val == 0xffffL)
          return Long.MIN_VALUE;
        return min+val;
      }
      case 3:
      {
        long val = ((rows.read() & 0xff) << 16)
            | ((rows.read() & 0xff) << 8) 
            | (rows.read() & 0xff);
        if (val == 0xffffffL)
          return Long.MIN_VALUE;
        return min+val;
      }
      case 4:
      {
        // From 4 bytes up the masks are long, so shifts of 24 or more cannot carry into an int's
        // sign bit.
        long val = ((rows.read()&0xffL) << 24)
            | ((rows.read()&0xffL) << 16)
            | ((rows.read()&0xffL) << 8) 
            | (rows.read()&0xffL);
        if (val == 0xffffffffL)
          return Long.MIN_VALUE;
        return min+val;
      }
      case 5:
      {
        long val = ((rows.read()&0xffL) << 32)
            | ((rows.read()&0xffL) << 24)
            | ((rows.read()&0xffL) << 16)
            | ((rows.read()&0xffL) << 8) 
            | (rows.read()&0xffL);
        if (val == 0xffffffffffL)
          return Long.MIN_VALUE;
        return min+val;
      }
      case 6:
      {
        long val = ((rows.read()&0xffL) << 40)
            | ((rows.read()&0xffL) << 32)
            | ((rows.read()&0xffL) << 24)
            | ((rows.read()&0xffL) << 16)
            | ((rows.read()&0xffL) << 8) 
            | (rows.read()&0xffL);
        if (val == 0xffffffffffffL)
          return Long.MIN_VALUE;
        return min+val;
      }
      case 7:
      {
        long val = ((rows.read()&0xffL) << 48)
            | ((rows.read()&0xffL) << 40)
            | ((rows.read()&0xffL) << 32)
            | ((rows.read()&0xffL) << 24)
            | ((rows.read()&0xffL) << 16)
            | ((rows.read()&0xffL) << 8) 
            | (rows.read()&0xffL);
        if (val == 0xffffffffffffffL)
          return Long.MIN_VALUE;
        return min+val;
      }
      default:
      {
        long val = ((rows.read()&0xffL) << 56)
            | ((rows.read()&0xffL) << 48)
            | ((rows.read()&0xffL) << 40)
            | ((rows.read()&0xffL) << 32)
            | ((rows.read()&0xffL) << 24)
            | ((rows.read()&0xffL) << 16)
            | ((rows.read()&0xffL) << 8) 
            | (rows.read()&0xffL);
        // At 8 bytes the all-ones marker equals -1, and min + val wraps on overflow like any long
        // addition.
        if (val == 0xffffffffffffffffL)
          return Long.MIN_VALUE;
        return min+val;
      }
    }
  }
}
