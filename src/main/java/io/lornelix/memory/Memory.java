/*
 * Estimates the heap footprint of arrays, bitmaps, lists and boxed values from fixed per-type
 * constants and measured class layouts. When the class loads, its static block registers a
 * MemoryListener with the JVM memory bean and sets a collection-usage threshold on old-generation
 * heap pools. The same block then obtains Unsafe, which getStructSize uses to read field offsets;
 * the Date, Timestamp and String sizes are computed only afterwards because they depend on it.
 * updatePooledValues deduplicates strings through a caller-supplied map and replaces common Double
 * values with shared constants while adding up an estimated size.
 */
package io.lornelix.memory;

import io.lornelix.Base;
import io.lornelix.collection.ArrayPooledByteArray;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.tree.ValNum;
import io.lornelix.tree.ValStr;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.management.NotificationEmitter;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.roaringbitmap.RoaringBitmap;

import sun.misc.Unsafe;

public class Memory {

    /**
     * Fixed 4-byte estimate per object reference; some methods below use 8 per slot instead.
     */
    public static  final int REFERENCE_SIZE    = 4; // bytes
    public static final long SHORT_CLASS_SIZE      = 14L;
    public static final long INTEGER_CLASS_SIZE   = 16L;
    public static final long LONG_CLASS_SIZE      = 20L;
    public static final long DOUBLE_CLASS_SIZE = 20L;
    /**
     * Assigned in the static block from the measured String layout, so it is not final.
     */
    public static long STRING_CLASS_SIZE;
    private static final long ESTIMATED_DATE_SIZE;
    private static final long ESTIMATED_TIMESTAMP_SIZE;

    /**
     * Flat header estimate added once to every array size.
     */
    public static final int SIZE_ARRAY = 24;
    /**
     * Caches getStructSize results per class; it is a plain HashMap filled lazily.
     */
    private static final Map<Class, Long> SIZES = new HashMap<>();

    private static final Logger LOGGER = LogManager.getLogger(Memory.class);
    static Unsafe unsafe;

    static {
        LOGGER.info("Initializing memory listener...");
        try {
            MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();
            NotificationEmitter emitter = (NotificationEmitter) mbean;

            MemoryListener listener = new MemoryListener();
            // A null filter and null handback mean the listener receives every notification the
            // memory bean emits.
            emitter.addNotificationListener(listener, null, null);

            List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();
            for (MemoryPoolMXBean pool : pools) {
                if (pool.getType() == MemoryType.HEAP) {
                    long max = pool.getUsage().getMax();

                    if (pool.isCollectionUsageThresholdSupported()) {
                        // Only heap pools that support collection thresholds and have "old" in
                        // their name get a threshold; all other heap pools are just logged.
                        if (pool.getName().toLowerCase().contains("old")) {
                            // Example: max 1000 MB and MEMORY_COEF 0.8 give a threshold of 800 MB
                            // and a freeSize of (1000 - 800) / 2 = 100 MB, the amount the listener
                            // then tries to unload. If several pools match, the last one sets
                            // freeSize.
                            long seuil = getMaxHeapBeforeMemoryLow(max);
                            pool.setCollectionUsageThreshold(seuil);
                            listener.freeSize = (max - seuil) / 2;
                            LOGGER.info(pool.getName() + ": max=" + FileUtils.byteCountToDisplaySize(max) + " threshold=" + FileUtils.byteCountToDisplaySize(seuil) + " free-bloc=" + FileUtils.byteCountToDisplaySize(listener.freeSize));
                            continue;
                        }
                    }
                    LOGGER.info(pool.getName() + ": max=" + FileUtils.byteCountToDisplaySize(max));
                }
            }
        } catch (Exception e) {
            LOGGER.error("Fail initializing memory listening.", e);
        }

        try {
            // Reads the Unsafe singleton by reflection; on failure the error is only logged and
            // unsafe stays null.
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            unsafe = (Unsafe) field.get(null);
        } catch (Exception e) {
            Base.log(e);
        }

        ESTIMATED_DATE_SIZE = Memory.getStructSize(new Date(0));
        ESTIMATED_TIMESTAMP_SIZE = Memory.getStructSize(new Timestamp(0));
        STRING_CLASS_SIZE = Memory.getStructSize(new String());
    }

    public static long getMaxHeapBeforeMemoryLow(long max) {
        // The product is floored, so the threshold never rounds above max times the coefficient.
        return (long) Math.floor((max * ConfBaseOptions.MEMORY_COEF.getDouble()));
    }

    public static long getSize(byte[] tab) {
        if (tab == null) return 0;
        return  SIZE_ARRAY + tab.length;
    }

