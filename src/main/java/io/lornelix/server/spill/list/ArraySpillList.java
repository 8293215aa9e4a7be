package io.lornelix.server.spill.list;

import io.lornelix.memory.Memory;
import io.lornelix.server.spill.SpillList;
import io.lornelix.server.spill.metrics.CacheMetrics;
import io.lornelix.server.spill.metrics.DefaultMetrics;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Basic implementation of the spill list.
 *
 * This class is backed by a vector and does not spill on disk.
 *
 * @param <V> Type of the elements
 */
public class ArraySpillList<V> implements SpillList<V> {
    /**
     * Every call on the backing Vector is synchronized on the Vector, though a sequence of calls
     * is not.
     */
    private final List<V> underlying;

    public ArraySpillList() {
        this.underlying = new Vector<>();
    }

    @Override
    public boolean canSpillToDisk() {
        return false;
    }

    @Override
    public boolean add(V value) {
        return underlying.add(value);
    }

    @Override
    public boolean addAll(List<V> lines) {
        return underlying.addAll(lines);
    }

    @Override
    public V get(int position) {
        return underlying.get(position);
    }

    @Override
    public List<V> subList(int from, int end) {
        // An empty list yields an empty result whatever the bounds are, so subList(0, 5) on an
        // empty list does not throw. Bounds on a non-empty list are still checked by the Vector.
        if(isEmpty())
            return Collections.emptyList();
        return new Vector<>(underlying.subList(from, end));
    }

    @Override
    public List<V> subBlockList(int block) {
        // The block argument is ignored: the whole list is a single block, and a copy of it is
        // returned.
        return new Vector<>(underlying);
    }

    @Override
    public int nbBlocks() {
        if(isEmpty())
            return 0;
        return 1;
    }

    @Override
    public int size() {
        return underlying.size();
    }

    @Override
    public boolean isEmpty() {
        return underlying.isEmpty();
    }

    @Override
    public void clear() {
        underlying.clear();
    }

    @Override
    public CacheMetrics getMetrics() {
        // A new instance is built on every call, so nothing recorded on it is kept and every
        // counter reads zero.
        return new DefaultMetrics();
    }

    @Override
    public Iterator<V> iterator() {
        return underlying.iterator();
    }

    @Override
    public Iterable<V> getLines() {
        return underlying;
    }

    @Override
    public long memoryUsage() {
        // The estimate is the first element's size times the count. For example, 40 bytes × 1000
        // elements gives 40000.
        if(isEmpty())
            return 0;
        /*
         * We assume here that all elements of the vector
         * are of the same order of size.
         */
        return Memory.estimateObjectSize(underlying.get(0))*underlying.size();
    }
}
