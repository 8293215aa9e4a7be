/*
 * Lean result that keeps only a long accumulator, with string, double, bitmap and distinct hooks
 * that do nothing or return null, false or 0. The save form is TYPE_ID plus the long, and the
 * externalized form is the base fields plus the long. Subclasses reuse addResults and this layout,
 * changing only the reported type, the saved id or adding an operator.
 */
package io.lornelix.tree;

import io.lornelix.collection.Str;
import io.lornelix.memory.Memory;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.roaringbitmap.RoaringBitmap;

public class ResultLong extends Result {
   public final static int TYPE_ID = 2;
   /**
    * Measured once on an empty instance; getEstimatedSize returns it unchanged.
    */
   public static final long ESTIMATED_MEM_SIZE = Memory.getStructSize (new ResultLong ());

   /**
    * Protected so subclass copy methods can reset it.
    */
   protected long longValues;

   @Override
   protected Result copy () {
      final ResultLong result = new ResultLong ();
      super.copy (result);
      result.longValues = LONG_INIT_VALUES[algos];
      return result;
   }

   @Override
   public long getLongValues () {
      return longValues;
   }

   @Override
   public synchronized boolean addResults (long val, long count, boolean isPre) {
      if (count != 1 && algos == SUM && val != Long.MIN_VALUE) val *= count;
      // getType returns null in this class, so only typed subclasses such as ResultLongWithType
      // take the COUNT branch; here every call goes through addValue.
      if (getType () != null && algos == COUNT) {
         if (val != Long.MIN_VALUE) {
            longValues += isPre ? count : (count * val);
         }
      } else {
         longValues = addValue (algos, longValues, val);
      }
      return false;
   }

   @Override
   public boolean addNullResults (long count) {
      // A null is passed as Long.MIN_VALUE with isPre true. SUM does not scale it, the typed COUNT
      // branch adds nothing, and otherwise addValue decides.
      return addResults (Long.MIN_VALUE, count, true);
   }

   @Override
   public void addResults (Result res) {
      // Merges only the long value, with count 1 so SUM is not rescaled.
      addResults (res.getLongValues (), 1, false);
   }

   @Override
   double getValue (SQL.Type type) {
      return longValues;
   }

   @Override
   public ArrayList<short[]> getVbits () {
      return null;
   }

   @Override
   public Str getStr () {
      return null;
   }

   @Override
   public void setStr (Str str) {

   }

   @Override
   public double getDoubleValues () {
      return 0;
   }

   @Override
   public void setHasStr (boolean value) {

   }

   @Override
   public void setHasHashBits (boolean value) {

   }

   @Override
   public void setResultDistinct (ResultDistinct value) {

   }

   @Override
   public void setBits (RoaringBitmap value) {
   }

   @Override
   public void setHasCountDistinct (boolean value) {

   }

   @Override
   public boolean addResults (double val, long count, boolean isPre) {
      return false;
   }


   @Override
   public void addResults (short[] val) {

   }

   @Override
   public boolean addResults (Str val, long count, ResultState resultsState) {
      return false;
   }

   @Override
   public boolean isStr () {
      return false;
   }

   @Override
   public void save (DataOutput out) throws IOException {
      // Subclasses with their own layout override this to write a different id byte.
      out.write (ResultLong.TYPE_ID);
      out.writeLong (longValues);
   }

   @Override
   public Result load (DataInputStream in) throws IOException {
      longValues = in.readLong ();
      return this;
   }

   @Override
   public int countDistinct () {
      return 0;
   }

   @Override
   public RoaringBitmap getHashBits () {
      return null;
   }

   @Override
   public Map<Str, Integer> getDico () {
      return null;
   }

   @Override
   public List<Str> getDicoStr () {
      return null;
   }

   @Override
   protected boolean hasCountDistinct () {
      return false;
   }

   @Override
   protected boolean hasHashBits () {
      return false;
   }

   @Override
   protected boolean hasStr () {
      return false;
   }

   @Override
   public long getEstimatedSize () {
      return ESTIMATED_MEM_SIZE;
   }

   @Override
   public RoaringBitmap getBits () {
      return null;
   }

   @Override
   public SQL.Type getType () {
      return null;
   }

   @Override
   public void setType (SQL.Type value) {

   }

   @Override
   public void writeExternal (ObjectOutput out) throws IOException {
      super.writeExternal(out);
      out.writeLong(longValues);
   }

   @Override
   public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException {
      super.readExternal(in);
      longValues= in.readLong();
   }
}
