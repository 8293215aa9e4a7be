package io.lornelix.collection;

import com.google.common.annotations.VisibleForTesting;

import io.lornelix.file.IO;
import io.lornelix.memory.Memory;
import io.lornelix.memory.Sizable;
import io.lornelix.server.ClientChannel;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Hash map from byte array keys, stored in an external buffer, to int values.
 *
 */
public class HMap implements Sizable {

  /**
   * The constant MINIMAL_CAPACITY.
   */
  public static final int MINIMAL_CAPACITY = 1 << 16;

  /**
   * Equals capacity - 1; valid only because capacity is a power of two.
   */
  int mask;
  private ArrayLong[] keys;
  private ArrayInt[] values;
  /**
   * Owner of the external buffer; keys only hold offsets into it.
   */
  private final Key okey;
  private long mapSize;
  private boolean allowResize;
  private long eltCount;

  /**
   * The interface Key.
   */
  public static interface Key {
    /**
     * Equals boolean.
     *
     * @param key the key
     * @param pos the pos
     * @return the boolean
     */
    boolean equals(byte[] key, long pos);

    /**
     * Add bufLimitInt int.
     *
     * @param key the key
     * @return the int
     */
    int addBufLimitInt(byte[] key);
    
    /**
     * Add long. 
     * Default implementation relies on addBufLimitInt, using the limited number of int addressing.
     *
     * @param key the key
     * @return the long
     */
    default long addBuf(byte[] key) {
      return addBufLimitInt(key);
    }

    /**
     * Gets buffer data.
     *
     * @param pos the pos
     * @return the buffer data
     */
    byte getBufferData(long pos);

    /**
     * Fonction de hash : doit donner une valeur assez bien répartie 
     * Deux chaines différentes doivent avoir deux hashCode relativements différent
     * @param pos the pos
     * @return the int
     */
    default int hashCode(long pos) {
      // Must give the same result as hashCode(byte[]) on the same bytes, or resize moves keys to
      // buckets that get will not search. It reads up to a 0 byte, so stored keys need a 0
      // terminator and no 0 inside.
      byte tmp;
      int result = 1;
      long idx = pos;
      while ((tmp = getBufferData(idx++)) != 0) {
        result = 31 * result + tmp;
      }
      return result;
    }
  }

  /**
   * Instantiates a new H map.
   *
   * @param okey     the okey
   * @param capacity the capacity
   * @param allowResize Allow the map to be resized, which is more memory consuming
   */
  public HMap(Key okey, int capacity, boolean allowResize) {
    // The capacity must have exactly one bit set, so that masking works.
    if (Integer.bitCount(capacity) != 1) {
      throw new IllegalArgumentException("The capacity of a HMap should be a power of 2");
    }
    initKeysAndValues(capacity, allowResize);
    this.okey = okey;
  }


  public HMap(Key okey, int capacity) {
    this(okey, capacity, false);
  }

  private void initKeysAndValues(int capacity, boolean allowResize) {
    keys = new ArrayLong[capacity];
    values = new ArrayInt[capacity];
    mask = capacity - 1;
    mapSize = Memory.getSize(keys) + Memory.getSize(values);
    this.allowResize = allowResize;
  }


  private HMap(Key okey) {
    this.okey = okey;
  }

  /**
   * Clear.
   */
  public void clear() {
    for (ArrayLong key : keys) {
      if (key != null) {
        key.clear();
      }
    }
    for (ArrayInt key : values) {
      if (key != null) {
        key.clear();
      }
    }
    mapSize = Memory.getSize(keys) + Memory.getSize(values);
  }


  /**
   * Gets the index
   *
   * @param key the key
   * @return the index
   */
  int getIndex(byte[] key) {
    // The mask keeps the index in 0..capacity-1, even for a negative hash.
    return hashCode(key) & mask;
  }

  /**
   * Value
   *
   * @param key the key
   * @return the int
   */
  public Integer get(byte[] key) {
    int index = getIndex(key);
    ArrayLong keyLine = keys[index];
    if (keyLine == null) {
      return null;
    }
    for (int n = 0; n < keyLine.size; n++) {
      if (okey.equals(key, keyLine.get[n])) {
        return values[index].get[n];
      }
    }
    return null;
  }

  /**
   * Put
   *
   * @param key  the key
   * @param irow the irow
   * @return -1 if the value for the key is modified, else the location of the key in the String
   * buffer
   */
  public long put(byte[] key, int irow) {
    // Does not write to the buffer when the key already exists. It only replaces the value and
    // returns -1.
    int index = getIndex(key);
    ArrayLong keyLine = keys[index];
    if (keyLine == null) {
      keys[index] = keyLine = new ArrayLong();
      values[index] = new ArrayInt();
    } else {
      for (int n = 0; n < keyLine.size; n++) {
        if (okey.equals(key, keyLine.get[n])) {
          values[index].get[n] = irow;
          return -1;
        }
      }
      // The old bucket sizes are removed before the arrays grow and added back after, so mapSize
      // follows the growth.
      mapSize -= keyLine.getMemorySize();
      mapSize -= values[index].getMemorySize();
    }
    long keyStart = okey.addBuf(key);
    keyLine.add(keyStart);
    values[index].add(irow);

    mapSize += keyLine.getMemorySize();
    mapSize += values[index].getMemorySize();
    eltCount++;
    // Checked after the insert, so eltCount already includes the new key.
    if (shouldResize()) {
      resize();
    }
    return keyStart;
  }

