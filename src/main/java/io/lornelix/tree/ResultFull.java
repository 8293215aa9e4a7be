/*
 * Holds one aggregate in any of its forms: a long and a double accumulator, a string, a
 * count-distinct bitmap fed by pending short arrays, and a dictionary-backed distinct set kept in
 * a ResultDistinct. The flags byte selects which form is live. copy, addResults(Result), doSave
 * and load all branch on those same flags, so the flags must be set before data is merged or read.
 * Values enter through the typed addResults overloads and are merged from another result through
 * addResults(Result). They leave through save or writeExternal, which both write the body produced
 * by doSave.
 */
package io.lornelix.tree;

import io.lornelix.collection.Bits;
import io.lornelix.collection.Str;
import io.lornelix.file.IO;
import io.lornelix.memory.Memory;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.roaringbitmap.RoaringBitmap;

/**
 * The save form writes TYPE_ID and the externalized form writes the flags byte, each followed by
 * the same doSave body. load branches on flags that the save form never writes, so a result read
 * from a saved record needs its flags set beforehand.
 */
public class ResultFull extends Result implements Externalizable {
   public final static int TYPE_ID = 1;
   /**
    * Measured once on an empty instance, so getEstimatedSize reports the same figure however large
    * the bitmaps or string become.
    */
   public static final long ESTIMATED_MEM_SIZE = Memory.getStructSize (new ResultFull ());

   public SQL.Type type;
   public long longValues;
   public double doubleValues;
   public Str str;
   public RoaringBitmap bits;
   /**
    * Pending count-distinct arrays appended by addResults(short[]); calcOrBits ORs them into bits
    * and then drops the list.
    */
   ArrayList<short [] > vbits;
   /**
    * Holds the hash bits and the dictionaries; while it is null, getHashBits, getDico and
    * getDicoStr all return null.
    */
   private ResultDistinct resultDistinct;
   /**
    * Bit set over MASK_HAS_COUNT_DISTINCT, MASK_HAS_HASH_BITS and MASK_HAS_STR; each setHas method
    * below sets or clears only its own bit.
    */
   private byte flags;

   @Override
   public double getDoubleValues () {
      return doubleValues;
   }

   @Override
   public long getLongValues () {
      return longValues;
   }

   @Override
   public Str getStr () {
      return str;
   }

   @Override
   public void setStr (Str str ) {
      this.str = str;
   }

   @Override
   public void setBits (RoaringBitmap value) {
      this.bits = value;
   }

   @Override
   public RoaringBitmap getBits () {
      return bits;
   }

   /**
    * Builds an empty accumulator of the same shape rather than a value copy. Count distinct gets a
    * fresh bitmap, and hash bits get a fresh ResultDistinct built on this result's dictionaries.
    * Any other mode starts from the starting values for algos. str is assigned by reference.
    */
   @Override
   public Result copy () {
      ResultFull r = new ResultFull ();
      r.type = type;
      r.id = id;
      r.algos = algos;
      if (hasCountDistinct ()) {
         r.bits= new RoaringBitmap ();
      } else if (hasHashBits ()) {
         r.resultDistinct = new ResultDistinct (new RoaringBitmap (), getDico (), getDicoStr ());
      } else {
         r.longValues = LONG_INIT_VALUES[algos];
         r.doubleValues = DOUBLE_INIT_VALUES[algos];
      }
      r.type = type;
      r.str = str;
      r.flags = flags;
      return r;
   }

   @Override
   public ArrayList<short[]> getVbits () {
      return vbits;
   }

   @Override
   public SQL.Type getType () {
      return type;
   }

   @Override
   public void setType (SQL.Type value) {
      type = value;
   }

   @Override
   public void setHasCountDistinct (boolean hasCountDistinct) {
      if (hasCountDistinct) {
         flags |= MASK_HAS_COUNT_DISTINCT;
      } else {
         flags &= ~MASK_HAS_COUNT_DISTINCT;
      }
   }


   @Override
   public void setHasHashBits (boolean hasHashBits) {
      if (hasHashBits) {
         flags |= MASK_HAS_HASH_BITS;
      } else {
         flags &= ~MASK_HAS_HASH_BITS;
      }
   }

   @Override
   public void setHasStr (boolean hasStr) {
      if (hasStr) {
         flags |= MASK_HAS_STR;
      } else {
         flags &= ~MASK_HAS_STR;
      }
   }

   @Override
   public void setResultDistinct (ResultDistinct resultDistinct) {
      this.resultDistinct = resultDistinct;
   }


