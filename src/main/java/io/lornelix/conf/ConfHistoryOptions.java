/*
 * Declares the logging, query-history and Hive log options as ConfOption constants. LOG_LEVEL is
 * the only one with a change callback. When its value changes, updateLogLevel looks the name up as
 * a log4j Level, applies that level to every logger, and records the normalised name as the
 * option's override.
 */
package io.lornelix.conf;

import io.lornelix.Base;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;

public class ConfHistoryOptions {
	@Documentation(category="Logs", type=String.class)
	public static final ConfOption LOG_DIR =
				new ConfOption("log.dir",
								"/var/log/stardata/log",
								"Log directory.");

	@Documentation(category="Logs", type=Integer.class)
	public static final ConfOption LOG_INSERT =
			new ConfOption("log.insert",
					1000000,
					"Log message every N inserts.",
					true);

	/**
	 * possibleValues lists the standard log4j level names. The lambda hands each new value to
	 * updateLogLevel instead of storing it as given.
	 */
	@Documentation(category="Logs",
			type=String.class,
			possibleValues={"OFF", "FATAL", "ERROR", "WARN", "INFO", "DEBUG", "TRACE", "ALL"})
	public static final ConfOption LOG_LEVEL =
				new ConfOption("log.level",
								"INFO",
								"Log level of the cluster.",
								v -> updateLogLevel(v));

	@Documentation(category="History", type=Integer.class)
	public static final ConfOption HISTORY_COUNT =
			new ConfOption("history.count",
					500,
					"Maximum numbers of queries in the live history.",
					true);

	@Documentation(category="History", type=Integer.class)
	public static final ConfOption HISTORY_MAX =
			new ConfOption("history.max",
					20000,
					"Maximum number of queries loaded for previous day display.");

	@Documentation(category="History", type=String.class)
	public static final ConfOption HISTORY_FLUSH =
			new ConfOption("history.flush",
					10,
					"Max number of queries before flushing history to disk.",
					true);

	@Documentation(category="History", type=String.class)
	public static final ConfOption HISTORY_DIR =
						new ConfOption("history.dir",
										"/var/log/stardata/history",
										"Query history directory.");
	@Documentation(category="History", type=String.class)
	public static final ConfOption HISTORY_EXPORT =
			new ConfOption("history.export",
					"/var/log/stardata/history-export",
					"Query history export directory.");

	@Documentation(category="Hive",
			type=String.class,
			possibleValues={"OFF", "FATAL", "ERROR", "WARN", "INFO", "DEBUG", "TRACE", "ALL"})
	public static final ConfOption HIVE_LOG_LEVEL =
				new ConfOption("hive.log.threshold",
								"ERROR",
								"Hive log threshold.");

	@Documentation(category="Hive", type=String.class)
	public static final ConfOption HIVE_LOG_DIR =
			new ConfOption("hive.log.dir",
					"/var/log/stardata/hivelog",
					"Hive log directory.");

	/**
	 * An unknown level name is logged as an error and leaves both the logger levels and the stored
	 * override untouched. Example: "debug" is uppercased to "DEBUG", Level.getLevel finds DEBUG,
	 * the root logger and all its descendants switch to DEBUG, and "DEBUG" is stored as the
	 * override.
	 */
	private static void updateLogLevel(final String newLevel) {
		// Level.getLevel returns null for a name it has no level for, which the next check relies
		// on.
		final Level level = Level.getLevel(newLevel.toUpperCase());
		if (level == null) {
			LogManager.getLogger(ConfHistoryOptions.class).error("Can't update log level to '" + newLevel + "'. This level doesn't exist.");
			return;
		}
		// The empty name selects the log4j root logger, and setAllLevels also applies the level to
		// every descendant logger configuration.
		Configurator.setAllLevels("", level);
		Base.log("Default log level is " + level);
		// The override is stored only after log4j has accepted the level, so it never holds a name
		// that failed lookup.
		LOG_LEVEL.setOverride(newLevel.toUpperCase());
	}
}
