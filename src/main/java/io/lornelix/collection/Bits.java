/*
 * Encodes a Roaring-style int set inside a raw short[]. A 3-short header holds the pending count
 * (bits[0]) and the 32-bit start offset of the pending section (bits[1..2]). Next comes a
 * compressed section of runs [high, count, lows...], then a pending section of unsorted (high,
 * low) pairs. `addBit` appends to the pending section. `commit` merges both sections, sorts,
 * removes duplicates and rewrites the runs. Readers (`set`, `toRoaringBitmap`) always scan both
 * sections.
 */
package io.lornelix.collection;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

import org.roaringbitmap.RoaringBitmap;

/**
 * Operation utilities on the {@code short[]} buffer used to represent a Roaring
 * Bitmap.
 *
 */
public class Bits {

    // Once this many ints have been added without compression, the added
    // buffer is always compressed.
    private static final int MAX_ADDED_INT_SIZE = Short.MAX_VALUE * 2;

    /**
     * Number of already compressed elements
     */
    static final int PCOMPRESSED = 3;

    /**
     * A compression is triggered when the added part is larger than the
     * compressed part divided by this factor
     */
    static final int COMPRESSION_THRESHOLD_FACTOR = 100;

    static final int DEFAULT_BITS_MAX_ADDED = 1024;

    /**
     * An empty set is only the header: no pending ints, and the pending section starts at offset
     * 3.
     */
    public static short[] create() {
        short[] bits = new short[PCOMPRESSED];
        setPAdded(bits, bits.length);
        return bits;
    }

    /**
     * Walks the ids in ascending order and opens a run each time the high half changes. The first
     * run's placeholder high is patched when the first id arrives, and each run's count is written
     * when the next run starts or the loop ends. For ids 5 and 70000 the result is [hdr, hdr, hdr,
     * 0, 1, 5, 1, 1, 4464], with pAdded 9. A full run of 65536 lows is stored as count 0.
     */
    public static short[] create(RoaringBitmap r, boolean compact) {

        if (r.isEmpty()) {
            return create();
        }

        ArrayShort nbits = new ArrayShort().init(Bits.DEFAULT_BITS_MAX_ADDED);
        nbits.size = PCOMPRESSED;

        int lastHigh = -1;
        int nbLow = 0;

        nbits.add((short) 0);
        int pNb = nbits.size;
        nbits.add((short) 0);
        Iterator<Integer> it = r.iterator();
        while (it.hasNext()) {
            int id = it.next();
            int high = high(id) & 0xffff;
            if (high != lastHigh) {
                nbits.get[pNb] = (short) nbLow;
                if (lastHigh != -1) {
                    nbits.add((short) high);
                    pNb = nbits.size;
                    nbits.add((short) 0);
                    nbLow = 0;
                } else {
                    nbits.get[pNb - 1] = (short) high;
                }
                lastHigh = high;
            }
            nbits.add(low(id));
            nbLow++;
        }
        assert nbLow >= 1;
        nbits.get[pNb] = (short) nbLow;

        setPAdded(nbits.get, nbits.size);
        if (compact) {
            return nbits.compact();
        }
        return nbits.get;
    }

    /**
     * Read as unsigned, so up to 65535 pending ints fit in one short.
     */
    public static int getNbAdded(short[] bits) {
        return bits[0] & 0xffff;
    }

    public static void setNbAdded(short[] bits, int nb) {
        bits[0] = (short) nb;
    }

    /**
     * The offset spans two shorts because the compressed section can exceed 65535 shorts.
     */
    public static int getPAdded(short[] bits) {
        return toInt(bits[1], bits[2]);
    }

    public static void setPAdded(short[] bits, int nb) {
        bits[1] = high(nb);
        bits[2] = low(nb);
    }

