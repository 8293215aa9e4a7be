/*
 * Base for exporters that write one index partition into size-limited split files. open records
 * the partition, resets the split counters, creates folder/schema/table/part-N and starts split 0.
 * Subclass write methods pass each row's estimated size to trySplit, which closes the current
 * writer and opens the next split when the configured limit would be exceeded. outputPath,
 * splitCurrent and splitSize carry this state between calls.
 */
package io.lornelix.export.storage;

import io.lornelix.Index;
import io.lornelix.VTable;
import io.lornelix.conf.ConfStorageOptions;
import io.lornelix.file.IO;
import io.lornelix.server.ClientChannel;
import io.lornelix.tree.Line;
import io.lornelix.tree.RefTree;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ExportStorage implements Closeable {

	private static final Logger LOGGER = LogManager.getLogger(ExportStorage.class);

	/**
	 * Filled by subclass constructors with one entry per exported column, in column order.
	 */
	protected final List<RefTree> references = new ArrayList<>();
	protected String destinationFolder;
	protected int ipart;

	/**
	 * Numero of the current split
	 */
	protected int splitCurrent = 0;

	/**
	 * Size of the current split
	 */
	protected long splitSize = 0;
	protected String outputPath;

	public static String getExportDirectory(String destinationFolder, VTable table) {
		StringBuilder sb = new StringBuilder();
		sb.append(destinationFolder) //
				.append("/").append(table.getSchema().getName()) //
				.append("/").append(table.getName());
		return sb.toString();
	}

	/**
	 * Example: "/out", schema s, table t, part 2 gives "/out/s/t/part-2".
	 */
	public static String getPartitionDirectory(String destinationFolder, VTable table, int part) {
		return ExportStorage.getExportDirectory(destinationFolder, table) + "/part-" + part;
	}

	public String getPartitionFile(String folder, int index) {
		return getPartitionFile(folder, index, 0);
	}

	/**
	 * Example: folder F, index 2, split 0 for CSV gives "F/backup-partition-2-split-0.csv.gz".
	 */
	public String getPartitionFile(String folder, int index, int split) {
		StringBuilder sb = new StringBuilder();
		sb.append(folder).append("/backup-partition-").append(index).append("-split-").append(split).append(getFileExtension());
		return sb.toString();
	}

	protected String createDirectory(String destinationFolder, Index index) throws IOException {
		String dir = ExportStorage.getPartitionDirectory(destinationFolder, index.table.vtable, index.ipart);
		IO.mkdirIfNotExists(dir);
		return dir;
	}

	public String getFileExtension() {
		return getType().getExtension();
	}

	public String getSeparator() {
		return getType().getSeparator();
	}

	/**
	 * Must be called before write. The counters are reset so each partition numbers its splits
	 * from 0.
	 */
	public void open(String destinationFolder, Index index) throws IOException {
		ipart = index.ipart;
		splitCurrent = 0;
		splitSize = 0;
		this.destinationFolder = createDirectory(destinationFolder, index);
		createNewPartitionSplit();
	}

	public abstract ExportType getType();

	protected abstract void initWriter(String outputPath) throws IOException;

	public abstract void write(Line line, int irow) throws IOException;

	/**
	 * A limit below 0 disables splitting. Example: limit 100, splitSize 90, row 20 gives 110 >
	 * 100, so a new file starts and splitSize ends at 20. A single row larger than the limit
	 * starts a new split even when the current one is empty.
	 */
	public void trySplit(long currentSize) throws IOException {
		long maxSizeConf = ConfStorageOptions.EXPORT_PARTITION_SIZE.getLong();

		if (maxSizeConf > -1 && currentSize + splitSize > maxSizeConf) {
			String size = FileUtils.byteCountToDisplaySize(splitSize);
			String maxSize = FileUtils.byteCountToDisplaySize(maxSizeConf);
			if (LOGGER.isInfoEnabled()) {
				// splitCurrent has already been post-incremented, so splitCurrent - 1 is the
				// number of the split being left.
				LOGGER.info(String.format("%s (size: %s) reached max size (%s): split #%d", outputPath, size, maxSize, (splitCurrent - 1)));
			}
			createNewPartitionSplit();
			splitSize = 0;
		}
		splitSize += currentSize;
	}

	/**
	 * The name uses the current counter before incrementing it. An empty file is created for
	 * non-Parquet types. close() ends the previous writer, which does nothing on the first call,
	 * before initWriter opens the new path.
	 */
	protected void createNewPartitionSplit() throws IOException {
		outputPath = getPartitionFile(destinationFolder, ipart, splitCurrent++);
		if (!IO.fileExists(outputPath) && getType() != ExportType.PARQUET) {
			ClientChannel clientChannel = IO.create(outputPath);
			clientChannel.close();
		}
		close();
		initWriter(outputPath);
	}

}
