/*
 * ResultLong that always reports SQL.Type.LONG. With that type set, COUNT in addResults counts
 * occurrences instead of going through addValue. It saves under its own TYPE_ID.
 */
package io.lornelix.tree;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class ResultLongWithType extends ResultLong {
   public final static int TYPE_ID = 3;

   @Override
   public SQL.Type getType () {
      return SQL.Type.LONG;
   }

   @Override
   protected Result copy () {
      final ResultLong result = new ResultLongWithType ();
      super.copy (result);
      result.longValues = LONG_INIT_VALUES[algos];
      return result;
   }

   @Override
   public void save (DataOutput out) throws IOException {
      // Same layout as ResultLong; only the leading id byte differs, which is how
      // ResultsMultiple.load tells them apart.
      out.write (TYPE_ID);
      out.writeLong (longValues);
   }

   @Override
   public Result load (DataInputStream in) throws IOException {
      longValues = in.readLong ();
      return this;
   }
}
