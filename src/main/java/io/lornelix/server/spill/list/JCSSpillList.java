package io.lornelix.server.spill.list;

import com.google.common.annotations.VisibleForTesting;

import io.lornelix.memory.Memory;
import io.lornelix.server.spill.SpillList;
import io.lornelix.server.spill.SpillMap;
import io.lornelix.server.spill.metrics.CacheMetrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * SpillList extension based on {@link SpillMap}.
 *
 * This class leverages a {@link SpillMap} to store the list of elements.
 * The threshold controls the number of elements per cache line.
 *
 * In order to keep the implementation simple, we assume no lines are removed
 * from the list. The clear method erases all the elements and resets the
 * index counters.
 *
 * @param <V> Serializable data stored
 */
public class JCSSpillList<V> implements SpillList<V> {
    private final ReentrantReadWriteLock lock;
    private final SpillMap<Integer, JCSList<V>> underlying;
    private final int threshold;
    /**
     * Index of the block currently being filled. It moves on only once that block holds threshold
     * elements.
     */
    private volatile int block;
    private volatile int size;
    /**
     * Estimated bytes per block index, kept here so ListSizeEvaluator can report a block's size
     * without measuring it.
     */
    private final Map<Integer, Long> blockSize;

    public JCSSpillList(final SpillMap<Integer, JCSList<V>> underlying, final int threshold) {
        this.lock = new ReentrantReadWriteLock();
        this.block = 0;
        this.size = 0;
        this.blockSize = new HashMap<>();

        this.underlying = underlying;
        this.threshold = threshold;
        // The map's size for a block is taken from blockSize rather than from the JCSList itself.
        this.underlying.setSizeEvaluator(new ListSizeEvaluator<>());
    }

    @Override
    public boolean canSpillToDisk() {
        return underlying.canSpillToDisk();
    }

    /**
     * Threads can write on the list only one by one using
     * the write lock.
     * This method puts a value in the list. If the current cache
     * line is full, a new cache line is created. If not,
     * we retrieve the current cache line, add the value to it and
     * put it again in the cache.
     *
     * @param value Element of type V
     * @return true if the value has been added
     */
    @Override
    public boolean add(final V value) {
        lock.writeLock().lock();
        try {
            JCSList<V> current;
            // A size that is a multiple of threshold means the list is empty or the previous block
            // is full, so a fresh block is started. For example, with threshold 100, sizes 0 and
            // 100 start blocks 0 and 1.
            if(this.size%threshold == 0)
                current = new JCSList<>();
            else
                current = underlying.get(this.block);

            current.add(value);
            this.size++;

            // Updated before the put so that the block's recorded size already includes this value
            // when it is stored.
            updateSize(value);

            // The block is stored again after every add, so the map holds the updated list with
            // its current size.
            underlying.put(this.block, current);

            // Advance once the block is full. With threshold 100, the 100th add fills block 0 and
            // block becomes 1.
            if(this.size%threshold == 0)
                block++;
        } finally {
            lock.writeLock().unlock();
        }
        return true;
    }

    @Override
    public boolean addAll(final List<V> values) {
        // Each element takes the write lock separately, so adds from other threads can fall
        // between these elements.
        for(V e : values)
            add(e);
        return true;
    }

