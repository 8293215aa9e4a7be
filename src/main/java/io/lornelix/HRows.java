package io.lornelix;

import com.google.common.annotations.VisibleForTesting;

import io.lornelix.collection.ArrayByte;
import io.lornelix.collection.HMap;
import io.lornelix.memory.Memory;
import io.lornelix.memory.Sizable;

/**
 * A set of rows : one HMap and one buffer. When I retrieve a row with a key, I
 * have the bufStart, i.e the position of the key in the arrays so I can access
 * all the other "intermediary" values for this row.
 *
 */
public class HRows implements HMap.Key, Sizable  {
	/**
	 * Keys are stored back to back, each exactly nbBytes long. A key is identified by its byte
	 * offset in this buffer.
	 */
	public ArrayByte buf;
	HMap map;

	/** How many bytes is this key (mean same for all) */
	private int nbBytes;

	HRows(ArrayByte buf, int nbBytes) {
		this.buf = buf;
		this.nbBytes = nbBytes;
	}

	HRows(int capacity, int nbBytes) {
		this.buf = new ArrayByte().init(capacity);
		this.nbBytes = nbBytes;
	}

	void clearMap() {
		if (map != null)
			map.clear();
	}

	void clear() {
		buf.clear();
		clearMap();
	}

	HRows init(int sizeMap, int nbBytes) {
		map = new HMap(this, sizeMap);
		this.nbBytes = nbBytes;
		return this;
	}

	/**
	 * All keys must be exactly nbBytes long.
	 */
	private void checkByteArray(byte[] key) {
		if (key.length != nbBytes) {
			throw new IllegalArgumentException("We expect byte[] with size " + nbBytes + " but received with size " + key.length);
		}
	}

	@Override
	public boolean equals(byte[] key, long longKeyStart) {
		// The buffer is indexed by int, so larger offsets cannot be addressed.
		if (longKeyStart > Integer.MAX_VALUE)
			throw new IllegalStateException("Index too big");
		int keyStart = (int) longKeyStart;

		checkByteArray(key);
		// A key that would run past the end of the backing array cannot match.
		if (keyStart + key.length - 1 >= buf.get.length)
			return false;

		int n = 0;
		while (n < key.length && key[n] == buf.get[keyStart + n])
			n++;

		return (n == key.length);
	}

	/**
	 * Drops the last size bytes; callers pass the byte count they just added.
	 */
	void rollback(int size) {
		buf.size -= size;
	}

	/**
	 * Returns the offset where the key starts, i.e. the previous size. With nbBytes 8 and three
	 * keys stored, it returns 24.
	 */
	@Override
	public int addBufLimitInt(byte[] key) {
		checkByteArray(key);

		int sizeBuf = buf.size;

		buf.add(key);
		return sizeBuf;
	}

	public int addBufLimitInt(int position, byte[] key) {
		checkByteArray(key);

		int sizeBuf = buf.size;
		buf.add(position, key, 0, key.length);
		return sizeBuf;
	}

	@Override
	public long getMemorySize() {
		return Memory.getStructSize(this) +
				Memory.getSize(buf) +
				Memory.getSize(map);
	}

	@VisibleForTesting
	public static HRows newForTests(int capacity, int nbBytes) {
		return new HRows(capacity, nbBytes);
	}


	/**
	 * Shifts all in this buffer FROM...TO by nbBytes bytes
	 */
	public void shiftLeft(int from, int to) {
		buf.shiftLeft(from, to, nbBytes);
	}

	public void resizeAndCompact(int newSize) {
		buf.resizeAndCompact(newSize);
	}

	public void compact() {
		buf.compact();
	}

	public HMap getHMap() {
		return map;
	}

    @Override
    public byte getBufferData(long index) {
        throw new UnsupportedOperationException();
    }
}
