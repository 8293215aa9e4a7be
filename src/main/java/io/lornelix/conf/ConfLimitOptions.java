/*
 * Declares the size and count limits for queries, loads, indexes and tables. Memory options are
 * documented and entered in megabytes but held in bytes. The static block converts each default
 * once, after all fields exist. Each override callback parses the new megabyte value, multiplies
 * it by 1024*1024 and stores the byte count as the override. Changing the index, table or
 * limited-table limit also resets the too-big load flag on every table of every schema, and high
 * result limits are logged as warnings.
 */
package io.lornelix.conf;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.VTable;

import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfLimitOptions {

	/**
	 * Used only by the two result-size callbacks to warn about high limits.
	 */
	static private final Logger LOGGER = LogManager.getLogger(ConfLimitOptions.class);

	//    Maximum size of memory, in character, for a SQL statement.
	@Documentation(category="Limits", subCategory="Query", type=Integer.class)
	public static final ConfOption QUERY_MAX =
			new ConfOption("query.max",
					100000,
					"Maximum character allowed for a SQL query.", true);

	/**
	 * Maximum size of memory for computing the results of a query.
	 */
	@Documentation(category="Limits", subCategory="Query", type=long.class)
	public static final ConfOption RESULT_MAX =
			new ConfOption("result.max_size.mb",
					512L,
					"Maximum size (in Mb) for computing results of a query.",
					v -> overrideResultMaxSize(v), true, ConfOption::displayBytesAsMB);

	/**
	 * Maximum size of memory for results of all SELECT queries.
	 *
	 */
	@Documentation(category="Limits", subCategory="Global", type=long.class)
	public static final ConfOption GLOBAL_RESULT_MAX =
			new ConfOption("global.result.max_size.mb",
					4096L,
					"Maximum size (in Mb) for computing results for all running queries.",
					v -> overrideGlobalResultMax(v),
					true,
					ConfOption::displayBytesAsMB
			);

	/**
	 * Maximum errors number for LOAD query.
	 */
	@Documentation(category="Limits", subCategory="Load", type=long.class)
	public static final ConfOption ERROR_MAX =
			new ConfOption("error.max",
					10000,
					"Maximum number of errors during a load."
					, true);

	/**
	 * Unlike ERROR_MAX, this one is built through the builder with withVisibleInShowConfig(false)
	 * and withDynamic(true).
	 */
	@Documentation(category="Limits", subCategory="Load", type=long.class)
	public static final ConfOption LOAD_LOG_ERROR_MAX =
			new ConfOption.ConfOptionBuilder("log.load.error.max",
					100,
					"Maximum number of log messages during a load.")
				.withVisibleInShowConfig(false)
				.withDynamic(true)
				.build();

	/**
	 * Maximum memory per index.
	 */
	@Documentation(category="Limits", subCategory="Index", type=long.class)
	public static final ConfOption INDEX_MAX_MEM =
			new ConfOption("index.memory.max_size.mb",
					1024,
					"Maximum size of an index (in Mb).",
					v -> overrideMaxIndexMem(v), false, ConfOption::displayBytesAsMB
			);

	/**
	 * Maximum memory per table, the sum of all its indexes.
	 */
	@Documentation(category="Limits", subCategory="Table", type=long.class)
	public static final ConfOption TABLE_MAX_MEM =
			new ConfOption("table.memory.max_size.mb",
					4096,
					"Maximum size of a table (in Mb), the size of all indexes of the table.",
					v -> overrideMaxTableMem(v),
					false,
					ConfOption::displayBytesAsMB
			);

	/**
	 * Maximum number of rows sent to the master node for an ORDER BY.
	 */
	@Documentation(category="Limits", subCategory="Query", type=Integer.class)
	public static final ConfOption QUERY_ORDERBY_MAX_ROWS =
			new ConfOption.ConfOptionBuilder("query.orderby.max_rows",
					100000, "Maximum number of rows to send during a ORDER BY operation to the master node")
				.withVisibleInShowConfig(false)
				.withMin(0L).withMax(Integer.MAX_VALUE).withDynamic(true).build();
	/**
	 * Maximum memory for a limited table.
	 */
	@Documentation(category="Limits", subCategory="Table", type=long.class)
	public static final ConfOption LIMITED_MAX_MEM =
			new ConfOption("limited.memory.max_size.mb",
					1024,
					"Maximum size of a limited table(in Mb).",
					v -> overrideLimitedIndexMem(v),
					false,
					ConfOption::displayBytesAsMB
			);
	/**
	 * Join memory.
	 */
	@Documentation(category="Limits", subCategory="Query", type=Integer.class)
			public static final ConfOption JOIN_MAX_MEM =
					new ConfOption("join.memory.max_size.mb",
							12,
							"Maximum size allocated for one line join computation(in Mb).",
							v -> overrideJoinMem(v),
							false,
							ConfOption::displayBytesAsMB
					);

	/**
	 * Its default goes through the same megabyte-to-byte step in the static block. The builder
	 * sets only a range of 0 to Integer.MAX_VALUE and a display function, with no change callback.
	 */
	@Documentation(category="Limits", subCategory="Load", type=Integer.class)
	public static final ConfOption INSERT_QUEUE_MEM_SIZE =
			new ConfOption.ConfOptionBuilder("insert.queue.mem.size.mb",
					256, "Maximum insert queue memory size (in Mb).")
					.withMin(0L).withMax(Integer.MAX_VALUE)
					.withDisplayFunction(ConfOption::displayBytesAsMB)
					.build();

	/**
	 * Maximum number of lines per chunk of a disk backed request result.
	 */
	@Documentation(category="Limits", subCategory="Query", type=Integer.class)
	public static final ConfOption REQUEST_RESULT_CHUNK_SIZE =
			new ConfOption("request.result.max.chunk.size",
					10000, "Maximum number of lines in each chunk used by disk backed " +
					"request-result-output.", true);

	/**
	 * Semaphore value for sending rows during a load.
	 */
	@Documentation(category="Limits", subCategory="Load", type=Integer.class)
	public static final ConfOption INSERT_QUEUE_NB_ROWS =

			new ConfOption.ConfOptionBuilder("insert.queue.nb_rows",
					1000, "Semaphore value to send rows during load")
					.withMin(0L).withMax(Integer.MAX_VALUE)
					.withVisibleInShowConfig(false)
					.build();

	// Defaults are given in Mb and stored in bytes
	static {
		// Static initialisers run in textual order, so this block runs after every field above.
		// Each getLong reads the megabyte default and replaces it with bytes, e.g. INDEX_MAX_MEM
		// 1024 becomes 1073741824.
		INDEX_MAX_MEM.setOverride(INDEX_MAX_MEM.getLong() * 1024L * 1024L);
		TABLE_MAX_MEM.setOverride(TABLE_MAX_MEM.getLong() * 1024L * 1024L);
		LIMITED_MAX_MEM.setOverride(LIMITED_MAX_MEM.getLong() * 1024L * 1024L);
		RESULT_MAX.setOverride(RESULT_MAX.getLong() * 1024L * 1024L);
		GLOBAL_RESULT_MAX.setOverride(GLOBAL_RESULT_MAX.getLong() * 1024L * 1024L);
		JOIN_MAX_MEM.setOverride(JOIN_MAX_MEM.getLong() * 1024L * 1024L);
		INSERT_QUEUE_MEM_SIZE.setOverride(INSERT_QUEUE_MEM_SIZE.getLong() * 1024L * 1024L);
	}

	/**
	 * Long.parseLong accepts the full long range of megabyte values. A non-numeric string throws
	 * NumberFormatException before any override is set.
	 */
	private static void overrideResultMaxSize(final String s) {
		final long bytes = Long.parseLong(s) * 1024L * 1024L;
		RESULT_MAX.setOverride(Long.toString(bytes));
		// The threshold is 10 GiB, or 10737418240 bytes. For example, "20480" gives 21474836480
		// bytes and triggers the warning, while the default 512 gives 536870912 and does not.
		if (bytes > 10L * 1024L * 1024L * 1024L) {
			LOGGER.warn("You are gonna use a maximum of more than 10GB of memory for result size (result.max_size.mb)");
		}
	}

	/**
	 * Integer.parseInt rejects values beyond the int range. The product is still computed in long
	 * because of the 1024L factors, so "4096" yields 4294967296 without int overflow. The flag
	 * reset runs only after the new override is stored.
	 */
	private static void overrideMaxIndexMem(final String s) {
		INDEX_MAX_MEM.setOverride(String.valueOf(Integer.parseInt(s) * 1024L * 1024L));
		resetTableCurrentLoadIsTooBig();
	}

	/**
	 * Converts the same way as overrideMaxIndexMem, e.g. "8192" gives 8589934592 bytes, then
	 * performs the same reset across all tables.
	 */
	private static void overrideMaxTableMem(final String s) {
		TABLE_MAX_MEM.setOverride(String.valueOf(Integer.parseInt(s) * 1024L * 1024L));
		resetTableCurrentLoadIsTooBig();
	}

	/**
	 * Mirrors overrideResultMaxSize with a 20 GiB threshold of 21474836480 bytes; the default 4096
	 * gives 4294967296 bytes and stays below it.
	 */
	private static void overrideGlobalResultMax(final String s) {
		final long bytes = Long.parseLong(s) * 1024L * 1024L;
		GLOBAL_RESULT_MAX.setOverride(Long.toString(bytes));
		if (bytes > 20L * 1024L * 1024L * 1024L) {
			LOGGER.warn("You are gonna use a maximum of more than 20GB of memory for global results size (global.result.max_size.mb)");
		}
	}

	/**
	 * Uses the same int parse and long conversion as the index and table limits, and also resets
	 * the load flag on all tables.
	 */
	private static void overrideLimitedIndexMem(final String s) {
		LIMITED_MAX_MEM.setOverride(String.valueOf(Integer.parseInt(s) * 1024L * 1024L));
		resetTableCurrentLoadIsTooBig();
	}

	/**
	 * Converts like the other limits but leaves tables alone; for comparison, the default 12
	 * becomes 12582912 bytes in the static block.
	 */
	private static void overrideJoinMem(final String s) {
		JOIN_MAX_MEM.setOverride(String.valueOf(Integer.parseInt(s) * 1024L * 1024L));
	}

	/**
	 * Flattens every schema into its virtual tables and each virtual table into its tables, then
	 * calls resetCurrentLoadIsTooBig on each one. When no schemas exist, the stream is empty and
	 * nothing happens.
	 */
	private static void resetTableCurrentLoadIsTooBig() {
		Schemas.getAll().stream().map(Schema::getAllVTables).flatMap(Collection::stream)
			.map(VTable::getTables).flatMap(Collection::stream)
			.forEach(table -> table.resetCurrentLoadIsTooBig());
	}

}