    /**
     * Concurrent gets are made possible with the use of
     * a read lock.
     *
     * This method computes the block and line value to
     * retrieve the current element. Elements are put in
     * the underlying spill map using the index of the
     * block.
     *
     * The value is extracted from the underlying list
     * at the exact position.
     *
     * @param position Retrieve the element at the position
     * @return The element of type V, or null if its block is not present in the cache
     */
    @Override
    public V get(final int position) {
        lock.readLock().lock();
        try {
            // With threshold 100, position 250 maps to block 2, line 50.
            final int block = getBlock(position);
            final int line = getLine(position);

            final JCSList<V> listFromCache = getList(block);
            if(listFromCache == null)
                return null;
            return listFromCache.get(line);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * This method creates a sub list from a given start and end point.
     * The underlying list is made of a series of JCSList stored at a
     * block identifier.
     *
     * We get the starting block and line based on the threshold.
     * The sub list is read while holding the read lock.
     *
     * @param from Index of the first element in the sub list
     * @param end Index of the last element in the sub list, this value is not included
     * @return A list of elements
     */
    @Override
    public List<V> subList(final int from, int end) {
        // Checked before the read lock is taken.
        if(isEmpty())
            return Collections.emptyList();

        lock.readLock().lock();
        try {
            return doSubList(from, end);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public List<V> subBlockList(final int block) {
        // Read under the read lock. A copy of the block's list is returned.
        lock.readLock().lock();
        try {
            final JCSList<V> list = getList(block);
            if(list == null)
                return Collections.emptyList();
            return new ArrayList<>(list.getList());
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public int nbBlocks() {
        if(isEmpty())
            return 0;
        // With threshold 100, size 200 gives block 2 and 2 blocks; size 250 gives 2 + 1 = 3
        // blocks.
        if(size%threshold == 0)
            return this.block;
        return this.block + 1;
    }

    private List<V> doSubList(final int from, int to) {
        if(from < 0 || from > to)
            throw new IllegalArgumentException("Boundaries of this list are 0 - " + size + ". You can't read from " + from + " to " + to);
        // An end past the last element is clamped to size.
        if(to > size)
            to = size;
        // Equal bounds return an empty list.
        if(from == to)
            return Collections.emptyList();

        final int startBlock = getBlock(from);
        final int startLine = getLine(from);
        final int toBlock = getBlock(to);
        final int toLine = getLine(to);

        final List<V> startList = getList(startBlock).getList();
        // Both bounds fall in one block. The end is clamped to that block's length.
        if(startBlock == toBlock)
            return new ArrayList<>(startList.subList(startLine, toLine >= startList.size() ? startList.size() : toLine));

        // The end is the first line of the next block. For example, from 30 to 100 with threshold
        // 100 takes lines 30–99 of block 0.
        if(toLine == 0 && toBlock - startBlock == 1)
            return new ArrayList<>(startList.subList(startLine, startList.size()));

        return subList(startList, startBlock, startLine, toBlock, toLine);
    }

    /**
     * This method exists to facilitate testing
     * @return the underlying spill map
     */
    @VisibleForTesting
    SpillMap<Integer, JCSList<V>> getUnderlying() {
        return this.underlying;
    }

    private List<V> subList(final List<V> startList, final int startBlock, final int startLine, final int toBlock, final int toLine) {
        final List<V> results = new ArrayList<>();

        /*
         * Add the elements of the starting block from the starting line
         * to the end of that block.
         */
        results.addAll(startList.subList(startLine, startList.size()));

        // Blocks strictly between the start block and the end block are copied whole.
        for(int i=startBlock+1; i<toBlock; i++)
            results.addAll(getList(i).getList());

        /*
         * Add the first toLine elements of the last block.
         */
        if(toLine > 0) {
            final List<V> toList = getList(toBlock).getList();
            results.addAll(toList.subList(0, toLine));
        }

        return results;
    }

    @Override
    public int size() {
        return this.size;
    }

    @Override
    public long numberOfEvictionOnDisk() {
        return this.underlying.numberOfEvictionOnDisk();
    }

    @Override
    public long diskUsage() {
        return this.underlying.diskUsage();
    }

    @Override
    public long sizeOfElementOnDisk() {
        return this.underlying.sizeOfElementOnDisk();
    }

    /**
     * The size of this can be evaluated as being the size
     * of the underlying in memory cache.
     *
     * @return the memory usage of the underlying cache
     */
    @Override
    public long memoryUsage() {
        return this.underlying.memoryUsage();
    }

    @Override
    public boolean isEmpty() {
        return size == 0;
    }

    @Override
    public void clear() {
        // Counters are reset so the next add starts again at block 0.
        lock.writeLock().lock();
        try {
            this.underlying.clear();
            this.size = 0;
            this.block = 0;
            this.blockSize.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public CacheMetrics getMetrics() {
        return this.underlying.getMetrics();
    }

    private int getBlock(final int position) {
        return position / threshold;
    }

    private int getLine(final int position) {
        return position % threshold;
    }

    /**
     * The block stored under its index. A block read back from disk is not copied to memory, so
     * reading a spilled list does not push the other blocks out.
     *
     * @return the block, or null if the map doesn't hold it
     */
    private JCSList<V> getList(final int block) {
        return underlying.getNoCopy(block);
    }

    @Override
    public Iterable<V> getLines() {
        return new JCSSpillListIterable(this);
    }

    @Override
    public Iterator<V> iterator() {
        return new JCSSpillListIterator(this);
    }

    private void updateSize(final V value) {
        final long valueSize = Memory.estimateObjectSize(value);
        Long currentSizeOfTheBlock = blockSize.getOrDefault(this.block, 0L);
        currentSizeOfTheBlock += valueSize;
        blockSize.put(this.block, currentSizeOfTheBlock);
    }

    /**
     * The single iterator is created once and handed out on every call, so the Iterable can be
     * traversed only once.
     */
    private class JCSSpillListIterable implements Iterable<V> {
        private final JCSSpillListIterator iterator;

        private JCSSpillListIterable(final JCSSpillList<V> list) {
            this.iterator = new JCSSpillListIterator(list);
        }

        @Override
        public Iterator<V> iterator() {
            return this.iterator;
        }
    }

    private class JCSSpillListIterator implements Iterator<V> {
        private final JCSSpillList<V> underlying;
        private int current;

        private JCSSpillListIterator(final JCSSpillList<V> underlying) {
            this.underlying = underlying;
            this.current = 0;
        }

        @Override
        public boolean hasNext() {
            // Reads size at each call, so elements added during iteration are also visited.
            return this.current < underlying.size;
        }

        @Override
        public V next() {
            // Each element takes the read lock on its own through get.
            final V element = get(current);
            this.current++;
            return element;
        }
    }

    private class ListSizeEvaluator<V> implements SpillMap.SizeEvaluator<Integer, JCSList<V>> {
        @Override
        public long getValueSize(final Integer key, final JCSList<V> values) {
            return blockSize.getOrDefault(key, 0L);
        }

        @Override
        public long getKeySize(final Integer key) {
            // Every key is counted as the size of an Integer object.
            return Memory.INTEGER_CLASS_SIZE;
        }
    }
}
