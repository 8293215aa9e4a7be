/*
 * Holds the outcome of one stream fetch, filled in while the result set is read. It records how
 * many INSERT rows were submitted, whether any row was read, the partitions named by DELETE rows,
 * whether a full synchronization is needed, and the last error recorded. The public getters expose
 * these to callers of FetchStreamMasterOperation.execute.
 */
package io.lornelix.server.operation.synchronize.stream;

import io.lornelix.file.PartFile;
import io.lornelix.server.Client;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FetchStreamResult {

	private static final Logger LOGGER = LogManager.getLogger(FetchStreamResult.class);

	private final Set<PartFile.Partition> partitionsToDelete = new HashSet<>();

	/**
	 * Counts INSERT rows handed to the session, not inserts confirmed by nodes.
	 */
	private long linesAdded = 0;

	private boolean somethingRead = false;

	private boolean needFullSynchronization = false;

	private Exception exception = null;

	void incrementLinesAdded() {
		linesAdded += 1;
	}

	void addPartitionsToDelete(List<PartFile.KeyValue> partitions) {
		partitionsToDelete.add(new PartFile.Partition(partitions));
	}

	void setSomethingRead() {
		somethingRead = true;
	}

	void setNeedFullSynchronization() {
		needFullSynchronization = true;
	}

	/**
	 * Replaces any earlier error, so only the last one is kept.
	 */
	void setError(Exception e) {
		this.exception = e;
	}

	/**
	 * Only ClientRestartException is recorded; other exceptions passed here are ignored and leave
	 * hasError false.
	 */
	void handleLineInsertError(Exception e) {
		if (e instanceof Client.ClientRestartException) {

			LOGGER.error("Synchronize failure due to node down, client will restart...",e);

			setError(e);
		}
	}

	Exception error() {
		return exception;
	}

	boolean hasError() {
		return null != exception;
	}

	public Set<PartFile.Partition> partitionsToDelete() {
		return partitionsToDelete;
	}

	public long linesAdded() {
		return linesAdded;
	}

	public boolean somethingRead() {
		return somethingRead;
	}

	public boolean needFullSynchronization() {
		return needFullSynchronization;
	}
}
