/*
 * Declares the JDBC options: connection and statement timeouts, fetch size, a column-name
 * restriction switch, an Oracle name-length limit and an idle-disconnect timeout. The first two
 * use the plain constructor. The rest use the builder, which sets visibility and the dynamic flag
 * and, for numeric options, bounds the value with withMin and withMax.
 */
package io.lornelix.conf;

public class ConfJdbcOptions {

	@Documentation(category="JDBC", type=Integer.class)
	public static final ConfOption TIMEOUT =
			new ConfOption("jdbc.timeout.seconds",
					60,
					"Timeout connecting to a JDBC database (in seconds).");
	@Documentation(category="JDBC", type=Integer.class)
	public static final ConfOption QUERY_TIMEOUT =
			new ConfOption("jdbc.query.timeout.seconds",
					60,
					"Timeout for statement JDBC execution (in seconds).", true);

	/**
	 * The bounds keep the fetch size within the non-negative int range, 0 to Integer.MAX_VALUE,
	 * with a default of 1000.
	 */
	@Documentation(category="JDBC", type=Integer.class)
	public static final ConfOption FETCH_SIZE =
			new ConfOption.ConfOptionBuilder("jdbc.load.fetch.size",
					1000,
					"JDBC driver fetch size hint.")
				.withVisibleInShowConfig(false)
				.withMin(0L).withMax(Integer.MAX_VALUE)
				.withDynamic(true)
				.build();

	@Documentation(category="JDBC", type=boolean.class)
	public static final ConfOption FIELD_RESTRICTION =
			new ConfOption.ConfOptionBuilder("jdbc.create.field.restriction",
					Boolean.TRUE,
					"Restrict JDBC column name to ensure special characters are removed.")
				.withVisibleInShowConfig(false)
				.withDynamic(true)
				.build();


	/**
	 * The default of 127 characters is bounded to 0 through 4096 by withMin and withMax.
	 */
	@Documentation(category="JDBC", subCategory="Oracle", type=Integer.class)
	public static final ConfOption EXTERNAL_FIELD_MAX_SIZE =
			new ConfOption.ConfOptionBuilder("external.field.max_size",
					127,
					"Maximum name size of fields and aliases on Oracle Database")
					.withVisibleInShowConfig(false)
					.withMin(0L).withMax(4096L)
					.withDynamic(true)
					.build();

	/**
	 * The default is 300 seconds, bounded from 0 to Integer.MAX_VALUE like the fetch size.
	 */
	@Documentation(category="JDBC", type=Integer.class)
	public static final ConfOption DISCONNECT_TIMEOUT =
			new ConfOption.ConfOptionBuilder("jdbc.disconnect.timeout.seconds",
					300,
					"Close connection if no results have been received for a given time")
					.withVisibleInShowConfig(false)
					.withMin(0L).withMax(Integer.MAX_VALUE)
					.withDynamic(true)
					.build();

}
