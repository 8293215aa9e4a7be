/*
 * Holds a fixed array of Result objects and applies each operation slot by slot. Merging pairs
 * slot n with the other group's slot n, so both sides need matching shapes. The save form is a
 * count followed by each result's own typed record. load reads those records into the existing
 * slots and builds new objects only for empty markers or extra entries. Externalization writes
 * each Result as an object instead.
 */
package io.lornelix.tree;

import io.lornelix.memory.Memory;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResultsMultiple extends Results {
   public static final long ESTIMATED_MEM_SIZE = Memory.getStructSize(new ResultsMultiple ());
   private static final Logger LOGGER = LogManager.getLogger (ResultsMultiple.class);
   private Result[] list;

   public static ResultsMultiple createEmpty (final int size) {
      final ResultsMultiple multiple = new ResultsMultiple ();
      multiple.list = new Result[size];
      // Every slot is filled, so the array never holds null after this.
      for (int i = 0; i < size; i++) multiple.list[i] = new ResultEmpty ();
      return multiple;
   }
   public ResultsMultiple () {
      list = new Result[0];
   }


   public ResultsMultiple (List<Result> r) {
      // The list is copied into a new array.
      list = r.toArray (new Result[0]);
   }

   /**
    * Takes the array as given; copy fills it after construction.
    */
   private ResultsMultiple (Result []list) {
      this.list = list;
   }

   @Override
   public boolean isMultiple () {
      return true;
   }

   @Override
   public List<Result> getResults () {
      // The list is backed by the array, so set on it replaces slots here.
      return Arrays.asList (list);
   }

   @Override
   public Result getResult (int idx) {
      return list[idx];
   }

   @Override
   public Results copy () {
      final Result[] tmp = new Result[list.length];
      final ResultsMultiple clone = new ResultsMultiple (tmp);
      // Each slot's own copy is used, so ResultFull and ResultLong slots come back as empty
      // accumulators of the same shape.
      for (int n = 0; n < list.length; n++) clone.list[n] = list[n].copy ();
      return clone;
   }

   @Override
   public synchronized void addResults (Results res) {
      // Indexes res by this group's length, so res must supply at least that many results.
      for (int n = 0; n < list.length; n++) list[n].addResults (res.getResult (n));
   }

   @Override
   public void save (final DataOutput out) throws IOException {
      out.writeInt (list.length);
      for (final Result res : list) res.save (out);
   }

   @Override
   public Results load (final DataInputStream in) throws IOException {
      final int size = in.readInt ();
      // A size mismatch is only logged; reading continues with the stream's count.
      if (size != list.length) LOGGER.warn ("Size mismatch during results load expected=" + list.length + ", got=" + size);
      for (int i = 0; i < size; i++) {
         final byte type = in.readByte ();
         Result res = null;
         // Existing slots are loaded in place, and the type byte is checked only for an empty result. Extra
         // entries are built from their type id and read so the stream stays positioned, but they
         // are not stored.
         if (i < list.length) {
            if (type == ResultEmpty.TYPE_ID) list[i] = new ResultEmpty ();
            res = list[i];
         } else {
            switch (type) {
               case ResultFull.TYPE_ID:
                  res = new ResultFull ();
                  break;
               case ResultLong.TYPE_ID:
                  res = new ResultLong ();
                  break;
               case ResultLongWithType.TYPE_ID:
                  res = new ResultLongWithType ();
                  break;
               case ResultDouble.TYPE_ID:
                  res = new ResultDouble ();
                  break;
               case ResultDoubleWithType.TYPE_ID:
                  res = new ResultDoubleWithType ();
                  break;
               case ResultEmpty.TYPE_ID:
                  res = Result.EMPTY;
                  break;
            }
         }
         // An empty marker has no body, so only other types read further bytes.
         if (type != ResultEmpty.TYPE_ID) res.load (in);
      }
      return this;
   }

   @Override
   public int size () {
      return list==null ? 0 : list.length;
   }

   @Override
   public long getEstimatedSizeInMemory () {
      final int size = size ();
      if (size == 0) return 0;
      long total = 0;
      // A null slot is charged a reference's 8 bytes.
      for (int i = 0; i < list.length; i++) total += (list[i] != null) ? list[i].getEstimatedSize () : 8;
      return total;
   }

   @Override
   public void writeExternal (ObjectOutput out) throws IOException {
      super.writeExternal(out);
      out.writeInt (list.length);
      for (int i = 0; i < list.length; i++) out.writeObject (list[i]);
   }

   @Override
   public void readExternal (final ObjectInput in) throws IOException, ClassNotFoundException {
      super.readExternal(in);
      final int size = in.readInt ();
      list = new Result[size];
      for (int i = 0; i < size; i++) list[i] = (Result) in.readObject ();
   }
}
