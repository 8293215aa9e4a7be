/*
 * List contract for result rows that may keep part of their contents on disk, with block-wise
 * access added. Disk counts default to 0 for implementations that stay in memory.
 */
package io.lornelix.server.spill;

import java.util.ArrayList;
import java.util.List;

public interface SpillList<V> extends AbstractResultLines<V>{

	public boolean canSpillToDisk();

	public boolean add(V value);

	public boolean addAll(List<V> values);
	
	public V get(int index);

	public List<V> subList(int fromIndex, int toIndex);
	
	public List<V> subBlockList(int blockIndex);
	
	public int nbBlocks();

	default public List<V> toList(){
		// An empty list yields a new empty ArrayList without calling subList; otherwise the full
		// range 0 to size() is requested through subList.
		return this.isEmpty() ? new ArrayList<>(0) : this.subList(0, this.size());
	}

	public int size();

	public boolean isEmpty();
	
	default public long diskUsage(){
		return 0L;
	}

    default public long sizeOfElementOnDisk(){
        return 0L;
    }

    public long memoryUsage();

    default public long numberOfEvictionOnDisk() {
		return 0L;
	}

}
