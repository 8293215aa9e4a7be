/*
 * Growable int buffer with public backing array get and used count size, plus search by value and
 * conversion to ArrayLong; its memory size uses a struct size measured once at class load.
 */
package io.lornelix.collection;

import io.lornelix.memory.Memory;
import io.lornelix.memory.Sizable;

import java.util.Arrays;

public class ArrayInt implements Sizable {

	/**
	 * Measured once from an empty instance and reused by getMemorySize instead of measuring each
	 * object.
	 */
	public static final long EMPTY_ARRAY_SIZE = Memory.getStructSize(new ArrayInt());

	public int[] get;
	public int size;

	public ArrayInt init(int bufsize) {
		if (bufsize > 0) {
			get = new int[bufsize];
		}
		return this;
	}

	/**
	 * Capacity, not the count of used entries; 0 when no buffer has been allocated.
	 */
	public int getBufferSize() {
		return (get != null) ? get.length : 0;
	}

	public int getSize() {
		return size;
	}

	public void clear() {
		if (get != null) {
			Arrays.fill(get, 0);
		}
		size = 0;
	}

	public static void clear(ArrayInt[] array) {
		for (ArrayInt item : array) {
			if (item != null) {
				item.clear();
			}
		}
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void set(int position, int val) {
		get[position] = val;
	}

	public void add(int val) {
		if (get == null || get.length == 0) {
			get = new int[1];
		}
		if (size >= get.length) {
			int newSize = ArrayByte.getCapacity(size, Integer.BYTES);
			int[] ndata = new int[newSize];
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

	public int[] compact() {
		if (get == null) {
			return new int[0];
		}
		if (size == get.length) {
			return get;
		}
		int ndata[] = new int[size];
		System.arraycopy(get, 0, ndata, 0, size);
		get = ndata;
		return get;

	}

	public void shiftLeft(int from, int to, int size) {
		for (int i = 0; i < size; ++i) {
			get[to + i] = get[from + i];
		}
	}

	/**
	 * Linear scan of the used prefix only, returning the first match; stale values past size are
	 * never found.
	 */
	public int indexOf(int val) {
		for (int n = 0; n < size; ++n) {
			if (get[n] == val) {
				return n;
			}
		}
		return -1;
	}

	@Override
	public ArrayInt clone() {
		ArrayInt copy = new ArrayInt();
		if (get != null) {
			copy.get = get.clone();
		}
		copy.size = size;
		return copy;
	}

	@Override
	public long getMemorySize() {
		return EMPTY_ARRAY_SIZE + Memory.getSize(get);
	}

	public ArrayLong toArrayLong() {
		// init(size) leaves get null when size is 0, but the loop then does nothing and the copy
		// stays empty.
		ArrayLong tab = new ArrayLong().init(size);
		for (int i = 0; i < size; ++i) {
			tab.get[i] = get[i];
		}
		tab.size = size;
		return tab;
	}
}
