/*
 * Growable array of byte-array references with public get and size, offering append, clear and
 * clone plus two memory estimates.
 */
package io.lornelix.collection;

import io.lornelix.memory.Memory;
import io.lornelix.memory.Sizable;

import java.util.Arrays;

public class ArrayStr implements Sizable {

	public byte[][] get;
	public int size;

	public ArrayStr init(int bufsize) {
		if (bufsize > 0) {
			get = new byte[bufsize][];
		}
		return this;
	}

	public void clear() {
		if (get != null) {
			Arrays.fill(get, null);
		}
		size = 0;
	}

	public static void clear(ArrayStr[] array) {
		for (ArrayStr item : array) {
			if (item != null) {
				item.clear();
			}
		}
	}

	public void add(byte[] val) {
		if (get == null || get.length == 0) {
			get = new byte[1][];
		}
		if (size >= get.length) {
			int newSize = ArrayByte.getCapacity(size, Long.BYTES);
			byte[][] ndata = new byte[newSize][];
			System.arraycopy(get, 0, ndata, 0, get.length);
			get = ndata;
		}
		get[size++] = val;
	}

	@Override
	public ArrayStr clone() {
		ArrayStr copy = new ArrayStr();
		if (get != null) {
			// Array clone copies only the outer array; the inner byte arrays are shared with the
			// copy.
			copy.get = get.clone();
		}
		copy.size = size;
		return copy;
	}

	@Override
	public long getMemorySize() {
		return Memory.getStructSize(this) + Memory.getSize(get);
	}

	public long getMemorySize(long aggregateStrSize) {
		// The caller supplies the total size of the byte arrays; the outer array counts as a fixed
		// 24 plus 4 per slot, so 10 slots add 64.
		return Memory.getStructSize(this) + (get != null ? 24 + get.length * 4 : 0) + aggregateStrSize;
	}
}
