/*
 * A growable byte buffer kept as fastutil big-array segments (byte[][]), where `size` counts the
 * bytes in use and `length()` is the allocated capacity across all segments. Appends go through
 * `alloc`, which grows capacity with `getLongCapacity` only when needed, and then copy the new
 * bytes in at offset `size`. Equality, hashing, cloning and memory accounting all work on the
 * segment array.
 */
package io.lornelix.collection;

import io.lornelix.memory.Memory;
import io.lornelix.memory.Sizable;

import it.unimi.dsi.fastutil.bytes.ByteBigArrays;

public class BigArrayByte implements Sizable {
    /**
     * buffer
     */
    public byte[][] get = ByteBigArrays.EMPTY_BIG_ARRAY;
    /**
     * effective number of elements in the buffer
     */
    public long size;

    public BigArrayByte() {
    }

    /**
     * Wraps an existing big array without copying it. `nbBytes` must not be negative and must not
     * exceed the array's total length, or the constructor throws.
     */
    public BigArrayByte(long nbBytes, byte[][] bigArray) {
        if (nbBytes < 0) {
            throw new IllegalArgumentException("nbBytes should be positive");
        }
        size = nbBytes;
        this.get = bigArray;
        if (size > length()) {
            throw new IllegalStateException("We expected to hold " + size + " bytes but only " + length() + " are available");
        }
        
    }

    public void clear() {
        ByteBigArrays.fill(get, (byte) 0);
        size = 0;
    }

    /**
     * Doubles the capacity while `size * unit` is under one million. Above that, it grows by `size
     * / (floor(log10(mem)) >> 1)`. For example, size 2,000,000 with unit 1 gives log10 ≈ 6.3,
     * floor 6, shifted 3, so the result is 2,000,000 + 666,666 = 2,666,666. Size 100 gives 200.
     */
    static long getLongCapacity(long size, int unit) {
        long mem = size * unit;
        if (mem < 1000000) {
            return size << 1;
        }
        return size + (size / ((long)Math.floor(Math.log10(mem))>>1 ));
    }

    public BigArrayByte init(int bufsize) {
        this.get = ByteBigArrays.ensureCapacity(this.get, bufsize);
        return this;
    }

    public void add(byte[] tab) {
        this.add(tab, 0, tab.length);
    }

    public void add(Str str) {
        this.add(str.buf, str.start, str.length());
    }

    /**
     * Makes room first, then copies `length` bytes from `tab[start..]` to position `size`, which
     * may cross segment boundaries. `size` advances only after the copy.
     */
    public void add(byte[] tab, int start, int length) {
        this.alloc(length);
        ByteBigArrays.copyToBig(tab, start, this.get, this.size, length);
        this.size += length;
    }

    /**
     * Only reallocates when `size + length` exceeds the current capacity, so repeated small
     * appends grow in steps rather than on each call.
     */
    public void alloc(int length) {
        long nsize = this.size + length;
        if (nsize > this.length()) {
            long capacity = getLongCapacity(nsize, 1);
            this.get = ByteBigArrays.ensureCapacity(this.get, capacity);
        }
    }

    public void compact() {
        this.get = ByteBigArrays.trim(this.get, this.length());
    }

    @Override
    public boolean equals(Object other) {
        BigArrayByte that = (BigArrayByte) other;
        if (that.size != this.size) {
            return false;
        }
        return ByteBigArrays.equals(this.get, that.get);
    }

    @Override
    public int hashCode() {
        return ByteBigArrays.HASH_STRATEGY.hashCode(this.get);
    }

    /**
     * Copies the segments deeply, so the clone and the original never share buffers.
     */
    @Override
    public BigArrayByte clone() {
        BigArrayByte c = new BigArrayByte();
        if (this.get != null) {
            c.get = ByteBigArrays.copy(this.get);
        }
        c.size = this.size;
        return c;
    }

    @Override
    public long getMemorySize() {
        return Memory.getStructSize(this) + Memory.getSize(this.get);
    }

    public byte getByte(long index) {
        return ByteBigArrays.get(get, index);
    }

    /**
     * Returns the allocated capacity, not the number of bytes in use; use `size` for that.
     */
    public long length() {
        return ByteBigArrays.length(this.get);
    }

}
