/*
 * Growable long buffer with public backing array get and used count size; it grows in add, trims
 * in compact, and can narrow its contents into an ArrayInt.
 */
package io.lornelix.collection;

import com.google.common.primitives.Ints;

import io.lornelix.memory.Memory;
import io.lornelix.memory.Sizable;

import java.util.Arrays;

public class ArrayLong implements Sizable {

	public static final long EMPTY_ARRAY_SIZE = Memory.getStructSize(new ArrayLong());

	public long[] get;
	public int size;

	public ArrayLong init(int bufsize) {
		if (bufsize > 0) {
			get = new long[bufsize];
		}
		return this;
	}

	public void clear() {
		if (get != null) {
			Arrays.fill(get, 0);
		}
		size = 0;
	}

	public static void clear(ArrayLong[] array) {
		for (ArrayLong item : array) {
			if (item != null) {
				item.clear();
			}
		}
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void set(int position, long val) {
		get[position] = val;
	}

	public void add(long val) {
		if (get == null || get.length == 0) {
			get = new long[1];
		}
		// Growth is triggered only once size reaches the array length; the new length is chosen by
		// ArrayByte.getCapacity for 8-byte elements.
		if (size >= get.length) {
			int newSize = ArrayByte.getCapacity(size, Long.BYTES);
			long[] ndata = new long[newSize];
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

	/**
	 * A null buffer yields a fresh empty array but leaves get null.
	 */
	public long[] compact() {
		if (get == null) {
			return new long[0];
		}
		if (size == get.length) {
			return get;
		}
		long ndata[] = new long[size];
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
	public ArrayLong clone() {
		ArrayLong copy = new ArrayLong();
		if (get != null) {
			// Cloning a long[] gives an independent copy, so later writes to either object do not
			// affect the other.
			copy.get = get.clone();
		}
		copy.size = size;
		return copy;
	}

	@Override
	public long getMemorySize() {
		return EMPTY_ARRAY_SIZE + Memory.getSize(get);
	}

	public ArrayInt toArrayInt() {
		ArrayInt tab = new ArrayInt().init(size);
		for (int i = 0; i < size; ++i) {
			// Guava's checkedCast throws IllegalArgumentException for any value outside the int
			// range, for example 3_000_000_000, instead of wrapping it.
			tab.get[i] = Ints.checkedCast(get[i]);
		}
		tab.size = size;
		return tab;
	}

}
