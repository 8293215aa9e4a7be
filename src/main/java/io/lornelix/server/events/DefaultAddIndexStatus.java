/*
 * Tracks add-index progress reported by several nodes. update keeps each node's latest inserted
 * and total counts and adjusts the running sums by first subtracting that node's previous report,
 * so repeated reports from one node are not counted twice. For a dimension table the getters
 * divide the sums by the number of nodes that reported. The per-node maps and the flag are
 * transient, so a deserialized copy keeps only the sums.
 */
package io.lornelix.server.events;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultAddIndexStatus implements AddIndexStatus, Serializable {
	private static final Logger LOGGER = LogManager.getLogger(DefaultAddIndexStatus.class);
	
	private final transient Map<Integer, Long> insertByNode = new HashMap<>();
	private final transient Map<Integer, Long> totalByNode = new HashMap<>();
	
	private transient boolean isDimensionTable = false;
	
	private final AtomicLong totalInsert = new AtomicLong(0);
	private final AtomicLong totalLines = new AtomicLong(0);
	
	public DefaultAddIndexStatus() {
		
	}
	
	public DefaultAddIndexStatus(long totalInsert, long totalLines) {
		this.totalInsert.set(totalInsert);
		this.totalLines.set(totalLines);
	}
	
	@Override
	public long getTotalInsert() {
		if ( isDimensionTable ) {
			// Three nodes each reporting 100 inserts give a sum of 300 and a result of 100; the
			// max with 1 avoids dividing by zero before any report.
			return totalInsert.get() / Math.max(1, insertByNode.size());
		}
		return this.totalInsert.get();
	}
	
	@Override
	public long getTotalLines() {
		if ( isDimensionTable ) {
			return totalLines.get() / Math.max(1, totalByNode.size());
		}
		return this.totalLines.get();
	}

	public void setIsDimensionTable() {
		this.isDimensionTable = true;
	}
	
	@Override
	public void update(boolean isEnd, int inode, long inserted, long total) {
		synchronized (insertByNode) {
			Long i = insertByNode.get(inode);
			if ( i != null ) {
				totalInsert.addAndGet(-i);
				totalLines.addAndGet(-totalByNode.get(inode));
			}
			insertByNode.put(inode, inserted);
			totalByNode.put(inode, total);
		}
		long currentInserted = totalInsert.addAndGet(inserted);
		long currentTotal = totalLines.addAndGet(total);
		if ( LOGGER.isDebugEnabled() ) {
			LOGGER.debug("Progression " + ( ( currentInserted * 100 ) / ( currentTotal == 0 ? 1 : currentTotal) ) + "%, " + currentInserted + " lines on " + currentTotal );
		}
		
		if ( isEnd ) {
			LOGGER.info("Add Index completion : " + currentInserted + " lines on " + currentTotal );
		}
	}
	


}
