/*
 * Defines the base of per-group aggregate results: each instance holds an algorithm code in algos,
 * and subclasses keep one accumulated value that their addResults methods fold new input into. The
 * static addValue overloads hold the folding rules for long, double and Str values, treating
 * Long.MIN_VALUE, NaN or ValStr.NULL as a null input. The init-value tables give each algorithm
 * its starting value. build picks the concrete subclass from the column type, a type flag and an
 * optional conditional aggregate. Distinct strings are interned through getDico, getDicoStr and
 * getHashBits, and subclasses extend the id/algos serialization by calling super first.
 */
package io.lornelix.tree;

import io.lornelix.collection.Str;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.roaringbitmap.RoaringBitmap;

public abstract class Result implements Externalizable  {
	public static final byte COUNT = 0;
	public static final byte SUM = 1;
	public static final byte MIN = 2;
	public static final byte MAX = 3;
	public static final byte FIX = 4;
	public static final byte DISTINCT = 5;

	/**
	 * Indexed by algo: COUNT starts at 0, and every other slot starts at the sentinel that
	 * addValue treats as "no value yet", so the first real value replaces it.
	 */
	public static final byte[] BYTE_INIT_VALUES = { 0, Byte.MIN_VALUE, Byte.MIN_VALUE, Byte.MIN_VALUE, Byte.MIN_VALUE };
	public static final short[] SHORT_INIT_VALUES = { 0, Short.MIN_VALUE, Short.MIN_VALUE, Short.MIN_VALUE, Short.MIN_VALUE };
	public static final int[] INT_INIT_VALUES = { 0, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
	public static final float[] FLOAT_INIT_VALUES = { 0, Float.NaN, Float.NaN, Float.NaN, Float.NaN };
	public static final long[] LONG_INIT_VALUES = { 0, Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE };
	public static final double[] DOUBLE_INIT_VALUES = { 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN };
	
	/**
	 * Distinct powers of two, so these flags can be combined in one byte.
	 */
	protected static final byte MASK_HAS_COUNT_DISTINCT = 1;
	protected static final byte MASK_HAS_HASH_BITS = 2;
	protected static final byte MASK_HAS_STR = 4;

	/**
	 * Shared null-object instance; its copy returns itself.
	 */
	public static final Result EMPTY = new ResultEmpty();
	
	public short id;
	
	/**
	 * Algorithm code, one of COUNT..FIX for the init tables, used both to index those tables and
	 * to pick the branch in addValue.
	 */
	public byte algos;
	
	public boolean isEmpty() {
		return false;
	}
	
	protected abstract Result copy();
	
	/**
	 * Copies only id and algos; each subclass copy() then resets the value from the init table, so
	 * a copy is a fresh, empty accumulator with the same settings rather than a duplicate of the
	 * value.
	 */
	protected Result copy(Result clone) {
		clone.id = this.id;
		clone.algos = this.algos;
		
		return clone;
	}
	
	public abstract ArrayList<short[]> getVbits();
	
	public abstract Str getStr();
	
	public abstract void setStr(Str str);
	
	public abstract double getDoubleValues();
	
	public abstract long getLongValues();
	
	public abstract void setHasStr(boolean b);

	public abstract void setHasHashBits(boolean b);
	
	public abstract void setResultDistinct(ResultDistinct rd);

	public abstract void setBits(RoaringBitmap bits);
	
	public abstract void setHasCountDistinct(boolean b);
	
	public abstract long getEstimatedSize();
	
	public abstract RoaringBitmap getBits();
	
	public abstract SQL.Type getType();
	
	public abstract void setType(SQL.Type type);

	abstract double getValue(SQL.Type type);
	
	public AggregateOp getConditionalAggregate() {
		return null;
	}
	
	/**
	 * True for exactly the two types that build maps to a light subclass; every other type gets
	 * ResultFull.
	 */
	public static boolean isLightTypeHandled(SQL.Type type) {
		return (type == SQL.Type.LONG) || (type == SQL.Type.DOUBLE);
	}
	
	/**
	 * withType picks the variant whose getType reports the type, and a non-null conditionAggregate
	 * picks the variant that returns it from getConditionalAggregate; e.g. (DOUBLE, true, null)
	 * gives ResultDoubleWithType.
	 */
	public static Result build(SQL.Type type, boolean withType, AggregateOp conditionAggregate) {
		if (withType) {
			switch (type) {
				case LONG:
					return conditionAggregate == null ? new ResultLongWithType() : new ResultLongConditionalWithType(conditionAggregate);
			
				case DOUBLE:
					return conditionAggregate == null ? new ResultDoubleWithType() : new ResultDoubleConditionalWithType(conditionAggregate);
			}
		} else {
			switch (type) {
				case LONG:
					return conditionAggregate == null ? new ResultLong() : new ResultLongConditional(conditionAggregate);
			
				case DOUBLE:
					return conditionAggregate == null ? new ResultDouble() : new ResultDoubleConditional(conditionAggregate);
			}
		}

		return new ResultFull();
	}
	
	public static long addValue(int algo, long res, long val) {
		return addValue(algo, res, val, 1);
	}
	
	/**
	 * nbRows scales COUNT and SUM only, while MIN, MAX and FIX take val once. Example: SUM from
	 * res Long.MIN_VALUE with val 3 and nbRows 4 gives 12, then val 5 with nbRows 1 gives 17. An
	 * unknown algo returns 0.
	 */
	public static long addValue(int algo, long res, long val, long nbRows) {
		// Long.MIN_VALUE marks a null input, which leaves the result unchanged.
		if (val == Long.MIN_VALUE) {
			return res;
		}
		
		switch (algo) {
		case COUNT:
			return res + val * nbRows;

		case SUM:
			// res still holds the sentinel, so the first value starts the sum instead of being
			// added to Long.MIN_VALUE.
			if (res == Long.MIN_VALUE) {
				return val * nbRows;
			} 
			
			return res + (val * nbRows);

		case MIN:
			if (res == Long.MIN_VALUE) {
				return val;
			}
			
			return Math.min(res, val);

		case MAX:
			if (res == Long.MIN_VALUE) {
				return val;
			} 
			
			return Math.max(res, val);

		// FIX keeps the first non-null value and ignores later ones.
		case FIX:
			if (res == Long.MIN_VALUE) {
				return val;
			} 
			
			return res;
		}
		
		return 0;
	}
	
	public static double addValue(int algo, double res, double val) {
		return addValue(algo, res, val, 1);
	}
	
	/**
	 * Same rules as the long overload, with NaN serving as both the null input and the
	 * empty-result sentinel.
	 */
	public static double addValue(int algo, double res, double val, long nbRows) {
		if (Double.isNaN(val)) {
			return res;
		}
		
		switch (algo) {
		case COUNT:
			return res + val * nbRows;

		case SUM:
			if (Double.isNaN(res)) {
				return val * nbRows;
			} 
			
			return res + (val * nbRows);

		case MIN:
			if (Double.isNaN(res)) {
				return val;
			}
			
			return Math.min(res, val);

		case MAX:
			if (Double.isNaN(res)) {
				return val;
			} 
			
			return Math.max(res, val);

		case FIX:
			if (Double.isNaN(res)) {
				return val;
			} 
			
			return res;
		}
		
		return 0;
	}

	public abstract boolean addNullResults(long count);
	
	public abstract boolean addResults(long val, long count, boolean isPre);
	
	public abstract boolean addResults(double val, long count, boolean isPre);
	
	public abstract void addResults(short[] val);

	private void writeObject(ObjectOutputStream out) throws IOException {
		if (getDico() == null) {
			out.defaultWriteObject();
		} else {
			synchronized (getDico()) {
				out.defaultWriteObject();
			}
		}
	}
	
	/**
	 * Interns val: an unseen string gets the next id, dicoStr.size(), so dicoStr.get(id) maps back
	 * to its key. Returns RoaringBitmap.checkedAdd's result, which is true when this id was not
	 * yet in the hash bits. Needs a non-null getDico.
	 */
	boolean addDico(Str val) {
		Map<Str, Integer> dico = getDico();
		List<Str> dicoStr = getDicoStr();
		
		// Locking the map keeps id assignment, both insertions and the bitmap update together for
		// concurrent callers.
		synchronized (dico) {
			Integer id = dico.get(val);

			if (id == null) {
				// The stored key is val.clone(), not the caller's object.
				val = val.clone();
				id = dicoStr.size();
				
				dico.put(val, id);
				dicoStr.add(val);
			}
			
			return getHashBits().checkedAdd(id);
		}
	}
	
	public boolean addResults(Str val, long count) {
		return addResults(val, count, ResultState.NONE);
	}

	public abstract boolean addResults(Str val, long count, ResultState resultsState);
	
	/**
	 * Only MIN, MAX and FIX change a Str result; COUNT, SUM and other codes return res. A
	 * ValStr.NULL input is ignored, and a ValStr.NULL result is replaced by the first non-null
	 * value.
	 */
	public static Str addValue(int algo, Str res, Str val) {
		if (!val.equals(ValStr.NULL)) {
			switch (algo) {
			case MIN:
				if (res.equals(ValStr.NULL) || val.compareTo(res) < 0) {
					return val;
				}

				break;

			case MAX:
				if (res.equals(ValStr.NULL) || val.compareTo(res) > 0) {
					return val;
				} 

				break;

			case FIX:
				if (res.equals(ValStr.NULL)) {
					return val;
				} 
				
				break;
			}
		}
		
		return res;
	}
	
	public abstract void addResults(Result res);
	
	public abstract boolean isStr();
	
	public abstract void save(DataOutput dos) throws IOException;
	
	public abstract Result load(DataInputStream dis) throws IOException;
	
	public abstract int countDistinct();
	
	public abstract RoaringBitmap getHashBits();
	
	public abstract Map<Str, Integer> getDico();
	
	public abstract List<Str> getDicoStr();
	
	protected abstract boolean hasCountDistinct();
	
	protected abstract boolean hasHashBits();
	
	protected abstract boolean hasStr();

	/**
	 * Reads id then algos, the order writeExternal writes them; subclasses read their own fields
	 * after calling super.
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		id = in.readShort();
		algos = in.readByte();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeShort(id);
		out.writeByte(algos);
	}
}