    /**
     * Counts the outer header, one reference per row and each row's own size; null rows add
     * nothing. Example: two rows of 3 bytes give 24 + 8 + 27 + 27 = 86.
     */
    public static long getSize(byte[][] tab) {
        if (tab == null) return 0;
        long size =  SIZE_ARRAY;
        size += REFERENCE_SIZE * tab.length;
        for (byte[] line : tab) size += getSize(line);
        return size;
    }


    public static long getSize(int[] tab) {
        if (tab == null) return 0;
        return SIZE_ARRAY + tab.length * 4;
    }

    public static long getSize(float[] tab) {
        if (tab == null) return 0;
        return SIZE_ARRAY + tab.length *4;
    }

    public static long getSize(double[] tab) {
        if (tab == null) return 0;
        return SIZE_ARRAY + tab.length* 8;
    }

    public static long getSize(long[] tab) {
        if (tab == null) return 0;
        return SIZE_ARRAY + tab.length * 8;
    }

    public static long getSize(short[] tab) {
        if (tab == null) return 0;
        return SIZE_ARRAY + tab.length* 2;
    }

    public static long getSize(Sizable ref) {
        if (ref == null) return 0;
        return ref.getMemorySize();
    }

    public static long getSize(Sizable[] tab) {
        if (tab == null) return 0;
        // Counts 8 bytes per slot plus each non-null element's own reported size.
        long size = SIZE_ARRAY + 8 * tab.length;
        for (Sizable e : tab) if (e != null) size += e.getMemorySize();
        return size;
    }

    public static long getSize(RoaringBitmap tab) {
        if (tab == null) return 0;
        // trim changes the bitmap by compacting its storage, so this call is not read-only; the
        // returned size reflects the trimmed form.
        tab.trim();
        return tab.getSizeInBytes();
    }

    public static long getSize(ArrayList<RoaringBitmap> tab) {
        if (tab == null) return 0;
        // Starts from the ArrayList's own field layout, then adds each bitmap, each of which is
        // trimmed on the way.
        long size = getStructSize(tab);
        for (RoaringBitmap bit: tab) size+= getSize(bit);
        return size;
    }

    public static long getSize(ArrayList<RoaringBitmap>[] tab) {
        if (tab == null) return 0;
        long size = SIZE_ARRAY;
        for (ArrayList<RoaringBitmap> list: tab) size += getSize(list);
        return size;
    }

    public static long getSizeShort(ArrayList<short[]> tab) {
        if (tab == null) return 0;
        long size = getStructSize(tab);
        for (short[] bit: tab) size+= getSize(bit);
        return size;
    }

    public static long getSizeShort(ArrayList<short[]>[] tab) {
        if (tab == null) return 0;
        long size = SIZE_ARRAY;
        for (ArrayList<short[]> list: tab) size += getSizeShort(list);
        return size;
    }

    public static long getSizeByte(ArrayList<byte[]> tab) {
        if (tab == null) return 0;
        long size = getStructSize(tab);
        for (byte[] bit: tab) size+= getSize(bit);
        return size;
    }

    public static long getSizeByte(ArrayList<byte[]>[] tab) {
        if (tab == null) return 0;
        long size = SIZE_ARRAY;
        for (ArrayList<byte[]> list: tab) size += getSizeByte(list);
        return size;
    }

    public static long getStructSize(Object o) {
        // Needs a non-null object; only its runtime class is measured.
        return getStructSize(o.getClass());
    }

    /**
     * Collects every instance field up the class chain to Object, takes the largest field offset
     * and rounds up to the next multiple of 8. Example: largest offset 12 gives (12 / 8 + 1) * 8 =
     * 16, and offset 16 gives 24; a class with no instance fields gives 8.
     */
    public static long getStructSize(Class clazz) {
        Long sz = SIZES.get(clazz);
        if (null != sz) return sz;
        Set<Field> fields = new HashSet<Field>();
        Class<?> tmp = clazz;
        while (tmp != Object.class) {
            for (Field f : tmp.getDeclaredFields()) {
                if ((f.getModifiers() & Modifier.STATIC) == 0) fields.add(f);
            }
            tmp = tmp.getSuperclass();
        }
        long maxSize = 0;
        for (Field f : fields) {
            long offset = unsafe.objectFieldOffset(f);
            if (offset > maxSize) maxSize = offset;
        }
        sz = (maxSize / 8 + 1) * 8;
        SIZES.put(clazz, sz);
        return sz;
    }

    /**
     * Adds REFERENCE_SIZE per slot plus each non-null element's size for generation gen; no array
     * header is counted here.
     */
    public static long getSize(ArrayPooledByteArray[] datas, byte gen) {
        long result = 0;
        if (null != datas) {
            result += datas.length * REFERENCE_SIZE;
            for (ArrayPooledByteArray data: datas) {
                if (null != data) result += data.getMemorySize(gen);
            }
        }
        return result;
    }

