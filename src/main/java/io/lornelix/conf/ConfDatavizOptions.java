/*
 * Declares the Dataviz integration options as ConfOption constants. The documentation annotations
 * group them by category Dataviz and by a Power BI or Cognos sub-category.
 */
package io.lornelix.conf;

/**
 * Set of options related to Dataviz integrations.
 */
public class ConfDatavizOptions {

	/**
	 * Uses the plain three-argument constructor, with the empty string as its default.
	 */
	@Documentation(category="Dataviz", subCategory="Power BI", type=String.class)
	public static final ConfOption POWERBI_IMPERSONATE =
			new ConfOption("powerbi.impersonate.field",
								"",
								"Name of the field used for impersonating PowerBi requests.");
	/**
	 * Built through the builder so that withVisibleInShowConfig(false) can be applied to a
	 * Boolean.FALSE default.
	 */
	@Documentation(category="Dataviz", subCategory="Power BI", type=boolean.class)
	public static final ConfOption POWERBI_BUG_CONCAT =
			new ConfOption.ConfOptionBuilder("powerbi.bug.cardinality.concat",
								Boolean.FALSE,
								"Power BI bug on cardinality computation")
				.withVisibleInShowConfig(false)
				.build();

	@Documentation(category="Dataviz", subCategory="Cognos", type=boolean.class)
	public static final ConfOption COGNOS_BUG_SHOW =
			new ConfOption.ConfOptionBuilder("cognos.show-table-with-table-name",
					Boolean.FALSE,
					"COGNOS bug on show table")
					.withDynamic(true)
					.build();

	/**
	 * The default of -1 is the value the description calls disabled; unlike POWERBI_IMPERSONATE,
	 * this call passes a fourth argument of true to the constructor.
	 */
	@Documentation(category = "Dataviz", subCategory = "Cognos", type = Integer.class)
	public static final ConfOption COGNOS_LIMIT_SELECT =
			new ConfOption("cognos.limit.select",
					-1,
					"Set a limit for SELECT * on Cognos because it doesn't put limit. -1 means disabled",
					true);


}
