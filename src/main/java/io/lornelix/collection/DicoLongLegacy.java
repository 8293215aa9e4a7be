package io.lornelix.collection;

import it.unimi.dsi.fastutil.bytes.ByteBigArrays;

import java.nio.ByteBuffer;

/**
 * DicoLong is a spec of Dico for Longs only
 * it is implemented as an arrayOfByte to which get(i) = array.getLong(i*NB_BYTES).
 */
public class DicoLongLegacy extends GenericDico implements AbstractDicoLong {

    public DicoLongLegacy(int capacity) {
        super(capacity, true);
    }

    public DicoLongLegacy() {
        super(16, true);
    }

    @Override
    public long addBuf(byte[] key) {
        // Returns the offset the key starts at, read before the append moves the size on.
        long sizeBuf = buf.size;
        buf.add(key);
        return sizeBuf;
    }

    /**
     * computes the hash code of a buffer value starting at keyStart and ending 8 bytes afterwards
     * @param keyStart the pos to start looking for
     * @return the hash code
     */
    @Override
    public int hashCode(long keyStart) {
        int result = 1;
        long idx = keyStart;
        // Same 31-multiplier scheme as Arrays.hashCode over the 8 stored bytes. Bytes are signed,
        // so 0xFF adds -1.
        for (int i = 0; i < 8; i++) {
            byte tmp = getBufferData(idx);
            result = 31 * result + tmp;
            ++idx;
        }
        return result;
    }

    @Override
    public int addLong(long word) {
        return super.doAdd(DicoLongLegacy.longToBytes(word));
    }

    @Override
    public long getLong(int id) {
        // An empty dictionary is reported apart from an id past the end.
        int listSize = numberOfElts.get();
        if (listSize == 0) {
            throw new ArrayIndexOutOfBoundsException("Index="+ id +". Dictionary is empty.");
        } else if (id >= listSize) {
            throw new ArrayIndexOutOfBoundsException("Index="+id+" is bigger than maxId="+listSize);
        }
        // Each long takes 8 bytes, so id 3 starts at byte 24.
        long pos = (long) id * 8;
        // Positions in the first segment are read in place. Later ones are copied out through
        // big-array indexing.
        if (pos < buf.get[0].length) {
            // src is on on a single bank
            return DicoLongLegacy.bytesToLong(buf.get[0], (int) pos);
        } else {
            byte[] destArray = new byte[8];
            ByteBigArrays.copyFromBig(buf.get, pos, destArray, 0, 8);
            return bytesToLong(destArray);
        }
    }

    @Override
    public Integer getId(long word) {
        return null;
    }

    @Override
    public AbstractDico doCopy() {
        DicoLongLegacy l = new DicoLongLegacy(16);
        l.copy(this);
        return l;
    }

    /**
     * Turn a long into 8 bytes
     */
    public static byte[] longToBytes(long x) {
        // Big-endian, the ByteBuffer default. bytesToLong reads back with the same order.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(x);
        return buffer.array();
    }

    /**
     * Turn value stored on the next 8 bytes into a long
     */
    public static long bytesToLong(byte[] bytes, int offset) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes,offset,8);
        return buffer.getLong();
    }

    /**
     * Turn value stored on the 8 bytes into a long
     */
    public long bytesToLong(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes,0,8);
        return buffer.getLong();
    }

}
