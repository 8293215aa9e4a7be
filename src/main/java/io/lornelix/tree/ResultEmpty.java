/*
 * Null-object Result: it reports isEmpty, holds no value and ignores every update, so one shared
 * placeholder, Result.EMPTY, can stand where a result is expected. Getters return zero, null or
 * empty collections, and getType reports STRING. Serialization writes only the type tag through
 * save and nothing through the Externalizable methods.
 */
package io.lornelix.tree;

import io.lornelix.collection.Str;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.roaringbitmap.RoaringBitmap;

public class ResultEmpty extends Result {
	public static final int TYPE_ID = 6;

	@Override
	public void save(DataOutput dos) throws IOException {
		// Only the tag is written; load reads nothing and returns this.
		dos.write(TYPE_ID);
	}

	@Override
	public Result load(DataInputStream dis) throws IOException {
		return this;
	}
	
	@Override
	public boolean isEmpty() {
		return true;
	}

	/**
	 * Returns the same instance instead of a new one, since there is no state to reset.
	 */
	@Override
	protected Result copy() {
		return this;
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
		return 0;
	}

	@Override
	public long getLongValues() {
		return 0;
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
	public void setBits(RoaringBitmap bits) {
		// do nothing
	}

	@Override
	public void setHasCountDistinct(boolean b) {
		// do nothing
	}

	@Override
	public long getEstimatedSize() {
		return 0;
	}

	@Override
	public RoaringBitmap getBits() {
		return null;
	}

	@Override
	public SQL.Type getType() {
		return SQL.Type.STRING;
	}

	@Override
	public void setType(SQL.Type type) {
		// do nothing
	}

	@Override
	double getValue(SQL.Type type) {
		return 0;
	}

	/**
	 * The add methods return false and leave the object unchanged.
	 */
	@Override
	public boolean addResults(long val, long count, boolean isPre) {
		return false;
	}

	@Override
	public boolean addResults(double val, long count, boolean isPre) {
		return false;
	}

	@Override
	public boolean addNullResults(long count) {
		return false;
	}

	@Override
	public void addResults(short[] val) {
		// do nothing
	}

	@Override
	public boolean addResults(Str val, long count, ResultState resultsState) {
		return false;
	}

	@Override
	public void addResults(Result res) {
		// do nothing
	}

	@Override
	public boolean isStr() {
		return false;
	}

	@Override
	public int countDistinct() {
		return 0;
	}

	@Override
	public RoaringBitmap getHashBits() {
		return null;
	}

	/**
	 * Collections.emptyMap and emptyList are immutable, so any put or add on them throws
	 * UnsupportedOperationException.
	 */
	@Override
	public Map<Str, Integer> getDico() {
		return Collections.emptyMap();
	}

	@Override
	public List<Str> getDicoStr() {
		return Collections.emptyList();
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
	public void setResultDistinct(ResultDistinct rd) {
		// do nothing
	}

	/**
	 * Writes nothing, not even the id and algos from Result, so readExternal must likewise read
	 * nothing.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// do nothing
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// do nothing
	}
}
