/*
 * Saves objects to disk and reads them back as files in one swap directory, and does nothing when
 * the big index is disabled. Each instance names its files as prefix-part-name under the current
 * directory, so instances sharing a prefix but not a part number never collide. The static methods
 * manage that directory: init optionally wipes it and then recreates it, updatePath wipes the old
 * one and creates the new one, and clean deletes files by name prefix. The start and end methods
 * only record nanoTime stamps, which the two getters turn into elapsed milliseconds.
 */
package io.lornelix;

import io.lornelix.collection.HMap;
import io.lornelix.conf.ConfStorageOptions;
import io.lornelix.server.query.BigIndexQueries;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Swap {

	private static final Logger LOGGER = LogManager.getLogger(Swap.class);

	public static final String COUNTD_AGGREGATE = "hrows.agg.bits";

	/**
	 * Mutable and read through getPath on every file name, so updatePath redirects all existing
	 * instances at once.
	 */
	private static String SWAP_DIRECTORY = ConfStorageOptions.BIG_INDEX_SWAP_PATH.getString();

	private long startLoadTime, endLoadTime;
	private long startWriteTime, endWriteTime;
	private final String prefix;

	/**
	 * Returns null when the big index is disabled, so callers must check for null before use.
	 */
	public static Swap create(final String prefix, int part) {
		if (!BigIndexQueries.BIG_INDEX_ENABLE) {
			return null;
		}
		return new Swap(prefix, part);
	}

	private Swap(String prefix, int part) {
		// For example, prefix "q" and part 3 give "q-3", so name "rows" maps to file "q-3-rows".
		this.prefix = prefix + "-" + part;
	}

	public static String getPath() {
		return SWAP_DIRECTORY;
	}

	public static void updatePath(final String path) {
		if (!BigIndexQueries.BIG_INDEX_ENABLE) {
			return;
		}
		// The old directory is deleted before the path switches, so swapped files are discarded
		// rather than moved, and the new directory is created afterwards.
		cleanAll();
		SWAP_DIRECTORY = path;
		create();
	}

	public void startSwap() {
		startWriteTime = System.nanoTime();
	}

	public void endSwap() {
		endWriteTime = System.nanoTime();
	}

	public void startUnswap() {
		startLoadTime = System.nanoTime();
	}

	public void endUnswap() {
		endLoadTime = System.nanoTime();
	}

	/**
	 * @return false when the data could not be written, so the caller keeps it in memory
	 */
	public boolean swap(final Object data, final String name) {
		// Null data removes any earlier file and still counts as success, so a later unswap of
		// that name returns null.
		if (data == null) {
			File file = new File(getFilename(name));
			file.delete();
			return true;
		}
		// Uses Java serialization, so data must be Serializable; otherwise writeObject throws an
		// IOException, which is logged and reported as false.
		try (ObjectOutputStream fos = new ObjectOutputStream(
				new BufferedOutputStream(new FileOutputStream(getFilename(name))))) {
			fos.writeObject(data);
			return true;
		} catch (IOException e) {
			LOGGER.error("Unable to swap data on disk (" + name + ")", e);
			return false;
		}
	}

	public long getSwapLoadingTime() {
		// Integer division from nanoseconds to milliseconds truncates, e.g. 2,500,000 ns gives 2;
		// the result only makes sense after both startUnswap and endUnswap ran.
		return (endLoadTime - startLoadTime) / 1000000;
	}

	public long getSwapTime() {
		return (endWriteTime - startWriteTime) / 1000000;
	}

	public <T> T unswap(final String name) {
		File file = new File(getFilename(name));
		if (!file.exists()) {
			return null;
		}
		try (ObjectInputStream is = new ObjectInputStream(
				new BufferedInputStream(new FileInputStream(getFilename(name))))) {
			// Unchecked cast: a wrong type surfaces as ClassCastException at the caller's
			// assignment, not here.
			return (T) is.readObject();
		} catch (IOException | ClassNotFoundException e) {
			LOGGER.error("Unable to unswap data from disk (" + name + ")", e);
			return null;
		}
	}

	public void unswapAsHMap(final String name, final HMap map) {
		if (map == null) {
			return;
		}
		File file = new File(getFilename(name));
		// Reads the raw stream format that HMap.load expects rather than Java serialization; a
		// missing file or read failure is only logged, never thrown.
		try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			map.load(dis);
		} catch (IOException e) {
			LOGGER.error("Unable to load swap data from disk (" + name + ")", e);
		}
	}

	private static void create() {
		File file = new File(getPath());
		if (!file.exists()) {
			boolean result = file.mkdirs();
			if (!result) {
				LOGGER.error("Unable to create directory (" + getPath() + ")");
			}
		}
	}

	public static void clean(final String prefix) {
		if (!BigIndexQueries.BIG_INDEX_ENABLE) {
			return;
		}
		// Every instance file starts with prefix-part-, so passing the creation prefix removes the
		// files of all parts.
		for (File file : new File(getPath()).listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return name != null && name.startsWith(prefix);
			}
		})) {
			file.delete();
		}
	}

	public static synchronized void init(boolean clean) {
		if (!BigIndexQueries.BIG_INDEX_ENABLE) {
			return;
		}
		if (clean) {
			// deleteDirectory removes the directory itself, which is why create must follow.
			cleanAll();
		}
		create();
	}

	public static synchronized void init() {
		init(true);
	}

	public static void cleanAll() {
		try {
			FileUtils.deleteDirectory(new File(getPath()));
		} catch (IOException e) {
			LOGGER.error("Unable to delete swap directory", e);
		}
	}

	private String getFilename(final String name) {
		return getPath() + "/" + prefix + "-" + name;
	}
}