    /**
     * If the pending section is large enough, it is committed first, so `nb` restarts at 0. The
     * pair goes at pAdded + 2*nb. When it doesn't fit, the array grows to the larger of double its
     * length or `nb2 + 3`. Duplicates are accepted here and removed on commit. The caller must use
     * the returned array, because it may be a new one.
     */
    public static short[] addBit(short[] bits, int id) {
        assert id >= 0;

        int nb = Bits.getNbAdded(bits);

        int nb2 = nb << 1; // 2 shorts per int

        if (shouldCompress(nb, bits)) {
            bits = Bits.commit(bits, false);
            nb2 = 0;
            nb = 0;
        }

        int p = getPAdded(bits) + nb2; // p on short for the added

        if (p + 1 >= bits.length) {
            short[] nbits = new short[Math.max(bits.length * 2, nb2 + 3)];

            System.arraycopy(bits, 0, nbits, 0, bits.length);
            bits = nbits;
        }

        bits[p] = high(id);
        bits[p + 1] = low(id);
        Bits.setNbAdded(bits, nb + 1);
        return bits;
    }

    /**
     * Never compresses at 1024 pending ints or fewer, and always does at 65534 or more. In
     * between, it compresses when the pending shorts exceed 1/100 of the rest of the array, and
     * `bits.length` includes spare capacity. For example, 2000 pending ints take 4000 shorts; with
     * a length of 500,000 the limit is 496,000 / 100 = 4960, so there is no commit yet.
     */
    static boolean shouldCompress(int nbIntAdded, short[] bits) {
        if (nbIntAdded <= DEFAULT_BITS_MAX_ADDED) {
            return false;
        }

        if (nbIntAdded >= MAX_ADDED_INT_SIZE) {
            return true;
        }

        int addedIntSize = nbIntAdded * 2;
        int compressedIntSize = bits.length - addedIntSize;

        if (addedIntSize > (compressedIntSize / COMPRESSION_THRESHOLD_FACTOR)) {
            return true;
        }

        return nbIntAdded >= MAX_ADDED_INT_SIZE;
    }

    /**
     * With nothing pending, it returns the array unchanged, or a copy trimmed to the compressed
     * end when `compact` is set. Otherwise it decodes the pending pairs and all run entries into
     * one int array, sorts them, and rebuilds the runs after copying the old header. It then
     * resets the pending count to 0 and sets pAdded to the new end.
     */
    public static short[] commit(short[] bits, boolean compact) {
        int nbAdded = getNbAdded(bits);
        int pAdded = getPAdded(bits);

        if (nbAdded == 0) {
            if (compact) {
                ArrayShort nbits = new ArrayShort();
                nbits.get = bits;
                nbits.size = pAdded;
                return nbits.compact();
            }

            return bits;
        }

        int compressedIntCount = Bits.getCompressedIntCount(bits, pAdded);
        ArrayInt vals = new ArrayInt().init(nbAdded + compressedIntCount);

        int p = pAdded;
        for (int n = 0; n < nbAdded; n++) {
            vals.get[n] = toInt(bits[p++], bits[p++]);
        }
        vals.size = nbAdded;

        p = PCOMPRESSED;
        while (p < pAdded) {
            short n_high = bits[p++];
            int nb = extractLowerPartCount(bits[p++]);

            for (int n = 0; n < nb; n++) {
                vals.add(toInt(n_high, bits[p++]));
            }
        }

        if (vals.size == 0) {
            return bits;
        }

        Arrays.sort(vals.get, 0, vals.size);

        ArrayShort nbits = new ArrayShort().init(bits.length);
        for (int n = 0; n < PCOMPRESSED; n++) {
            nbits.add(bits[n]);
        }

        int lastVal = -1;
        int n = 0;
        while (n < vals.size) {
            short n_high = high(vals.get[n]);
            int m = n + 1;
            // Caps a run at 65535 entries before duplicates are removed, so each count fits in one
            // short.
            while (m < vals.size && n_high == high(vals.get[m]) && m - n < 65535) {
                m++;
            }

            nbits.add(n_high);
            nbits.add((short) 0);
            int psize = nbits.size;
            for (int i = n; i < m; i++) {
                int val = vals.get[i];
                // The values are sorted, so comparing with the previous value is enough to drop
                // every duplicate.
                if (val != lastVal) {
                    lastVal = val;
                    nbits.add(low(val));
                }
            }
            // The count records the lows actually written after duplicates are removed, not `m -
            // n`.
            nbits.get[psize - 1] = (short) (nbits.size - psize);

            n = m;
        }

        Bits.setNbAdded(nbits.get, 0);
        Bits.setPAdded(nbits.get, nbits.size);
        if (compact) {
            nbits.compact();
        }
        return nbits.get;
    }