    public static long estimateSizeWithJavaHeader(Object[] result) {
        if (result == null) return 0;
        // Adds a 12-byte header and 8 bytes per slot, then each element's estimate, which recurses
        // into nested arrays through estimateObjectSize.
        return 12 + result.length* 8 + Stream.of(result).mapToLong(o -> estimateObjectSize(o)).sum();
    }

    public static long estimateSizeWithoutJavaHeader(Object[] result) {
        if (result == null) return 0;
        return Stream.of(result).mapToLong(o -> estimateObjectSizeWithoutJavaHeader(o)).sum();
    }

    /**
     * Payload-only estimate: primitive widths for boxed values, one unit per String character, 8
     * for dates, nested arrays summed, and 128 for any other type.
     */
    public static long estimateObjectSizeWithoutJavaHeader(Object o) {
        if (o == null) return 0L;
        if (o instanceof Boolean || o instanceof Byte) return 1;
        if (o instanceof Integer || o instanceof Float) return 4;
        if (o instanceof Long || o instanceof Double) return 8;
        if (o instanceof String) return o.toString().length();
        if (o instanceof Short) return 2L;
        if (o instanceof Timestamp || o instanceof Date) return 8;
        if (o instanceof Object[]) {
            return estimateSizeWithoutJavaHeader((Object[]) o);
        }
        if (o instanceof Sizable) {
            return ((Sizable)o).getMemorySize();
        }
        return 128;
    }

    /**
     * Estimate including object headers. Example: a String "abc" gives 32 + 4 * 3 = 44; a type not
     * listed here gives 1024.
     */
    public static long estimateObjectSize(Object o) {
        if (o == null) return 0L;
        if (o instanceof Object[]) {
            return estimateSizeWithJavaHeader((Object[]) o);
        }
        if (o instanceof Integer) return INTEGER_CLASS_SIZE;
        if (o instanceof Long) return LONG_CLASS_SIZE;
        if (o instanceof Double) return DOUBLE_CLASS_SIZE;
        if (o instanceof String) return 32 + 4 * o.toString().length();
        if (o instanceof Short) return SHORT_CLASS_SIZE;
        if (o instanceof Timestamp) return ESTIMATED_TIMESTAMP_SIZE;
        if (o instanceof Date) return ESTIMATED_DATE_SIZE;
        if (o instanceof Sizable) {
            return ((Sizable)o).getMemorySize();
        }
        return 1024;
    }

    /**
     * Replaces array elements in place with canonical instances and returns an estimate of 4 plus
     * 4 per slot, plus each newly pooled string and each unshared Double or Integer. Example:
     * ["a", "a", 7] with an empty map gives 4 + 12, plus STRING_CLASS_SIZE + 1 for the first "a",
     * nothing for the second, and 16 for 7.
     */
    public static int updatePooledValues(Map<String, String> map, Object[] objs) {

        if (null == objs) return 0;
        // A null array counts 0 while an empty one counts 4.
        if (objs.length == 0) return 4;

        int result = 4 + 4 * objs.length;

        for (int i = 0; i < objs.length; i++) {

            Object obj = objs[i];

            if (obj instanceof String) {
                String str = (String) obj;
                // NULL_STRING and empty strings are swapped for shared instances and are neither
                // added to the map nor counted.
                if (str.equals(ValStr.NULL_STRING)) {
                    objs[i] = ValStr.NULL_STRING;

                } else if (str.isEmpty()) {
                    objs[i] = "";

                } else {
                    String tmp = map.get(str);

                    if (tmp == null) {
                        tmp = str;
                        // The string maps to itself, so later equal strings are replaced by this
                        // first instance.
                        map.put(tmp, tmp);
                        result += STRING_CLASS_SIZE + tmp.length();
                    }

                    objs[i] = tmp;
                }

            } else if (obj instanceof Double) {

                Double d = (Double) obj;

                if (d.isNaN()) {
                    objs[i] = ValNum.DOUBLE_NAN;

                } else if (d.equals(ValNum.DOUBLE_ZERO)) {
                    objs[i] = ValNum.DOUBLE_ZERO;

                } else if (d.equals(ValNum.DOUBLE_ONE)) {
                    objs[i] = ValNum.DOUBLE_ONE;

                } else {
                    result += DOUBLE_CLASS_SIZE;
                }

            } else if (obj instanceof Integer) {
                result += INTEGER_CLASS_SIZE;
            }
        }

        return result;
    }
}
