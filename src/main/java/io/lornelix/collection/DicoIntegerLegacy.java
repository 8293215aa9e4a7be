package io.lornelix.collection;

import it.unimi.dsi.fastutil.bytes.ByteBigArrays;

import java.nio.ByteBuffer;

/**
 * DicoInteger is a spec of Dico for Integers only
 * it is implemented as an arrayOfByte to which get(i) = array.getInteger(i*NB_BYTES).
 */
public class DicoIntegerLegacy extends GenericDico implements AbstractDicoInteger {

    public DicoIntegerLegacy(int capacity) {
        super(capacity, true);
    }

    public DicoIntegerLegacy() {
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
     * computes the hash code of a buffer value starting at keyStart and ending 4 bytes afterwards
     * @param keyStart the pos to start looking for
     * @return the hash code
     */
    @Override
    public int hashCode(long keyStart) {
        int result = 1;
        long idx = keyStart;
        // Hashes the 4 stored bytes with the 31-multiplier scheme of Arrays.hashCode. Bytes are
        // signed.
        for (int i = 0; i < 4; i++) {
            byte tmp = getBufferData(idx);
            result = 31 * result + tmp;
            ++idx;
        }
        return result;
    }

    @Override
    public int addInteger(int word) {
        return super.doAdd(intToBytes(word));
    }

    @Override
    public long getLong(int id) {
        int listSize = numberOfElts.get();
        if (listSize == 0) {
            throw new ArrayIndexOutOfBoundsException("Index="+ id +". Dictionary is empty.");
        } else if (id >= listSize) {
            throw new ArrayIndexOutOfBoundsException("Index="+id+" is bigger than maxId="+listSize);
        }
        // Each int takes 4 bytes, so id 3 starts at byte 12.
        long pos = id * 4L;
        int value;
        // Positions in the first segment are read in place. Later ones are copied out through
        // big-array indexing.
        if (pos < buf.get[0].length) {
            // src is on one single bank
            value = bytesToInt(buf.get[0], (int) pos);
        } else {
            byte[] destArray = new byte[4];
            ByteBigArrays.copyFromBig(buf.get, pos, destArray, 0, 4);
            value = bytesToInt(destArray);
        }
        // The int null marker maps to Long.MIN_VALUE rather than to its widened value.
        if(Constants.isNullValue(value)) {
            return Long.MIN_VALUE;
        }
        return value;
    }

    @Override
    public Integer getId(int word) {
        return null;
    }

    @Override
    public AbstractDico doCopy() {
        DicoIntegerLegacy l = new DicoIntegerLegacy(16);
        l.copy(this);
        return l;
    }

    /**
     * Turn an integer into 4 bytes
     */
    public byte[] intToBytes(int x) {
        // Big-endian, the ByteBuffer default. bytesToInt reads back with the same order.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putInt(x);
        return buffer.array();
    }

    /**
     * Turn value stored on the next 4 bytes into an integer
     */
    public int bytesToInt(byte[] bytes, int offset) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, 4);
        return buffer.getInt();
    }

    /**
     * Turn value stored on the 4 bytes into an integer
     */
    public int bytesToInt(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, 4);
        return buffer.getInt();
    }

}
