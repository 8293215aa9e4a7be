package io.lornelix.collection;

import io.lornelix.memory.Memory;
import io.lornelix.tree.ValStr;

import java.io.Serializable;

/**
 * The type Pooled byte array.
 */
public class PooledByteArray implements Serializable {

  /**
   * The constant NULL.
   */
  public static final PooledByteArray NULL = new PooledByteArray(ValStr.NULL.buf);

  /**
   * The constant POOLED_BYTE_ARRAY_SIZE.
   */
  public static final long POOLED_BYTE_ARRAY_SIZE = Memory.getStructSize(new PooledByteArray(null));

  /**
   * When non-null, data.length always equals length, because the constructor copies whenever the
   * sizes differ.
   */
  private final byte[] data;
  private volatile byte genNumber;


  /**
   * Instantiates a new Pooled byte array.
   *
   * @param data   the data
   * @param length the length
   * @param clone  the clone
   */
  public PooledByteArray(final byte[] data, final int length, final boolean clone) {
    // Copies when asked to, or when length is shorter than the array, so the held array is exactly
    // length bytes.
    if (clone || (data != null && data.length != length)) {
      this.data = new byte[length];
      System.arraycopy(data, 0, this.data, 0, length);
    } else {
      this.data = data;
    }
    // -1 means this instance has not yet been counted in any generation.
    this.genNumber = -1;
  }

  private PooledByteArray(byte[] data) {
    this(data, data == null ? 0 : data.length, false);
  }

  /**
   * Get bytes byte [ ].
   *
   * @return the byte [ ]
   */
  public byte[] getBytes() {
    return data;
  }

  /**
   * Get memory size long.
   *
   * @param currentGen the current gen
   * @return the long
   */
  public long getMemorySize(byte currentGen) {
    // Each instance is counted once per generation: the first call with a given gen returns its
    // size, and later calls return 0. Passing -1 resets the mark. NULL is never counted.
    if (currentGen == -1) {
      this.genNumber = -1;
      return 0;
    }
    if (this == NULL) {
      return 0;
    }
    if (this.genNumber != currentGen) {
      this.genNumber = currentGen;
      // Same formula as getMemorySize(). For example, 10 bytes of data gives
      // POOLED_BYTE_ARRAY_SIZE + 24 + 10.
      return POOLED_BYTE_ARRAY_SIZE + 3 * 8 + (data != null ? data.length : 0);
    }
    return 0;
  }


  /**
   * Get memory size long.
   *
   * @return the long
   */
  public long getMemorySize() {
    return POOLED_BYTE_ARRAY_SIZE + 3 * 8 + (data != null ? data.length : 0);
  }


  /**
   * Length int.
   *
   * @return the int
   */
  public int length() {
    return data == null ? 0 : data.length;
  }
}
