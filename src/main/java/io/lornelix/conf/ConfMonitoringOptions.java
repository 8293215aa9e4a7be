/*
 * Declares the debug switches that control metric and request-state logging. Each is a boolean
 * option built through the builder with withVisibleInShowConfig(false) and withDynamic(true).
 */
package io.lornelix.conf;

public class ConfMonitoringOptions {
	/**
	 * This is the only switch here that defaults to Boolean.TRUE; the other five start as
	 * Boolean.FALSE.
	 */
	@Documentation(category="Debug", type=boolean.class)
	public static final ConfOption PRINT_SQL_LOAD_METRICS =
			new ConfOption.ConfOptionBuilder("debug.print.sql.load.metrics",
					Boolean.TRUE,
					"Display in the logs (time in ms) performance of SQL load.")
					.withVisibleInShowConfig(false)
					.withDynamic(true)
					.build();


	/**
	 * Its description covers every operation of a SELECT query, while PRINT_KSTORE_METRICS below
	 * covers only index and bucket scanning.
	 */
	@Documentation(category="Debug", type=boolean.class)
	public static final ConfOption PRINT_QUERY_METRICS =
			new ConfOption.ConfOptionBuilder("debug.print.query.metrics",
					Boolean.FALSE,
					"Display in the logs time, in ms, for all operations in a SELECT query")
					.withVisibleInShowConfig(false)
					.withDynamic(true)
					.build();

	/**
	 * Like the other switches in this class, it takes no range or callback, only the builder's
	 * visibility and dynamic settings.
	 */
	@Documentation(category="Debug", type=boolean.class)
	public static final ConfOption PRINT_KSTORE_METRICS =
			new ConfOption.ConfOptionBuilder("debug.print.kstore.metrics",
					Boolean.FALSE,
					"Display in the logs (time in ms) index and bucket scanning information for SELECT queries")
					.withVisibleInShowConfig(false)
					.withDynamic(true)
					.build();

	@Documentation(category="Debug", type=boolean.class)
	public static final ConfOption PRINT_REQUEST_STATES =
			new ConfOption.ConfOptionBuilder("debug.print.request.state",
					Boolean.FALSE,
					"Display more information about request state.")
					.withVisibleInShowConfig(false)
					.withDynamic(true)
					.build();

	@Documentation(category="Debug", type=boolean.class)
	public static final ConfOption PRINT_COMMIT_METRICS =
			new ConfOption.ConfOptionBuilder("debug.print.commit.metrics",
					Boolean.FALSE,
					"Display more information about request state.")
					.withVisibleInShowConfig(false)
					.withDynamic(true)
					.build();
	@Documentation(category="Debug", type=boolean.class)
	public static final ConfOption PRINT_LOAD_METRICS =
			new ConfOption.ConfOptionBuilder("debug.print.load.metrics",
					Boolean.FALSE,
					"Display more information about load metrics.")
					.withVisibleInShowConfig(false)
					.withDynamic(true)
					.build();

}
