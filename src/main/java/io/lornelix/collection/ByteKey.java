package io.lornelix.collection;

import java.util.Arrays;

/**
 * A key over raw bytes, ordered like Str: unsigned bytes, a prefix first.
 */
public class ByteKey implements Comparable<ByteKey> {

  public byte[] buf;

  public ByteKey(byte[] buf) {
    this.buf = buf;
  }

  @Override
  public int compareTo(ByteKey other) {
    return Str.compareTo(buf, 0, buf.length, other.buf, 0, other.buf.length);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof ByteKey)) {
      return false;
    }
    return Arrays.equals(buf, ((ByteKey) other).buf);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(buf);
  }
}
