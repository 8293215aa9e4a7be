/*
 * Growable array of PooledByteArray references with public get and size. Its memory estimate adds
 * the reference slots to each held element's own getMemorySize for a given gen; getMemorySize()
 * passes 0, and resetMemorySize passes -1.
 */
package io.lornelix.collection;

import io.lornelix.memory.Memory;
import io.lornelix.memory.Sizable;

public class ArrayPooledByteArray implements Sizable {

   public static final long ARRAY_POOLED_BYTE_ARRAY_SIZE = Memory.getStructSize(new ArrayPooledByteArray());

   public PooledByteArray[] get;
   public int size;

   public ArrayPooledByteArray init(int bufsize) {
      if (bufsize > 0) {
         get = new PooledByteArray[bufsize];
      }
      return this;
   }

   /**
    * Only the used prefix is nulled, releasing those references; slots beyond size are left as
    * they are.
    */
   public void clear() {
      if (get != null) {
         for (int i = 0; i < size; ++i) {
            get[i] = null;
         }

      }
      size = 0;
   }

   public static void clear(ArrayPooledByteArray[] array) {
      for (ArrayPooledByteArray item : array) {
         if (item != null) {
            item.clear();
         }
      }
   }

   public void setSize(int size) {
      this.size = size;
   }

   public void set(int position, PooledByteArray val) {
      get[position] = val;
   }

   public void add(PooledByteArray val) {
      if (get == null || get.length == 0) {
         get = new PooledByteArray[1];
      }
      if (size >= get.length) {
         // Capacity is picked by passing an 8-byte element width to ArrayByte.getCapacity.
         int newSize = ArrayByte.getCapacity(size, Long.BYTES);
         PooledByteArray[] ndata = new PooledByteArray[newSize];
         System.arraycopy(get, 0, ndata, 0, get.length);
         get = ndata;
      }
      get[size++] = val;
   }

   public boolean resizeAndCompact(int newSize) {
      if (newSize > size) {
         return false;
      }
      size = newSize;
      compact();
      return true;
   }

   public PooledByteArray[] compact() {
      if (get == null) {
         return new PooledByteArray[0];
      }
      if (size == get.length) {
         return get;
      }
      PooledByteArray ndata[] = new PooledByteArray[size];
      System.arraycopy(get, 0, ndata, 0, size);
      get = ndata;
      return get;

   }

   public void shiftLeft(int from, int to, int size) {
      for (int i = 0; i < size; ++i) {
         get[to + i] = get[from + i];
      }
   }

   @Override
   public ArrayPooledByteArray clone() {
      ArrayPooledByteArray copy = new ArrayPooledByteArray();
      if (get != null) {
         // Clones only the reference array, so both copies point to the same PooledByteArray
         // objects.
         copy.get = get.clone();
      }
      copy.size = size;
      return copy;
   }

   @Override
   public long getMemorySize() {
      return getMemorySize((byte) 0);
   }

   /**
    * The total is thrown away, so only what the elements do when given gen -1 matters here.
    */
   public void resetMemorySize() {
      getMemorySize((byte) -1);
   }

   public long getMemorySize(byte gen) {
      // Counts 4 bytes per slot of the whole buffer, used or not, plus each non-null element
      // within size: a buffer of 8 with 2 non-null entries among 3 used adds 32 plus those two
      // element sizes.
      long result = ARRAY_POOLED_BYTE_ARRAY_SIZE;
      if (get != null) {
         result += get.length * 4;
         for (int i = 0; i < size; ++i) {
            if (get[i] != null) {
               result += get[i].getMemorySize(gen);
            }
         }
      }
      return result;
   }
}