   @Override
   public synchronized boolean addResults (double val, long count, boolean isPre) {
      // For SUM, a value seen count times is scaled first: val 2.5 with count 4 adds 10.0. A NaN
      // value is left unscaled.
      if (count != 1 && algos == SUM && !Double.isNaN (val)) val *= count;
      // With a type set, COUNT counts rather than adds: a pre-counted call adds count, otherwise
      // count*val is added, and NaN adds nothing.
      if (type!= null && algos == COUNT) {
         if (!Double.isNaN (val)) {
            longValues += isPre ? count : (count * val);
         }
      } else {
         // In hash-bits mode the number is turned into its decimal string and recorded through
         // addDico, and addDico's return value is passed back to the caller.
         if (hasHashBits () && !Double.isNaN (val)) return addDico (new Str (String.valueOf (val)));
         doubleValues = addValue (algos, doubleValues, val);
      }
      return false;
   }

   @Override
   public synchronized void addResults (short [] val) {
      if (vbits == null ) vbits = new ArrayList<short []> ();
      vbits.add (val);
   }

   @Override
   public synchronized boolean addResults (Str val, long count, ResultState resultsState) {
      // NULL strings are dropped before any mode is consulted. MIN, MAX and FIX compare against
      // str, so str must be non-null for them.
      if (val.equals (ValStr.NULL)) return false;
      if (hasHashBits ()) return addDico (val);
      switch (algos) {
         case MIN :
            boolean isNull = str.equals (ValStr.NULL);
            // MIN replaces str when it is NULL or when val sorts lower. MAX below does the same
            // for a higher val, and FIX keeps the first non-NULL value. Any other algos leaves the
            // result unchanged.
            if (isNull || val.compareTo (str) < 0) str = val.clone ();
            break;
         case MAX :
            isNull = str.equals (ValStr.NULL);
            if (isNull || val.compareTo (str) > 0) str = val.clone ();
            break;
         case COUNT :
            longValues += count;
            break;
         case FIX :
            if (str.equals (ValStr.NULL)) str = val.clone ();
            break;
      }
      return false;
   }

   @Override
   public synchronized boolean addResults (long val, long count, boolean isPre) {
      // Long counterpart of the double overload, with Long.MIN_VALUE in NaN's place: with SUM, val
      // 3 and count 5 add 15.
      if (count != 1 && algos == SUM && val != Long.MIN_VALUE) val *= count;
      if (type!= null && algos == COUNT) {
         if (val != Long.MIN_VALUE) {
            longValues += isPre ? count : (count * val);
         }
      } else {
         if (hasHashBits () && val != Long.MIN_VALUE) return addDico (new Str (String.valueOf (val)));
         longValues = addValue (algos, longValues, val);
      }
      return false;
   }

   @Override
   public boolean addNullResults (long count) {
      // Nulls are ignored here, and the call always reports false.
      return false;
   }

   /**
    * Mode precedence is count distinct, then hash bits, then string; only when none is set are
    * both numeric accumulators merged, each with count 1 so SUM is not rescaled.
    */
   @Override
   public synchronized void addResults (Result res) {
      if (hasCountDistinct ()) {
         // The other result's pending arrays and its bitmap, converted by Bits.create, are queued
         // in vbits until calcOrBits folds them into bits.
         if (res.getVbits () != null) for (short [] tbits : res.getVbits ()) addResults (tbits);
         addResults (Bits.create (res.getBits (), false));
      } else if (hasHashBits ()) {
         mergeResultDistinctData (res);
      } else if (hasStr ()) {
         addResults (res.getStr (), 1, ResultState.NONE);
      } else {
         addResults (res.getLongValues (), 1, false);
         addResults (res.getDoubleValues (), 1, false);
      }

   }

   @Override
   public boolean isStr () {
      // Tests the field, not the MASK_HAS_STR flag.
      return str != null;
   }

   @Override
   double getValue (SQL.Type type) {
      return (type== SQL.Type.LONG) ? longValues : doubleValues;
   }

   /**
    * Pending vbits are folded first so the cardinality includes them.
    */
   @Override
   public synchronized int countDistinct () {
      if (hasCountDistinct ()) {
         calcOrBits ();
         return bits.getCardinality ();
      } else {
         return getHashBits ().getCardinality ();
      }

   }

   @Override
   public RoaringBitmap getHashBits () {
      return resultDistinct == null ? null : resultDistinct.getHashBits ();
   }

   @Override
   public Map<Str, Integer> getDico () {
      return resultDistinct == null ? null : resultDistinct.getDico ();
   }

