package io.lornelix.collection;

/**
 * A raw byte value, such as a binary column cell. Dictionaries read it as UTF-8 text or as the
 * digits of a number; an empty array stands for null.
 */
public class ByteArray {

  private final byte[] data;

  public ByteArray(byte[] data) {
    this.data = data;
  }

  public byte[] getData() {
    return data;
  }
}
