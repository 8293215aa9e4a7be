/*
 * Stores Results values keyed by ArrayByte in a SpillMap while allowing several entries for equal
 * keys. Each put wraps the key in a fresh DuplicatedKey, which keeps Object identity equality, so
 * no put replaces another. The map comes from SpillMapFactory with parallel set, and this object
 * also supplies the map's size estimates. Lines are read by walking the map's key set and fetching
 * each value when the entry is asked for it.
 */
package io.lornelix.server.spill;

import io.lornelix.collection.ArrayByte;
import io.lornelix.conf.ConfSpillOptions;
import io.lornelix.server.spill.metrics.CacheMetrics;
import io.lornelix.tree.Results;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Similar to {@link ResultLines}, except that each key is wrapped in a new {@link DuplicatedKey}, so the same {@link ArrayByte} key
 * can be stored several times.
 */
public class DuplicateResultLines implements AbstractResultLines<LineEntry>,
        SpillMap.SizeEvaluator<DuplicateResultLines.DuplicatedKey, Results> {

    private final SpillMap<DuplicatedKey, Results> map;

    public DuplicateResultLines() {
        this.map = SpillMapFactory.create(ConfSpillOptions.SPILL_ENABLE, true);
        // Registering this object lets the map weigh entries via getKeySize and getValueSize; maps
        // keeping the default setSizeEvaluator ignore it.
        map.setSizeEvaluator(this);
    }
    
    @Override
	public boolean canSpillToDisk() {
		return this.map.canSpillToDisk();
	}    

    @Override
    public void clear() {
        this.map.clear();
    }

    @Override
    public CacheMetrics getMetrics() {
        return this.map.getMetrics();
    }

    public void put(ArrayByte key, Results value) {
        // Never overwrites: two puts with equal keys leave two entries, and size() counts both.
        this.map.put(new DuplicatedKey(key), value);
    }

    /**
     * Returns the value of one stored copy of the key, or null when none is stored.
     */
    public Results get(ArrayByte key) {
        // Linear scan over every key, because a fresh wrapper can't be found by lookup; with
        // duplicates, the first match in key-set order wins.
        for (DuplicatedKey stored : this.map.keySet()) {
            if (stored.getKey().equals(key)) {
                return this.map.get(stored);
            }
        }
        return null;
    }

    @Override
    public long getValueSize(DuplicatedKey key, Results value) {
        // An entry's weight is the value's own estimate plus, through getKeySize, the wrapped
        // key's memory size.
        return value.getEstimatedSizeInMemory();
    }

    @Override
    public long getKeySize(DuplicatedKey arrayByte) {
        return arrayByte.getMemorySize();
    }

    @Override
    public Iterable<LineEntry> getLines() {
        return new LineIterable();
    }

    @Override
    public long numberOfEvictionOnDisk() {
        return this.map.numberOfEvictionOnDisk();
    }

    @Override
    public long diskUsage() {
        return this.map.diskUsage();
    }

    @Override
    public long sizeOfElementOnDisk() {
        return this.map.sizeOfElementOnDisk();
    }

    @Override
    public long memoryUsage() {
        return this.map.memoryUsage();
    }

    @Override
    public int size() {
        return this.map.size();
    }

    @Override
    public Iterator<LineEntry> iterator() {
        return new LineIterator();
    }

    class DuplicateLineEntry implements LineEntry {

        private final DuplicatedKey key;

        DuplicateLineEntry(DuplicatedKey key) {
            this.key = key;
        }

        @Override
        public ArrayByte getKey() {
            return this.key.getKey();
        }

        @Override
        public Results getValue() {
            // The value is read through getNoCopy on each call rather than when the entry is
            // created.
            return map.getNoCopy(this.key);
        }
    }

    private class LineIterable implements Iterable<LineEntry> {

        /**
         * Created once and returned by every iterator() call, so this Iterable can be traversed
         * only once.
         */
        private LineIterator iterator;

        public LineIterable() {
            this.iterator = new LineIterator();
        }

        @Override
        public Iterator<LineEntry> iterator() {
            return this.iterator;
        }
    }

    private class LineIterator implements Iterator<LineEntry> {

        private final Iterator<DuplicatedKey> keyIterator;

        public LineIterator() {
            this.keyIterator = map.keySet().iterator();
        }

        @Override
        public boolean hasNext() {
            return this.keyIterator.hasNext();
        }

        @Override
        public LineEntry next() {
            return new DuplicateLineEntry(this.keyIterator.next());
        }
    }

    /**
     * Overrides neither equals nor hashCode, so each instance is a distinct map key even when the
     * wrapped ArrayByte values are equal.
     */
    public static class DuplicatedKey implements Serializable {

        private final ArrayByte key;

        public DuplicatedKey(ArrayByte key) {
            this.key = key;
        }

        public ArrayByte getKey() {
            return this.key;
        }

        public long getMemorySize() {
            return this.key.getMemorySize();
        }
    }

}
