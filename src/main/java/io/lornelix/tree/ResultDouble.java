/*
 * Accumulates a single double for one aggregate; the string, distinct and bitmap parts of Result
 * are no-ops or return null here. Values arrive through the synchronized addResults overloads,
 * where long input is widened to double. They are folded with Result.addValue or, for a typed
 * COUNT, counted directly. save/load and the Externalizable methods persist only the value after
 * their headers.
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

public class ResultDouble extends Result {
	public static final int TYPE_ID = 4;
	/**
	 * Measured once from a sample instance and reported by getEstimatedSize for this class and its
	 * subclasses.
	 */
	public static final long ESTIMATED_MEM_SIZE = Memory.getStructSize(new ResultDouble());
	
	protected double doubleValues;

	@Override
	protected Result copy() {
		ResultDouble result = new ResultDouble();
		super.copy(result);
		
		result.doubleValues = DOUBLE_INIT_VALUES[algos];
		
		return result;
	}

	@Override
	public ArrayList<short[]> getVbits() {
		return null;
	}

	@Override
	public Str getStr() {
		return null;
	}

	@Override
	public void setStr(Str str) {
		// do nothing
	}

	@Override
	public double getDoubleValues() {
		return doubleValues;
	}

	@Override
	public long getLongValues() {
		// The cast truncates toward zero, e.g. 2.9 becomes 2.
		return (long) doubleValues;
	}

	@Override
	public void setHasStr(boolean b) {
		// do nothing
	}

	@Override
	public void setHasHashBits(boolean b) {
		// do nothing
	}

	@Override
	public void setResultDistinct(ResultDistinct rd) {
		// do nothing
	}

	@Override
	public void setBits(RoaringBitmap bits) {
		// do nothing
	}

	@Override
	public void setHasCountDistinct(boolean b) {
		// do nothing
	}

	@Override
	public void addResults(short[] val) {
		// do nothing
	}

	@Override
	public boolean addResults(Str val, long count, ResultState resultsState) {
		// do nothing
		return false;
	}

	@Override
	public void addResults(Result res) {
		addResults(res.getDoubleValues(), 1, false);
	}

	@Override
	public boolean isStr() {
		return false;
	}

	@Override
	public void save(DataOutput dos) throws IOException {
		// The TYPE_ID byte lets a reader choose the class; load reads only the double, so the tag
		// must already have been consumed.
		dos.write(TYPE_ID);
		dos.writeDouble(doubleValues);
	}

	@Override
	public Result load(DataInputStream dis) throws IOException {
		doubleValues = dis.readDouble();
		
		return this;
	}

	@Override
	public int countDistinct() {
		// do nothing
		return 0;
	}

	@Override
	public RoaringBitmap getHashBits() {
		return null;
	}

	@Override
	public Map<Str, Integer> getDico() {
		return null;
	}

	@Override
	public List<Str> getDicoStr() {
		return null;
	}

	@Override
	protected boolean hasCountDistinct() {
		return false;
	}

	@Override
	protected boolean hasHashBits() {
		return false;
	}

	@Override
	protected boolean hasStr() {
		return false;
	}

	@Override
	public long getEstimatedSize() {
		return ESTIMATED_MEM_SIZE;
	}

	@Override
	public RoaringBitmap getBits() {
		return null;
	}

	@Override
	double getValue(SQL.Type type) {
		return doubleValues;
	}

	@Override
	public SQL.Type getType() {
		return null;
	}

	@Override
	public void setType(SQL.Type type) {
		// do nothing
	}

	@Override
	synchronized public boolean addResults(long val, long count, boolean isPre) {
		return addResults((double) val, count, isPre);
	}
	
	@Override
	synchronized public boolean addResults(double val, long count, boolean isPre) {		
		// For SUM the value is scaled by count here and then folded with nbRows 1; e.g. val 2.5
		// with count 4 adds 10.0. NaN is left as is, so addValue still sees a null.
		if ((count != 1) && (algos == SUM) && !Double.isNaN(val)) {
			val *= count;
		}

		// Only a typed result (getType non-null) counts rows here: isPre adds count itself,
		// otherwise it adds val*count, and NaN adds nothing. An untyped COUNT goes through
		// addValue and adds val once.
		if ((getType() != null) && (algos == COUNT)) {
			if (!Double.isNaN(val)) {
				doubleValues += isPre ? count : (val * count);
			}
		} else {
			doubleValues = addValue(algos, doubleValues, val);
		}
		
		return false;
	}

	@Override
	public boolean addNullResults(long count) {
		// NaN is skipped in every branch, so nulls never change the value.
		return addResults(Double.NaN, count, true);
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		
		out.writeDouble(doubleValues);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		
		doubleValues = in.readDouble();
	}
}
