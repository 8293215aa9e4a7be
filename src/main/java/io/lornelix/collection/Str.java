package io.lornelix.collection;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * UTF-8 string held as a slice of a byte array: length bytes of buf from start. The constructors
 * that take an array wrap it without copying, so a Str may point into a shared buffer; clone()
 * and toBytes() copy. Equality, hash and order use the bytes only, compared as unsigned values.
 */
public class Str implements Comparable<Str>, Serializable, Cloneable {

  private static final long serialVersionUID = 1L;

  public byte[] buf;
  public int start;
  private int length;

  public Str(CharSequence value) {
    this(value.toString().getBytes(StandardCharsets.UTF_8));
  }

  public Str(byte[] buf) {
    this(buf, 0, buf.length);
  }

  /**
   * A negative length takes the bytes up to the first 0 byte after start, or to the end of buf:
   * ("a\0b", 0, -1) gives "a".
   */
  public Str(byte[] buf, int start, int length) {
    this.buf = buf;
    this.start = start;
    if (length < 0) {
      int end = start;
      while (end < buf.length && buf[end] != 0) {
        end++;
      }
      length = end - start;
    }
    this.length = length;
  }

  public int length() {
    return length;
  }

  public byte byteAt(int index) {
    return buf[start + index];
  }

  /**
   * The byte at index read as an unsigned char, so it is the character only for ASCII text.
   */
  public char charAt(int index) {
    return (char) (buf[start + index] & 0xff);
  }

  /**
   * A copy of the bytes, so the result does not change with buf.
   */
  public byte[] toBytes() {
    return Arrays.copyOfRange(buf, start, start + length);
  }

  @Override
  public int compareTo(Str other) {
    return compareTo(buf, start, length, other.buf, other.start, other.length);
  }

  /**
   * Lexicographic order of two byte ranges with unsigned bytes; a prefix sorts first.
   */
  public static int compareTo(byte[] a, int aStart, int aLength, byte[] b, int bStart, int bLength) {
    return Arrays.compareUnsigned(a, aStart, aStart + aLength, b, bStart, bStart + bLength);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof Str)) {
      return false;
    }
    Str that = (Str) other;
    return Arrays.equals(buf, start, start + length, that.buf, that.start, that.start + that.length);
  }

  @Override
  public int hashCode() {
    int result = 1;
    for (int n = start; n < start + length; n++) {
      result = 31 * result + buf[n];
    }
    return result;
  }

  /**
   * Deep copy: the clone owns a buffer holding exactly its bytes.
   */
  @Override
  public Str clone() {
    return new Str(toBytes());
  }

  @Override
  public String toString() {
    return new String(buf, start, length, StandardCharsets.UTF_8);
  }
}
