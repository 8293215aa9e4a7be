/*
 * Maps variable-length byte strings to int ids. Each word is appended to the byte buffer `buf`
 * followed by a zero byte, and `list` records each word's start offset. A word's length is
 * therefore the next offset minus its own, minus 1 for the terminator. Adds and id lookups are
 * synchronized, and adds delegate to the superclass `doAdd`. The static helpers escape slashes and
 * backslashes in dictionary names.
 */
package io.lornelix.collection;

import it.unimi.dsi.fastutil.bytes.ByteBigArrays;

public class Dico extends GenericDico implements AbstractDicoBytes {

    private static final String ENCODED_SLASH = "%2F";
    private static final String DECODED_SLASH = "/";
    private static final String ENCODED_BACKSLASH = "%5C";
    private static final String DECODED_BACKSLASH = "\\\\"; // escaped for use as a replaceAll replacement
    
    protected static final int MIN_SIZE = 16;

    public static String encodeDicoName(String diconame) {
        // For example, "a/b\c" becomes "a%2Fb%5Cc". The regex "\\\\" matches a single backslash.
        return diconame.replaceAll("/", Dico.ENCODED_SLASH).replaceAll("\\\\", Dico.ENCODED_BACKSLASH);
    }
    
    public static String decodeDicoName(String diconame) {
        return diconame.replaceAll(Dico.ENCODED_SLASH, Dico.DECODED_SLASH).replaceAll(Dico.ENCODED_BACKSLASH, Dico.DECODED_BACKSLASH);
    }

    private static final byte[] SUFFIX_0 = {'\0'};

    private Dico(int size) {
        super(size);
    }

    protected Dico(int size, boolean allowResize) {
        super(size, allowResize);
    }

    public static AbstractDico newDico() {
        return new Dico(MIN_SIZE, true);
    }

    public static AbstractDico newDico(int size, boolean allowResize) {
        return new Dico(size, allowResize);
    }

    /**
     * Returns the offset where the key starts, then appends the key and its zero terminator.
     */
    @Override
    public long addBuf(byte[] key) {
        long sizeBuf = buf.size;
        buf.add(key);
        buf.add(SUFFIX_0);
        return sizeBuf;
    }

    @Override
    public boolean shouldAddZero() {
        return true;
    }

    @Override
    public boolean variableSize() {
        return true;
    }

    @Override
    public synchronized int addBytes(byte[] word) {
        return super.doAdd(word);
    }

    @Override
    public Str getStr(int id) {
        int listSize = numberOfElts.get();
        if (listSize == 0) {
            throw new ArrayIndexOutOfBoundsException(String.format("Get word %d. Dictionary %s is empty.", id, name));
        }
        if (id >= listSize) {
            throw new ArrayIndexOutOfBoundsException(String.format("Get word %d, is bigger than maxId %d for dictionary %s", id, listSize, name));
        }
        // Relies on `list` holding an end offset at `id + 1`. For offsets 0 and 4, the length is 4
        // - 0 - 1 = 3, which excludes the terminator.
        long length = (list.get[id + 1] - list.get[id]) - 1;
        if (length >= Integer.MAX_VALUE) {
            throw new IllegalStateException(String.format("We can not hold a string of length %d for dictionary %s", length, name));
        }
        int lengthAsInt = (int) length;
        // If the word lies entirely within the first segment, the Str views that segment without
        // copying. Otherwise the bytes are copied out, since they may cross a segment boundary.
        if (list.get[id] + lengthAsInt < buf.get[0].length) {
            return new Str(buf.get[0], (int) list.get[id], lengthAsInt);
        } else {
            byte[] destArray = new byte[lengthAsInt];
            ByteBigArrays.copyFromBig(buf.get, list.get[id], destArray, 0, lengthAsInt);
            return new Str(destArray);
        }
    }

    @Override
    public synchronized Integer getId(byte[] word) {
        return map.get(word);
    }

    @Override
    public AbstractDico doCopy() {
        Dico result = new Dico(MIN_SIZE);
        result.copy(this);
        return result;
    }

    /**
     * Returns false when the key and its terminator cannot fit before `buf.size`. The loop stops
     * at the first mismatch or stored zero byte. A match requires all key bytes to be consumed
     * with a zero byte right after, so a key that is only a prefix of a longer stored word does
     * not match.
     */
    @Override
    public boolean equals(byte[] key, long keyStart) {
        if ((keyStart + key.length) >= buf.size) {
            return false;
        }

        int n = 0;
        while (n < key.length && buf.getByte(keyStart + n) != '\0' && key[n] == buf.getByte(keyStart + n)) {
            n++;
        }
        return n == key.length && buf.getByte(keyStart + n) == '\0';
    }
}
