/*
 * Results holding exactly one Result. getResult ignores the index, so every position reaches the
 * same object. The save form is just that result's typed record. load returns the shared EMPTY
 * when the record is an empty marker.
 */
package io.lornelix.tree;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.List;

public class ResultsSingle extends Results {
   /**
    * Shared instance that load hands back for empty records instead of filling this one.
    */
   public static final ResultsSingle EMPTY = new ResultsSingle (Result.EMPTY);
   private Result result;


   public ResultsSingle () {
   }

   public ResultsSingle (Result r) {
      this.result = r;
   }

   public ResultsSingle (List<Result> r) {
   }

   @Override
   public List<Result> getResults () {
      return Collections.singletonList (result);
   }

   @Override
   public Result getResult (int idx) {
      return result;
   }

   @Override
   public Results copy () {
      // Wraps the result's copy, which for accumulators is an empty one of the same shape.
      return new ResultsSingle (result.copy ());
   }

   @Override
   public synchronized void addResults (Results res) {
      // Merges the other group's first result.
      result.addResults (res.getResult (0));
   }

   @Override
   public void save (DataOutput out) throws IOException {
      result.save(out);
   }

   @Override
   public Results load (DataInputStream in) throws IOException {
      // Consumes the type byte. For any other type, the body is read by the existing result's own
      // load, so its class must match the one that saved it.
      final int type = in.read();
      if (type == ResultEmpty.TYPE_ID) return EMPTY;
      this.result.load(in);
      return this;
   }
   @Override
   public int size () {
      return 1;
   }

   @Override
   public long getEstimatedSizeInMemory () {
      // A missing result is charged a reference's 8 bytes.
      return result != null ? result.getEstimatedSize () : 8;
   }

   @Override
   public void writeExternal (ObjectOutput out) throws IOException {
      super.writeExternal(out);
      out.writeObject(result);
   }

   @Override
   public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException {
      super.readExternal(in);
      result = (Result) in.readObject();
   }
}
