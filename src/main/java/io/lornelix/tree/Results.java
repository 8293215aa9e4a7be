/*
 * Base for a group of aggregate results, either one Result or an array of them, chosen by the
 * static build methods. Subclasses own storage, copying, merging and the save/load format. This
 * class adds an insert/update state, which its writeExternal writes before any subclass data.
 */
package io.lornelix.tree;

import io.lornelix.memory.Sizable;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

public abstract class Results implements Externalizable, Sizable {
   /**
    * Cached so readExternal can map the stored ordinal byte back to a state.
    */
   private  static final ResultState[] RESULT_STATES = ResultState.values ();

   private ResultState state = ResultState.INSERT;

   public Results () {
   }

   public abstract List<Result> getResults ();

   public Results (Result r) {
   }

   public Results (List<Result> r) {
   }

   public abstract Result getResult (int idx);

   public abstract Results copy ();

   public abstract void addResults (Results res);

   public abstract void save (DataOutput out) throws IOException;

   public abstract Results load (DataInputStream in) throws IOException;

   public abstract int size ();

   public abstract long getEstimatedSizeInMemory ();

   @Override
   public long getMemorySize () {
      return getEstimatedSizeInMemory ();
   }

   public boolean isMultiple () {
      return false;
   }

   /**
    * Exactly one element gives ResultsSingle; any other size, including zero, gives
    * ResultsMultiple.
    */
   public static Results build (List<Result> listResults) {
      if (listResults.size () == 1) {
         return new ResultsSingle (listResults.get (0));
      } else {
         return new ResultsMultiple (listResults);
      }
   }

   public static Results build (Result result) {
      return new ResultsSingle (result);
   }

   /**
    * Emptiness is judged by the first result alone, and a group with no results counts as not
    * empty.
    */
   public boolean isEmpty () {
      if (size () > 0) {
         return getResult (0).isEmpty ();
      } else {
         return false;
      }
   }

   public void setIsUpdate () {
      state = ResultState.UPDATE;
   }

   public boolean isUpdate () {
      return state== ResultState.UPDATE;
   }

   public ResultState getState () {
      return state;
   }

   @Override
   public void writeExternal (ObjectOutput out) throws IOException {
      // The ordinal fits a byte; readExternal reverses it through RESULT_STATES.
      out.writeByte (state.ordinal ());
   }

   @Override
   public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException {
      state= RESULT_STATES[in.readByte ()];
   }
}
