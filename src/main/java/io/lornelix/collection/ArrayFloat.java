/*
 * Growable float buffer with a public backing array get and a public count size of used slots; add
 * grows it on demand and compact trims it to size.
 */
package io.lornelix.collection;

import io.lornelix.memory.Memory;
import io.lornelix.memory.Sizable;

import java.util.Arrays;

public class ArrayFloat implements Sizable {

   public float[] get;
   public int size;

   public ArrayFloat init(int bufsize) {
      if (bufsize > 0) {
         get = new float[bufsize];
      }
      return this;
   }

   public void clear() {
      if(get!=null) Arrays.fill(get, 0);
      size=0;
   }
   
   public static void clear(ArrayFloat[] array){
      for (ArrayFloat item : array) {
         if(item!=null) item.clear();
      }
   }

   public void setSize(int size) {
      this.size = size;
   }

   public void set(int position, float val) {
      get[position] = val;
   }

   public void add(float val) {
      if (get == null || get.length == 0) {
         get = new float[1];
      }
      // When size reaches capacity, ArrayByte.getCapacity picks the new length from size and the
      // 4-byte element width before the old contents are copied over.
      if (size >= get.length) {
         int newSize = ArrayByte.getCapacity(size, Float.BYTES);
         float[] ndata = new float[newSize];
         System.arraycopy(get, 0, ndata, 0, get.length);
         get = ndata;
      }
      get[size++] = val;
   }

   public boolean resizeAndCompact(int newSize) {
      // Only shrinking is allowed: a larger newSize returns false and changes nothing; otherwise
      // size is cut and the buffer is trimmed to it.
      if (newSize > size) {
         return false;
      }
      size = newSize;
      compact();
      return true;
   }



   public float[] compact() {
      if (get == null) {
         return new float[0];
      }
      if (size == get.length) {
         return get;
      }
      float ndata[] = new float[size];
      System.arraycopy(get, 0, ndata, 0, size);
      get = ndata;
      return get;

   }

   /**
    * Copies size entries from index from to index to in ascending order, so when to is below from,
    * an overlapping block still moves down intact.
    */
   public void shiftLeft(int from, int to, int size) {
      for (int i = 0; i < size; ++i) {
         get[to + i] = get[from + i];
      }
   }

   @Override
   public ArrayFloat clone() {
      ArrayFloat copy = new ArrayFloat();
      if (get != null) {
         copy.get = get.clone();
      }
      copy.size = size;
      return copy;
   }

   @Override
   public long getMemorySize() {
      return Memory.getStructSize(this) + Memory.getSize(get);
   }
}
