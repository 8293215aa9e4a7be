package io.lornelix.collection;

import org.roaringbitmap.longlong.Roaring64Bitmap;

/**
 * Compressed set of long values, such as the row numbers or row ids deleted from a bucket.
 */
public class BitmapLong extends Roaring64Bitmap {

  public void add(long value) {
    addLong(value);
  }
}
