/*
 * Carries per-evaluation index state: a key byte array with a position pkey, plus a private copy
 * of the index's dimension sizes. setIndex refreshes key and copies the sizes only when they
 * differ, and resetIndex clears index and key.
 */
package io.lornelix.tree;

import io.lornelix.Index;

import java.util.Arrays;

public class ExecutionContext {

	private int[] dimensionSizes;

	public byte[] key;
	public int pkey;
	private Index index;

	public ExecutionContext () {

	}

	public ExecutionContext (Index index) {
		this.index = index;
		this.key = index != null ? index.getKeys() : null;
		// A null index leaves dimensionSizes null, so getDimensionSize then throws
		// NullPointerException.
		dimensionSizes = index != null ? Arrays.copyOf(index.getDimensionSizes(), index.getDimensionSizes().length) : null;
	}

	public ExecutionContext (final int pkey, Index index) {
		this.key = index != null ? index.getKeys() : null;
		this.pkey = pkey;
		this.index = index;
		dimensionSizes = index != null ? Arrays.copyOf(index.getDimensionSizes(), index.getDimensionSizes().length) : null;
	}

	public Index getIndex () {
		return index;
	}

	public void setIndex (Index index) {
		this.index = index;
		// A null index replaces the field but leaves the previous key and sizes in place.
		if(index != null) {
			key = index.getKeys();
			int[] indexDimensionSizes = index.getDimensionSizes();
			if(dimensionSizes == null || !Arrays.equals(indexDimensionSizes, dimensionSizes))
				dimensionSizes = Arrays.copyOf(indexDimensionSizes, indexDimensionSizes.length);
		}
	}

	public int getDimensionSize (int dim) {
		// dim outside the array throws ArrayIndexOutOfBoundsException.
		return dimensionSizes[dim];
	}

	public void resetIndex () {
		// dimensionSizes survives the reset, so getDimensionSize still answers from the last
		// index.
		this.index = null;
		key = null;
	}

}
