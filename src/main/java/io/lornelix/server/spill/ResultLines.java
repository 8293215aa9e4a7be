/*
 * Stores Results values keyed by ArrayByte in a SpillMap, one value per key, with put,
 * putIfAbsent, get and remove passed straight to the map. The first constructor lets
 * SpillMapFactory choose a spilling map or a plain or concurrent hash map from the spill option
 * and the parallel flag; the second forces a given map type. Either way this object becomes the
 * map's size evaluator. Iteration walks the map's key set and loads each value only when an
 * entry's getValue is called.
 */
package io.lornelix.server.spill;

import io.lornelix.collection.ArrayByte;
import io.lornelix.conf.ConfSpillOptions;
import io.lornelix.server.spill.metrics.CacheMetrics;
import io.lornelix.tree.Results;

import java.util.Iterator;

/**
 * Class which is used to store temporarily the results of a request. Depending on the spill options, the underlying map is either
 * kept in memory or able to spill to disk.
 *
 */
public class ResultLines implements AbstractResultLines<LineEntry>, SpillMap.SizeEvaluator<ArrayByte, Results> {

    private final SpillMap<ArrayByte, Results> map;

    /**
     * Only reported through isParallel; with the type-based constructor it does not affect which
     * map is built.
     */
    private final boolean parallel;

    public ResultLines(boolean parallel) {
        this.map = SpillMapFactory.create(ConfSpillOptions.SPILL_ENABLE, parallel);
        this.map.setSizeEvaluator(this);
        this.parallel = parallel;
    }
    
    public ResultLines(SpillMapFactory.Type type, boolean parallel){
    	this.map = SpillMapFactory.create(type);
    	this.map.setSizeEvaluator(this);
    	this.parallel = parallel;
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
	
	public void remove(ArrayByte key) {
		this.map.remove(key);
	}

	public void put(ArrayByte key, Results value) {
		this.map.put(key, value);
	}

	public Results putIfAbsent(ArrayByte key, Results value) {
		return this.map.putIfAbsent(key, value);
	}

	public Results get(ArrayByte key) {
		return this.map.get(key);
	}

	public boolean isParallel() {
		return this.parallel;
	}
	
	@Override
    public long getValueSize(ArrayByte key, Results value) {
        return value.getEstimatedSizeInMemory();
    }

    @Override
    public long getKeySize(ArrayByte arrayByte) {
        return arrayByte.getMemorySize();
    }
	
	/**
	 * Exposes the live map, so changes made through it are seen by this object as well.
	 */
	public SpillMap<ArrayByte, Results> getMap(){
		return this.map;
	}

    @Override
    public Iterable<LineEntry> getLines() {
        // Each call builds a new single-use iterable over the map's key set.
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
    public long sizeOfElementOnDisk(){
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

    class SingleLineEntry implements LineEntry{

        private final ArrayByte key;

        SingleLineEntry(ArrayByte key){
            this.key = key;
        }

        @Override
        public ArrayByte getKey() {
            return this.key;
        }

        @Override
        public Results getValue() {
            // Values are fetched through getNoCopy when requested, not while the keys are
            // iterated.
            return map.getNoCopy(this.key);
        }
    }

    private class LineIterable implements Iterable<LineEntry>{
        
        /**
         * Returned by every iterator() call, so one LineIterable can be traversed only once.
         */
        private final LineIterator iterator;
        
        public LineIterable(){
            this.iterator = new LineIterator();
        }
        
        @Override
        public Iterator<LineEntry> iterator() {
            return this.iterator;
        }
    }

    private class LineIterator implements Iterator<LineEntry> {

        private final Iterator<ArrayByte> keyIterator;

        public LineIterator(){
            this.keyIterator = map.keySet().iterator();
        }

        @Override
        public boolean hasNext() {
            return this.keyIterator.hasNext();
        }

        @Override
        public LineEntry next() {
            return new SingleLineEntry(this.keyIterator.next());
        }
    }
}
