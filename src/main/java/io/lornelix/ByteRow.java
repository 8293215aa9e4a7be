/*
 * ByteKey over a byte array that adds no state or behavior of its own.
 */
package io.lornelix;

import io.lornelix.collection.ByteKey;

public class ByteRow extends ByteKey {

  public ByteRow(byte[] data) {
    super(data);
  }

}
