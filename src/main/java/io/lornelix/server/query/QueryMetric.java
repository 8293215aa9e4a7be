/*
 * Holds one query's figures: freeze time from freezeStart and freezeStop pairs measured with
 * nanoTime, lines read from buckets, evictions, memory and disk usage, and a big-index flag. Only
 * the line counter is atomic; the other fields are plain.
 */
package io.lornelix.server.query;

import java.util.concurrent.atomic.AtomicLong;

public class QueryMetric {

	/**
	 * Marks that no freeze is in progress.
	 */
	private final static long NO_FREEZE_START = -1;

	private long freezeStart = NO_FREEZE_START;
	private long freezeDuration = 0L;
	private final AtomicLong readLinesFromBuckets = new AtomicLong();
	private long nbEvictions = 0L;
	private long memoryUsage = 0L;
	private long diskUsage = 0L;

	private boolean useBigIndex;

	public void freezeStart(){
		freezeStart = System.nanoTime();
	}

	public void freezeStop(){
		// Adds the elapsed time since freezeStart and resets the start to the no-freeze marker.
		freezeDuration = freezeDuration + ( System.nanoTime() - freezeStart );
		freezeStart = NO_FREEZE_START;
	}

	public void setNbEvictions( long nbEvictions ) {
		this.nbEvictions = nbEvictions;
	}

	public void setMemoryUsage( long memoryUsage ) {
		this.memoryUsage = memoryUsage;
	}

	public void setDiskUsage( long diskUsage ) {
		this.diskUsage = diskUsage;
	}

	public void incrementBucketLines(){
		this.readLinesFromBuckets.incrementAndGet();
	}

	public void useBigIndex( boolean b ) {
		this.useBigIndex = b;
	}

	public boolean useBigIndex(){
		return useBigIndex;
	}

	public long getFreezeDuration(){
		// Includes a freeze still in progress; 3 ms already stored plus a freeze begun 2 ms ago
		// gives 5 ms, in nanoseconds.
		long pendingFreezeDuration = ( NO_FREEZE_START == freezeStart ? 0 : ( System.nanoTime() - freezeStart ) );
		return freezeDuration + pendingFreezeDuration;
	}

	public AtomicLong getReadLinesFromBuckets() {
		return readLinesFromBuckets;
	}

	public long getNbEvictions(){
		return nbEvictions;
	}

	public long getMemoryUsage(){
		return memoryUsage;
	}

	public long getDiskUsage(){
		return diskUsage;
	}
}
