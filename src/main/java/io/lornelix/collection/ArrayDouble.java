/*
 * Growable double buffer: get is the backing array, size counts its used prefix, and both are
 * public so callers may access them directly. add grows on demand, clear zeroes the array while
 * keeping its capacity, and compact trims it to size.
 */
package io.lornelix.collection;

import io.lornelix.memory.Memory;
import io.lornelix.memory.Sizable;

import java.util.Arrays;

public class ArrayDouble implements Sizable {

   public double[] get;
   public int size;

   public ArrayDouble init(int bufsize) {
      if (bufsize > 0) {
         get = new double[bufsize];
      }
      return this;
   }

   public void clear() {
      if(get!=null) Arrays.fill(get, 0);
      size=0;
   }
   
   public static void clear(ArrayDouble[] array){
      for (ArrayDouble item : array) {
         if(item!=null) item.clear();
      }
   }

   public void setSize(int size) {
      this.size = size;
   }

   public void set(int position, double val) {
      get[position] = val;
   }

   public void add(double val) {
      // A null or empty buffer gets one slot first, so the growth step below starts from a nonzero
      // length.
      if (get == null || get.length == 0) {
         get = new double[1];
      }
      // When full, the new length comes from ArrayByte.getCapacity for the current size and 8-byte
      // elements, and only get.length old entries are copied.
      if (size >= get.length) {
         int newSize = ArrayByte.getCapacity(size, Double.BYTES);
         double[] ndata = new double[newSize];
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



   public double[] compact() {
      if (get == null) {
         return new double[0];
      }
      // Returns the same array when it is already exactly size long; otherwise, for example size 3
      // in a buffer of 8, a new 3-slot array replaces get.
      if (size == get.length) {
         return get;
      }
      double ndata[] = new double[size];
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
   public ArrayDouble clone() {
      ArrayDouble copy = new ArrayDouble();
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