  /**
   * Same 31-based polynomial as the hashCode(long) default. An empty key hashes to 1, and the
   * example {1} hashes to 32.
   */
  public int hashCode(byte[] key) {
    int result = 1;
    for (byte element : key) {
      result = 31 * result + element;
    }
    return result;
  }


  /**
   * Save.
   *
   * @param out the out
   * @throws IOException the io exception
   */
  public void save(ClientChannel out) throws IOException {
    // The -1 marker cannot be a bucket count, so load uses it to detect a resizable map and then
    // reads its capacity.
    if (allowResize) {
      out.writeInt(-1);
      out.writeInt(getCapacity());
    }
    int nb = 0;
    for (ArrayLong key : keys) {
      if (key != null) {
        nb++;
      }
    }
    out.writeInt(nb);
    // Buckets that are non-null but emptied by clear are still written.
    for (int n = 0; n < keys.length; n++) {
      ArrayLong key = keys[n];
      if (key != null) {
        out.writeInt(n);
        IO.save(out, key);
        IO.save(out, values[n]);
      }
    }
  }


  /**
   * Load.
   *
   * @param in the in
   * @throws IOException the io exception
   */
  public void load(DataInputStream in) throws IOException {
    int nb = in.readInt();
    if (nb == -1) { // The map was saved with variable size
      int capacity = in.readInt();
      initKeysAndValues(capacity, true);
      nb = in.readInt();
    } else { // Not variable sized map
      // A map saved without the marker has the fixed capacity this map was built with.
      initKeysAndValues(keys.length, false);
    }
    for (int n = 0; n < nb; n++) {
      int pos = in.readInt();
      keys[pos] = IO.load(in, (ArrayLong) null);
      values[pos] = IO.load(in, (ArrayInt) null);
    }
    mapSize = Memory.getSize(keys) + Memory.getSize(values);
    mask = keys.length - 1;
  }

  @Override
  public long getMemorySize() {
    // Uses the running total rather than walking every bucket. getRecomputeMemorySize walks them
    // so tests can compare the two.
    return Memory.getStructSize(this) + mapSize;
  }

  @VisibleForTesting
  public long getRecomputeMemorySize() {
    return Memory.getStructSize(this) + Memory.getSize(keys) + Memory.getSize(values);
  }

  public int getCapacity() {
    return keys.length;
  }

  public boolean allowResize() {
    return allowResize;
  }

  /**
   * Bucket arrays are cloned so that writes to the copy leave this map unchanged. key becomes the
   * copy's buffer owner.
   */
  protected HMap copy(Key key) {
    HMap result = new HMap(key);
    result.mask = mask;
    result.keys = new ArrayLong[keys.length];
    for (int i = 0; i < keys.length; i++) {
      result.keys[i] = keys[i] == null ? null : keys[i].clone();
    }
    result.mapSize = mapSize;
    result.values = new ArrayInt[values.length];
    for (int i = 0; i < values.length; i++) {
      result.values[i] = values[i] == null ? null : values[i].clone();
    }
    result.eltCount = eltCount;
    result.allowResize = allowResize;
    return result;
  }

  /**
   * Below MINIMAL_CAPACITY the map grows past 2 entries per bucket; from MINIMAL_CAPACITY up, past
   * 128. For example, capacity 16 grows on the 33rd entry, and 65536 grows past 8388608.
   */
  boolean shouldResize() {
    if (!allowResize) {
      return false;
    }
    int capacity = getCapacity();
    if (capacity < MINIMAL_CAPACITY) {
      return eltCount > (capacity << 1);
    }
    long tmp = (long) capacity << 7;
    return tmp == 0 ? false : eltCount > tmp;
  }

  void resize() {
    long newCapacity = keys.length * 2;
    if (newCapacity > Integer.MAX_VALUE) {
      return;
    }
    int newMask = (int) newCapacity - 1;
    ArrayLong[] newKeys = new ArrayLong[(int) newCapacity];
    ArrayInt[] newValues = new ArrayInt[(int) newCapacity];

    for (int i = 0; i < keys.length; i++) {
      if (keys[i] != null) {
        for (int j = 0; j < keys[i].size; j++) {
          long keyStart = keys[i].get[j];
          // Buckets hold only offsets, so the hash is recomputed from the stored bytes.
          int newHashCode = okey.hashCode(keyStart) & newMask;
          if (newKeys[newHashCode] == null) {
            newKeys[newHashCode] = new ArrayLong();
          }
          if (newValues[newHashCode] == null) {
            newValues[newHashCode] = new ArrayInt();
          }
          newKeys[newHashCode].add(keyStart);
          newValues[newHashCode].add(values[i].get[j]);
        }
      }
    }
    this.keys = newKeys;
    this.values = newValues;
    this.mask = newMask;
    mapSize = Memory.getSize(keys) + Memory.getSize(values);
  }

}
