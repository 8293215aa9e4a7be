/*
 * Growable short buffer with public get and size; growth lives in alloc, which reserves room for
 * several entries at once and which add uses for a single one.
 */
package io.lornelix.collection;

import io.lornelix.memory.Memory;
import io.lornelix.memory.Sizable;

import java.util.Arrays;

public class ArrayShort implements Sizable {

   public short[] get;
   public int size;

   public ArrayShort init(int bufsize) {
      if (bufsize > 0) {
         get = new short[bufsize];
      }
      return this;
   }

   public void clear() {
      // The fill value is cast to short because Arrays.fill has no overload taking an int for a
      // short array.
      if(get!=null) Arrays.fill(get, (short) 0);
      size=0;
   }
   
   public static void clear(ArrayShort[] array){
      for (ArrayShort item : array) {
         if(item!=null) item.clear();
      }
   }

   public void setSize(int size) {
      this.size = size;
   }

   public void set(int position, short val) {
      get[position] = val;
   }

   public void add(short val) {
      alloc(1);
      get[size++] = val;
   }

   /**
    * Reserves room for length more entries but does not change size, so whoever calls it must
    * write the entries and advance size.
    */
   public void alloc(int length) {
      // An unallocated or empty buffer starts at exactly length slots before the capacity check
      // below.
      if (get == null || get.length == 0) {
         get = new short[length];
      }
      // Example: size 5, length 10 and a buffer of 8 give nsize 15, so the new length is
      // ArrayByte.getCapacity(15, 2) and the 8 old entries are copied.
      final int nsize = size + length;
      if (nsize > get.length) {
         // Sizes for the total needed, not just one more.
         int newSize = ArrayByte.getCapacity(nsize, Short.BYTES);
         short[] ndata = new short[newSize];
         System.arraycopy(get, 0, ndata, 0, get.length);
         get = ndata;
      }
   }

   public boolean resizeAndCompact(int newSize) {
      if (newSize > size) {
         return false;
      }
      size = newSize;
      compact();
      return true;
   }



   public short[] compact() {
      if (get == null) {
         return new short[0];
      }
      if (size == get.length) {
         return get;
      }
      short ndata[] = new short[size];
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
   public ArrayShort clone() {
      ArrayShort copy = new ArrayShort();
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
