/*
 * Thread-safe counters for a scan, each updated through an atomic add, under an optional label.
 * Times come in as nanoseconds and are truncated to whole milliseconds on each call, so 1,500,000
 * ns adds 1 and any call under 1 ms adds 0. dump writes all counters in one info message with
 * grouping separators, pairing selected counts with totals.
 */
package io.lornelix.column;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Logger;

public class BucketStats {
	
	private final String name;
	public BucketStats() {
		this("");
	}
	public BucketStats(String name) {
		this.name = name;
	}
	/**
	 * Per-event counters, each raised by one for every call to the method of the same name.
	 */
	private final AtomicInteger rowFile = new AtomicInteger(0);
	private final AtomicInteger rowScanned = new AtomicInteger(0);
	private final AtomicInteger pageScanned = new AtomicInteger(0);
	private final AtomicInteger rowSkipped = new AtomicInteger(0);
	private final AtomicLong indexScanning = new AtomicLong(0);
	private final AtomicLong kstoreScanning = new AtomicLong(0);

	
	/**
	 * indexLines and buckets are totals, and the Selected fields are the subsets kept; dump prints
	 * them as "selected on total".
	 */
	private final AtomicLong indexLines = new AtomicLong(0);
	private final AtomicLong indexLinesSelected = new AtomicLong(0);

	private final AtomicLong buckets = new AtomicLong(0);
	private final AtomicLong bucketsSelected = new AtomicLong(0);

	public void rowScanned() {
		this.rowScanned.incrementAndGet();
	}

	public void pageScanned() {
		this.pageScanned.incrementAndGet();
	}
	
	public void rowSkipped() {
		this.rowSkipped.incrementAndGet();
	}
	public void rowFile() {
		this.rowFile.incrementAndGet();
	}
	public void indexScanning(long nano) {
		this.indexScanning.addAndGet(nano/(1000*1000));		
	}
	
	public void kstoreScanning(long nano) {
		this.kstoreScanning.addAndGet(nano/(1000*1000));		
	}
	
	public void indexLines(long count) {
		this.indexLines.addAndGet(count);
	}
	
	
	public void buckets(long count) {
		this.buckets.addAndGet(count);
	}
	
	public void indexLinesSelected(long count) {
		this.indexLinesSelected.addAndGet(count);
	}
	
	public void bucketsSelected(long count) {
		this.bucketsSelected.addAndGet(count);
	}
	
	
	public void dump(Logger logger) {
		logger.info(String.format(
				"[%s] Buckets stats \n \t index lines : %,d on %,d \n \t buckets : %,d on %,d \n \t  row files : %,d \n\tpage scanned : %,d \n \t row scanned : %,d \n \t row skipped : %,d \n \t index scanning : %,d ms \n \t bucket scanning : %,d ms, ", 
				name, 
				indexLinesSelected.get(), indexLines.get(),
				bucketsSelected.get(), buckets.get(),
				rowFile.intValue(),pageScanned.intValue(), rowScanned.intValue(), rowSkipped.intValue(), indexScanning.longValue(), kstoreScanning.longValue()));
	}
}
