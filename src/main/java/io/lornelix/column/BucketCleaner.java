/*
 * Singleton, driven by Quartz, that deletes old bucket directories some time after they are
 * registered. add records a path with its index identity and the current time under a lock on the
 * set. Every minute CleanerJob takes the entries older than two minutes out of the set while
 * holding the lock, then drops them after releasing it. An entry is not dropped when its table
 * still exists with a different creation date; it is already out of the set, so it is never
 * retried.
 */
package io.lornelix.column;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.util.Scheduling;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.ScheduleBuilder;
import org.quartz.SimpleScheduleBuilder;

public class BucketCleaner extends Scheduling {
	/**
	 * Minimum wall-clock time, in milliseconds, between add and deletion (two minutes).
	 */
	private static final int PAUSE_BEFORE_OLD_BUCKET = 120000;

	private static final Logger LOGGER = LogManager.getLogger(BucketCleaner.class);

	private final static String TRIGGER_GROUP = "Cleaners";
	private final static String TRIGGER_NAME = "bucket";

	/**
	 * Guarded by synchronizing on the set itself. OldBucket does not override equals, so adding
	 * the same path twice gives two entries.
	 */
	private final Set<OldBucket> buckets = new HashSet<>();

	/**
	 * Scheduling starts on construction; the holder class creates the instance on the first
	 * getInstance call.
	 */
	private BucketCleaner() {
		super(TRIGGER_GROUP, TRIGGER_NAME, CleanerJob.class);
		schedule();
	}

	public static BucketCleaner getInstance() {
		return BucketCleanerHolder.INSTANCE ;	
	}

	private static class BucketCleanerHolder {
		private static final BucketCleaner INSTANCE = new BucketCleaner();
	}

	
	public void add(String bucketPath, String schemaName, String vtableName, String indexName, LocalDateTime indexCreationTimestamp) {
		synchronized (buckets) {
			buckets.add(new OldBucket(bucketPath, schemaName, vtableName, indexName, indexCreationTimestamp));
		}						
	}

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	@Override
	protected ScheduleBuilder getSchedule() {
		// Fires every 60000 ms forever; a missed firing runs as soon as possible.
		return SimpleScheduleBuilder.
				simpleSchedule().
				withIntervalInMilliseconds(60000).
				repeatForever().
				withMisfireHandlingInstructionFireNow();		
	}

	public static class CleanerJob implements Job {

		@Override
		public void execute(JobExecutionContext context) throws JobExecutionException {
			Set<OldBucket> buckets = BucketCleaner.getInstance().buckets;
			List<OldBucket> toDelete;
			synchronized (buckets) {
				toDelete = buckets.stream().filter(OldBucket::canDelete).collect(Collectors.toList());
				if (!toDelete.isEmpty()) {
					LOGGER.info(String.format("Deleting %d old bucket files", toDelete.size()));
				}
				buckets.removeAll(toDelete);
			}

			// Runs outside the lock, so add is not blocked by file deletion.
			toDelete.stream().forEach(OldBucket::delete);
		}

	}


	private final static class OldBucket {

		private final String schemaName;
		private final String vtableName;
		private final String indexName;
		private final String path;
		private final long timestamp;
		private final LocalDateTime indexCreationtimestamp;

		public OldBucket(String path, String schemaName, String vtableName, String indexName, LocalDateTime indexCreationTimestamp) {
			this.path = path;
			this.timestamp = new Date().getTime();
			this.schemaName = schemaName;
			this.vtableName = vtableName;
			this.indexName = indexName;
			this.indexCreationtimestamp = indexCreationTimestamp;
		}

		public boolean canDelete() {
			return new Date().getTime() - timestamp > PAUSE_BEFORE_OLD_BUCKET;			
		}


		/**
		 * Skips the drop only when schema, vtable and table all exist and the table's creation
		 * date differs from the recorded one; if any lookup gives null the directory is dropped.
		 * An IOException is logged and the entry is lost.
		 */
		public void delete() {
			try {
				Schema schema = Schemas.get(schemaName);
				if (schema != null) {
					VTable vtable = schema.get(vtableName);
					if (vtable != null) {
						Table table = vtable.getTable(indexName);
						if (table != null) {	
							if (!Objects.equals(table.getCreationDate(), indexCreationtimestamp)) return;
						} 
					}
				}
				Bucket.drop(path);
			} catch 
			(IOException ex) {
				LOGGER.info("Unable to drop old bucket while compacting ("+path+")");
			}
		}

	}
}