    /**
     * Skips each run's high short, decodes its count, and jumps over that many lows, summing the
     * counts up to `size`.
     */
    public static int getCompressedIntCount(short[] data, int size) {
        int total = 0;

        int p = PCOMPRESSED;
        while (p < size) {
            p++;
            int nb = Bits.extractLowerPartCount(data[p++]);

            total += nb;
            p += nb;
        }

        return total;
    }

    /**
     * Round-trips both inputs through RoaringBitmap, so the result is fully committed with no
     * pending section.
     */
    public static short[] or(short[] b1, short[] b2, boolean compact) {

        return create(RoaringBitmap.or(toRoaringBitmap(b1), toRoaringBitmap(b2)), compact);
    }

    static short high(int id) {
        return (short) (id >> 16);
    }

    static short low(int id) {
        return (short) (id);
    }

    /**
     * Masking both halves keeps the sign bit of either short from spilling into the other half.
     */
    static int toInt(short high, short low) {
        return ((high & 0xFFFF) << 16) | (low & 0xFFFF);
    }

    /**
     * Optimize the set operation when a loop on both Bitset and list. a local
     * RoaringBitmap instance (r) is used
     */
    public static void or(List<short[]> bits, RoaringBitmap r) {
        for (short[] bit : bits) {
            set(bit, r);
        }
    }

    public static BitSet orToBitset(List<short[]> vbits) {
        BitSet bset = new BitSet();
        for (short[] bits : vbits) {
            set(bits, bset);
        }
        return bset;
    }

    /**
     * Adds every member to the BitSet: first the runs, then the pending pairs. Duplicates between
     * the sections are harmless.
     */
    public static void set(short[] bits, BitSet r) {
        int pAdded = getPAdded(bits);

        int p = PCOMPRESSED;
        while (p < pAdded) {
            short n_high = bits[p++];
            int nb = Bits.extractLowerPartCount(bits[p++]);

            for (int n = 0; n < nb; n++) {
                r.set(toInt(n_high, bits[p++]));
            }
        }

        int nbAdded = Bits.getNbAdded(bits);

        p = pAdded;
        for (int n = 0; n < nbAdded; n++) {
            r.set(toInt(bits[p++], bits[p++]));
        }
    }

    public static void set(short[] bits, RoaringBitmap r) {
        int pAdded = getPAdded(bits);

        int p = PCOMPRESSED;
        while (p < pAdded) {
            short n_high = bits[p++];
            int nb = Bits.extractLowerPartCount(bits[p++]);

            for (int n = 0; n < nb; n++) {
                r.add(toInt(n_high, bits[p++]));
            }
        }
        int nbAdded = Bits.getNbAdded(bits);

        p = pAdded;
        for (int n = 0; n < nbAdded; n++) {
            r.add(toInt(bits[p++], bits[p++]));
        }

    }

    public static RoaringBitmap toRoaringBitmap(short[] bits) {
        RoaringBitmap r = new RoaringBitmap();
        Bits.set(bits, r);
        return r;
    }

    private static int extractLowerPartCount(short data) {
        // Counts are kept modulo 65536, so a full run is written as 0.
        int result = data & 0xffff;
        if (result == 0) {
            // 0 means "the max number", ie 64 k ints (all 16 bits cleared)
            return 1 << 16;
        }
        return result;
    }

}
