package io.lornelix.collection;

import io.lornelix.memory.Memory;
import io.lornelix.memory.Sizable;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Growable byte buffer with public fields. Only the first size bytes of get hold values; equality
 * and hash use those bytes only, so an instance can key a map (it must not change while it does).
 */
public class ArrayByte implements Sizable, Serializable {

  private static final long serialVersionUID = 1L;

  private static final byte[] EMPTY = new byte[0];

  public static final long EMPTY_ARRAY_SIZE = Memory.getStructSize(new ArrayByte());

  public byte[] get = EMPTY;
  public int size;

  /**
   * Unlike the other arrays, a capacity of 0 still gives a (empty) buffer, so get is never null.
   */
  public ArrayByte init(int bufsize) {
    get = new byte[Math.max(bufsize, 0)];
    return this;
  }

  public void clear() {
    // Zeroes the buffer and keeps its capacity.
    Arrays.fill(get, (byte) 0);
    size = 0;
  }

  public void add(byte val) {
    alloc(1);
    get[size++] = val;
  }

  public void add(byte[] tab) {
    add(tab, 0, tab.length);
  }

  public void add(Str str) {
    add(str.buf, str.start, str.length());
  }

  /**
   * Appends length bytes of tab from start.
   */
  public void add(byte[] tab, int start, int length) {
    alloc(length);
    System.arraycopy(tab, start, get, size, length);
    size += length;
  }

  /**
   * Inserts length bytes of tab at position; the bytes from position on move right by length.
   */
  public void add(int position, byte[] tab, int start, int length) {
    alloc(length);
    System.arraycopy(get, position, get, position + length, size - position);
    System.arraycopy(tab, start, get, position, length);
    size += length;
  }

  /**
   * Makes room for length more bytes past size but leaves size unchanged.
   */
  private void alloc(int length) {
    int nsize = size + length;
    if (nsize > get.length) {
      get = Arrays.copyOf(get, Math.max(getCapacity(nsize, 1), nsize));
    }
  }

  /**
   * This only shrinks. A newSize above size returns false and changes nothing.
   */
  public boolean resizeAndCompact(int newSize) {
    if (newSize > size) {
      return false;
    }
    size = newSize;
    compact();
    return true;
  }

  public byte[] compact() {
    if (size != get.length) {
      get = Arrays.copyOf(get, size);
    }
    return get;
  }

  /**
   * Copies size bytes from index from to index to; overlapping ranges are handled.
   */
  public void shiftLeft(int from, int to, int size) {
    System.arraycopy(get, from, get, to, size);
  }

  /**
   * A copy holding exactly the size bytes in use; this array is left as it is.
   */
  public ArrayByte cloneAndCompact() {
    ArrayByte copy = new ArrayByte();
    copy.get = Arrays.copyOf(get, size);
    copy.size = size;
    return copy;
  }

  /**
   * Growth rule shared by the array classes: the capacity doubles below one million bytes (size *
   * unit), then grows by size / (floor(log10(mem)) / 2), so growth slows as the buffer gets bigger.
   * The result is always above size and never above Integer.MAX_VALUE - 8.
   */
  public static int getCapacity(int size, int unit) {
    long mem = (long) size * unit;
    long res;
    if (mem < 1000000) {
      res = (long) size << 1;
    } else {
      res = size + (size / ((long) Math.floor(Math.log10(mem)) >> 1));
    }
    return (int) Math.min(Math.max(res, size + 1L), Integer.MAX_VALUE - 8);
  }

  @Override
  public long getMemorySize() {
    return EMPTY_ARRAY_SIZE + Memory.getSize(get);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof ArrayByte)) {
      return false;
    }
    ArrayByte that = (ArrayByte) other;
    return Arrays.equals(get, 0, size, that.get, 0, that.size);
  }

  @Override
  public int hashCode() {
    int result = 1;
    for (int n = 0; n < size; n++) {
      result = 31 * result + get[n];
    }
    return result;
  }
}