   @Override
   public List<Str> getDicoStr () {
      return resultDistinct == null ? null : resultDistinct.getDicoStr ();
   }

   /**
    * Clearing vbits after the OR stops a later call from adding the same arrays again.
    */
   synchronized void calcOrBits() {
      if (vbits!= null) Bits.or(vbits, bits);
      vbits= null;
   }

   @Override
   protected boolean hasCountDistinct () {
      return (flags & MASK_HAS_COUNT_DISTINCT) != 0;
   }

   @Override
   protected boolean hasHashBits () {
      return (flags & MASK_HAS_HASH_BITS) != 0;
   }

   @Override
   protected boolean hasStr () {
      return (flags & MASK_HAS_STR) != 0;
   }

   @Override
   public long getEstimatedSize () {
      return ESTIMATED_MEM_SIZE;
   }

   @Override
   public void save (DataOutput out) throws IOException {
      // The leading TYPE_ID byte is what ResultsMultiple.load switches on to pick the class.
      out.write (TYPE_ID);
      doSave (out);
   }

   @Override
   public Result load (DataInputStream in) throws IOException {
      return load ((DataInput) in);
   }

   @Override
   public void writeExternal (ObjectOutput out) throws IOException {
      super.writeExternal(out);
      // write(int) emits only the low eight bits, which is the whole byte.
      out.write (flags);
      doSave (out);
   }

   @Override
   public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException {
      super.readExternal(in);
      flags = in.readByte ();
      // Gives load's hash-bit entries a dictionary to be added into when none exists yet.
      if (hasHashBits () && resultDistinct== null) resultDistinct = new ResultDistinct ();
      load((DataInput) in);
   }


   /**
    * Field order is long, double, type marker with optional ordinal, then one section per set flag
    * in a fixed order; load must read back in exactly this order.
    */
   private synchronized void doSave (DataOutput out) throws IOException {
      out.writeLong (longValues);
      out.writeDouble (doubleValues);
      out.writeBoolean (type != null);
      if (type != null) {
         out.writeInt (type.ordinal ());
      }
      if (hasCountDistinct ()) {
         // Pending arrays are folded first so the serialized bitmap includes them.
         calcOrBits ();
         bits.serialize (out);
      }
      if (hasHashBits ()) {
         // Ids are local to this dictionary, so the count is followed by each id's string. The
         // reader then assigns its own ids.
         out.writeInt (getHashBits ().getCardinality ());
         for (final int id : getHashBits ()) IO.save (out, getDicoStr ().get (id));
      }
      if (hasStr ()) {
         IO.save (out, str);
      }
   }

   private Result load (DataInput in) throws IOException {
      longValues = in.readLong ();
      doubleValues = in.readDouble ();
      boolean hasType = in.readBoolean ();
      if (hasType) {
         // Stored as an ordinal, so the enum order must be the same on both sides.
         type = SQL.Type.values ()[in.readInt ()];
      }
      if (hasCountDistinct ()) {
         bits = new RoaringBitmap ();
         bits.deserialize (in);
      }
      if (hasHashBits ()) {
         final int nb = in.readInt ();
         for (int n = 0; n < nb; n++) {
            final Str str = new Str (IO.loadStr (in));
            // Each string goes back through addResults, which in hash-bits mode reaches addDico
            // and rebuilds a local id.
            addResults (str, 1, ResultState.NONE);
         }
      }
      if (hasStr ()) {
         str = new Str (IO.loadStr (in));
         // A string section overrides any type read earlier.
         type = SQL.Type.STRING;
      }

      return this;
   }

   /**
    * Matching dictionary lists mean ids already align, so one OR merges the bitmaps. Otherwise
    * each of the other result's ids is translated via its string. For example, if other id 3 is
    * "x" and the local dictionary maps "x" to 7, bit 7 is set. Unknown strings go through addDico.
    */
   private void mergeResultDistinctData (Result result) {
      final Map<Str, Integer> currentDico = getDico ();
      final List<Str> otherDicoStr = result.getDicoStr ();
      final RoaringBitmap currentHashBit = getHashBits ();
      if (otherDicoStr == getDicoStr ()) {
         getHashBits ().or (result.getHashBits ());
         return;
      }
      for (final int otherId : result.getHashBits ()) {
         final Str otherKey = otherDicoStr.get (otherId);
         final Integer currentValue = currentDico.get (otherKey);
         if (currentValue == null) {
            addDico (otherKey);
         } else {
            currentHashBit.add (currentValue);
         }
      }
   }

}
