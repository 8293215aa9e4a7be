package io.lornelix.server.operation.synchronize;

import io.lornelix.file.PartFile;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL parameters for synchronize.
 */
public class SynchronizeParameters {

	/**
	 * Values of partitions.
	 */
	private final List<PartFile.KeyValue> dataPartition = new ArrayList<>();

	/**
	 * If set, do the full source (all partitions) .
	 */
	private boolean all = false;

	/**
	 * Partitions accumulate in the order the SQL gives them; duplicates are kept.
	 */
	public void addDataPartition(PartFile.KeyValue kv) {
		dataPartition.add(kv);
	}

	/**
	 * Returns the live list. An empty list with all unset selects the stream path where it is
	 * supported.
	 */
	public List<PartFile.KeyValue> getDataPartition() {
		return dataPartition;
	}

	public boolean isAll() {
		return all;
	}

	public void setAll(final boolean all) {
		this.all = all;
	}
}
