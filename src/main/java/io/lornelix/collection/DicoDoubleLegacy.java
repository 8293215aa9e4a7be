package io.lornelix.collection;

import it.unimi.dsi.fastutil.bytes.ByteBigArrays;

import java.nio.ByteBuffer;

/**
 * Wrap every action on a dictionary to be only double adapted
 */
public class DicoDoubleLegacy extends GenericDico implements AbstractDicoDouble {

    public DicoDoubleLegacy(int capacity) {
        super(capacity, true);
    }

    public DicoDoubleLegacy() {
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
    public int addDouble(double word) {
        return super.doAdd(DicoDoubleLegacy.doubleToBytes(word));
    }

    @Override
    public double getDouble(int id) {
        // An empty dictionary is reported apart from an id past the end.
        int listSize = numberOfElts.get();
        if (listSize == 0) {
            throw new ArrayIndexOutOfBoundsException("Index="+ id +". Dictionary is empty.");
        } else if (id >= listSize) {
            throw new ArrayIndexOutOfBoundsException("Index="+id+" is bigger than maxId="+listSize);
        }
        // Each double takes 8 bytes, so id 3 starts at byte 24.
        long pos = (long) id * 8;
        // Positions in the first segment are read in place. Later ones are copied out through
        // big-array indexing.
        if (pos < buf.get[0].length) {
            // src is on on a single bank
            return DicoDoubleLegacy.bytesToDouble(buf.get[0], (int) pos);
        } else {
            byte[] destArray = new byte[8];
            ByteBigArrays.copyFromBig(buf.get, pos, destArray, 0, 8);
            return bytesToDouble(destArray);
        }
    }

    @Override
    public Integer getId(double word) {
        return null;
    }

    @Override
    public AbstractDico doCopy() {
        DicoDoubleLegacy l = new DicoDoubleLegacy(16);
        l.copy(this);
        return l;
    }

    /**
     * Turn a double into 8 bytes
     */
    public static byte[] doubleToBytes(double x) {
        // Big-endian, the ByteBuffer default. bytesToDouble reads back with the same order.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putDouble(x);
        return buffer.array();
    }

    /**
     * Turn value stored on the next 8 bytes into a double
     */
    public static double bytesToDouble(byte[] bytes, int offset) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes,offset,8);
        return buffer.getDouble();
    }

    /**
     * Turn value stored on the 8 bytes into a double
     */
    public double bytesToDouble(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes,0,8);
        return buffer.getDouble();
    }

}
