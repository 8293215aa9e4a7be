/*
 * Stores a set of int ids in an ArrayShort as blocks of 4097 shorts. Each block has one header
 * short holding the id's high 16 bits, followed by 4096 shorts forming a 65536-bit map of the low
 * 16 bits. `addBit` finds a block by linear scan (`findSortBloc` always returns -1), or appends a
 * new block. `save` and `load` write and read the size followed by the raw shorts.
 */
package io.lornelix.collection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BitMap extends ArrayShort {
    static short one = 1;

    public void addBit(int id) {
        // For example, id 0x00030025 gives num 3 and low 37. Then 37 >> 4 = 2 selects the third
        // word after the header, and 37 & 15 = 5 selects bit 5 within it.
        short num = (short) (id >> 16);
        int low = id & 0x0000ffff;

        int pbloc = findSortBloc(num);
        if (pbloc == -1) {
            pbloc = findListBloc(num);
        }
        if (pbloc == -1) {
            //new id, let's alloc
            this.alloc(4097);
            this.get[this.size] = num;
            this.get[this.size + 1 + (low >> 4)] |= one << (low & 0x0000000f);
            this.size += 4097;
        } else {
            this.get[pbloc + 1 + (low >> 4)] |= one << (low & 0x0000000f);
        }

    }

    int findSortBloc(short num) {
        return -1;
    }

    int findListBloc(short num) {
        for (int n = 0; n < this.size; n += 4097) {
            if (this.get[n] == num) {
                return n;
            }
        }
        return -1;
    }

    /**
     * ORs each block's 4096 words into `tab` at offset `num * 4096`, which treats `tab` as a flat
     * bitmap indexed by the high part. `tab` is grown and its size raised so that the block's
     * range exists. `p` advances past the header and the 4096 words of each block.
     */
    public void or(ArrayShort tab) {
        for (int p = 0; p < this.size; ) {
            int num = this.get[p++];
            int ptab = num * 4096;
            int sizeNeed = ptab + 4096;

            if (tab.size < sizeNeed) {
                tab.alloc(sizeNeed - tab.size);
            }

            for (int n = 0; n < 4096; n++) {
                tab.get[ptab++] |= this.get[p++];
            }
            if (tab.size < sizeNeed) {
                tab.size = sizeNeed;
            }

        }
    }

    public static int cardinality(ArrayShort tab) {
        int res = 0;
        for (int n = 0; n < tab.size; n++) {
            // Masking to 16 bits keeps negative shorts from sign-extending and adding 16 spurious
            // set bits.
            res += Integer.bitCount(tab.get[n] & 0xffff);
        }
        return res;
    }

    public void save(DataOutputStream out) throws IOException {
        out.writeInt(this.size);
        for (int n = 0; n < this.size; n++) {
            out.writeShort(this.get[n]);
        }
    }

    public void load(DataInputStream in) throws IOException {
        this.size = in.readInt();
        this.get = new short[this.size];
        for (int n = 0; n < this.size; n++) {
            this.get[n] = in.readShort();
        }
    }
}
