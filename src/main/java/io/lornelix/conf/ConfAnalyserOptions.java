/*
 * Declares the analyzer's settings as static ConfOption constants, each tagged with @Documentation
 * metadata for category, value type and allowed values. Options come from either the plain
 * constructor or the builder, which adds min/max bounds, a dynamic flag and show-config
 * visibility. Some options register setters that store the new value as an override and then
 * notify a dependent component. Sampling limits go to IncrementalService, merge settings make
 * SmartOptimizer reload, and the smart cron makes SmartScheduler update its rate.
 * isSmartTableEnable derives the smart-table switch from whether the cron option holds a non-blank
 * value.
 */
package io.lornelix.conf;

import io.lornelix.SmartOptimizer;
import io.lornelix.admin.AnalyserParameters;
import io.lornelix.admin.analyser.IncrementalService;
import io.lornelix.admin.analyser.SmartScheduler;

import org.apache.commons.lang3.StringUtils;

public class ConfAnalyserOptions {
	/**
	 * The possibleValues list documents the two accepted modes; the default is INCREMENTAL.
	 */
	@Documentation(category="Analyzer", type=String.class, possibleValues={"PARSING","INCREMENTAL"})
	public static final ConfOption ANALYZER_MODE = new ConfOption("analyzer.mode", "INCREMENTAL", "Analyzer default mode", true);

	/**
	 * Hidden from show config and bounded by the builder to the range 0 to 1,000,000, with 3 as
	 * the default.
	 */
	@Documentation(category="Analyzer", type=Integer.class)
	public static final ConfOption ANALYZER_HITS = new ConfOption.ConfOptionBuilder("analyzer.hits", 3, "Analyzer default hits selected")
			.withVisibleInShowConfig(false).withMin(0L).withMax(1_000_000L).build();

	@Documentation(category="Analyzer", type=Integer.class)
	public static final ConfOption ANALYZER_DAYS = new ConfOption.ConfOptionBuilder("analyzer.days", 30, "Analyzer default days selected")
			.withVisibleInShowConfig(false).withMin(0L).withMax(1_000L).build();

	@Documentation(category="Analyzer", type=Integer.class)
	public static final ConfOption ANALYZER_CARDINALITY = new ConfOption.ConfOptionBuilder("analyzer.cardinality", 4, "Analyzer default index coefficient selected")
			.withVisibleInShowConfig(false).withMin(0L).withMax(100L).build();

	@Documentation(category="Analyzer", type=Integer.class)
	public static final ConfOption ANALYZER_EXTERNAL_ALL_COLUMNS = new ConfOption.ConfOptionBuilder("analyzer.external.all.columns", 0, "Number of allowed 'all' fields in Analyzer proposals.")
			.withDynamic(true).withVisibleInShowConfig(false).withMin(0L).withMax(100L).build();

	/**
	 * Changing this goes through setSamplingExternalMax, which passes the new value to
	 * IncrementalService so external tables are invalidated, not just the stored number changed;
	 * the upper bound keeps the value within int range.
	 */
	@Documentation(category="Analyzer", type=Integer.class)
	public static final ConfOption SAMPLING_EXTERNAL_MAX = new ConfOption.ConfOptionBuilder("sampling.external.max", 100_000_000, "Max number of lines when external sampling")
			.withSetter(val->setSamplingExternalMax(val))
			.withMin(0L).withMax(Integer.MAX_VALUE).withDynamic(true).withVisibleInShowConfig(false).build();

	/**
	 * Internal counterpart of SAMPLING_EXTERNAL_MAX: its setter stores the override and then hands
	 * the value to IncrementalService.invalidateInternalTables.
	 */
	@Documentation(category="Analyzer", type=Integer.class)
	public static final ConfOption SAMPLING_INTERNAL_MAX = new ConfOption.ConfOptionBuilder("sampling.internal.max", 10_000, "Max number of lines when internal sampling")
			.withSetter(val->setSamplingInternalMax(val))
			.withMin(0L).withMax(Integer.MAX_VALUE).withDynamic(true).withVisibleInShowConfig(false).build();

	/**
	 * The three evaluation levels are percentages of the sample and rise 10, 20, 40; with an
	 * internal sample of 10,000 lines, SMALL corresponds to 1,000 lines and BIG to 4,000.
	 */
	@Documentation(category="Analyzer", type=Integer.class)
	public static final ConfOption EVAL_CARDINALITY_SMALL = new ConfOption("analyzer.evaluation.cardinality.small", 10, "Cardinality evaluation SMALL level (as a percent of sampling)");

	@Documentation(category="Analyzer", type=Integer.class)
	public static final ConfOption EVAL_CARDINALITY_MEDIUM = new ConfOption("analyzer.evaluation.cardinality.medium", 20, "Cardinality evaluation MEDIUM level (as a percent of sampling)");

	@Documentation(category="Analyzer", type=Integer.class)
	public static final ConfOption EVAL_CARDINALITY_BIG = new ConfOption("analyzer.evaluation.cardinality.big", 40, "Cardinality evaluation BIG level (as a percent of sampling)");

	/**
	 * Bounded to 0 through Integer.MAX_VALUE bytes; the default of 1,000,000 is about one megabyte
	 * per analysis.
	 */
	@Documentation(category="Analyzer", type=Integer.class)
	public static final ConfOption ANALYZER_CACHE_SIZE = new ConfOption.ConfOptionBuilder("analyzer.cache.size.bytes", 1_000_000, "Cache size per analyzis")
			.withMin(0L).withMax(Integer.MAX_VALUE).withVisibleInShowConfig(false).build();

	/**
	 * The default is resolved at class load under ConfBaseOptions' root temporary path, for
	 * example /tmp/lornelix/lornelix-analyser-cache.
	 */
	@Documentation(category="Analyzer", type=String.class)
	public static final ConfOption ANALYZER_CACHE_DISK_PATH = new ConfOption.ConfOptionBuilder("analyzer.cache.disk.path", ConfBaseOptions.buildTemporaryPath("lornelix-analyser-cache"), "Disk cache data")
			.withVisibleInShowConfig(false).build();

	@Documentation(category="Analyzer", type=Integer.class)
	public static final ConfOption ANALYZER_HISTORY_DURATION = new ConfOption("analyser.history.duration.days", 30, "Analyser incremental history duration.", true);

	@Documentation(category="Analyzer", type=Integer.class)
	public static final ConfOption ANALYZER_HISTORY_MAX = new ConfOption("analyser.history.size.max", 10_000, "Max number of incremental plans stored by days.", true);

	/**
	 * Bounded from -1 up to 31 days expressed in seconds, 31*24*3600 = 2,678,400; the 31L literal
	 * makes that product long arithmetic.
	 */
	@Documentation(category="Analyzer", type=Integer.class)
	public static final ConfOption ANALYSER_HISTORY_FLUSH = new ConfOption.ConfOptionBuilder("analyser.history.flush.seconds", 10, "Flush history on disk every X seconds.")
			.withDynamic(true).withMin(-1L).withMax(31L*24*3600).withVisibleInShowConfig(false).build();

	@Documentation(category="Analyzer", subCategory="Smart Tables", type=Integer.class)
	public static final ConfOption ANALYSER_SMART_WINDOW = new ConfOption("analyser.smart.metrics.days", 15, "Window for smart table sliding metrics.", true);

	@Documentation(category="Analyzer", subCategory="Smart Tables", type=String.class)
	public static final ConfOption ANALYSER_SMART_OPTIMIZER = new ConfOption("analyser.smart.optimizer", "Last month tuning", "Optimizer to be used by the smart table engine.", true);

	/**
	 * Uses the constructor form that takes a setter, so every change runs setSmartCron; the empty
	 * default leaves isSmartTableEnable false until a cron is configured.
	 */
	@Documentation(category="Analyzer", subCategory="Smart Tables", type=String.class)
	public static final ConfOption ANALYSER_SMART_CRON = new ConfOption("analyser.smart.scheduling.cron", "", "Cron to schedule smart tables.", v->setSmartCron(v));

	/**
	 * Default given as the string "120", documented as an Integer number of minutes.
	 */
	@Documentation(category="Analyzer", subCategory="Smart Tables", type=Integer.class)
	public static final ConfOption ANALYSER_SMART_CRON_DURATION = new ConfOption("analyser.smart.scheduling.duration.minutes", "120", "Duration of the smart table analysis.", true);

	@Documentation(category="Analyzer", subCategory="Smart Tables", type=Integer.class)
	public static final ConfOption ANALYSER_SMART_THREADS = new ConfOption("analyser.smart.threads", "2", "Number of threads used for smart tables indexing.", false);

	@Documentation(category="Analyzer", subCategory="Smart Tables", type=Integer.class)
	public static final ConfOption ANALYSER_SMART_MAX_INDEXES = new ConfOption("analyser.smart.max.indexes", "20", "Maximum number of indexes for a smart table", true);

	@Documentation(category="Analyzer", subCategory="Smart Tables", type=Integer.class)
	public static final ConfOption ANALYSER_SMART_SLOW = new ConfOption("analyser.smart.threshold.slow.ms", "2000", "Speed threshold where a request is considered slow.", false);

	/**
	 * All five score weights below default to "1", so by default each ratio counts equally in the
	 * score.
	 */
	@Documentation(category="Analyzer", subCategory="Smart Tables", type=Integer.class)
	public static final ConfOption ANALYSER_SMART_WEIGHT = new ConfOption("analyser.smart.weight", "1", "Default weight for score computation");

	@Documentation(category="Analyzer", subCategory="Smart Tables", type=Integer.class)
	public static final ConfOption ANALYSER_SMART_WEIGHT_BUCKET = new ConfOption("analyser.smart.weight.bucket", "1", "Weight of the bucket ratio for score computation.", true);

	@Documentation(category="Analyzer", subCategory="Smart Tables", type=Integer.class)
	public static final ConfOption ANALYSER_SMART_WEIGHT_SPEED = new ConfOption("analyser.smart.weight.speed", "1", "Weight of the speed ratio for score computation.", true);

	@Documentation(category="Analyzer", subCategory="Smart Tables", type=Integer.class)
	public static final ConfOption ANALYSER_SMART_WEIGHT_DELEGATE = new ConfOption("analyser.smart.weight.delegate", "1", "Weight of the delegation ratio for score computation.", true);

	@Documentation(category="Analyzer", subCategory="Smart Tables", type=Integer.class)
	public static final ConfOption ANALYSER_SMART_WEIGHT_SIZE = new ConfOption("analyser.smart.weight.size", "1", "Weight of the table size ratio for score computation.", true);

	@Documentation(category="Analyzer", subCategory="Smart Tables", type=Integer.class)
	public static final ConfOption ANALYSER_SMART_WEIGHT_TRAFFIC = new ConfOption("analyser.smart.weight.traffic", "1", "Weight of the traffic ratio for score computation.", true);

	/**
	 * Default is the COEF enum constant's string form; the setter stores the override and then
	 * reloads SmartOptimizer so the new policy is picked up.
	 */
	@Documentation(category="Analyzer", type=String.class, possibleValues={"COEF", "MAX_INDEX"})
	public static final ConfOption ANALYSER_DEFAULT_MERGE_POLICY = new ConfOption.ConfOptionBuilder("analyser.default-merge-policy", AnalyserParameters.MergePolicy.COEF.toString(), "Default policy used to merge indexes (COEF, MAX_INDEX).")
			.withSetter(ConfAnalyserOptions::setDefaultMergePolicy).build();

	/**
	 * Per its description this only matters under the MAX_INDEX policy; like the merge policy, its
	 * setter reloads SmartOptimizer after storing the value.
	 */
	@Documentation(category="Analyzer", type=Integer.class)
	public static final ConfOption ANALYSER_DEFAULT_MAX_EXPECTED_INDEXES = new ConfOption.ConfOptionBuilder("analyser.default-max-expected-indexes", "8", "Maximum targeted index count when use MAX_INDEX merge index policy.")
			.withSetter(ConfAnalyserOptions::setDefaultMaxExpectedIndexes).build();

	@Documentation(category="Analyzer", type=boolean.class)
	public static final ConfOption ANALYSER_MOVE_AGGREGATE_TO_DIM_ENABLED = new ConfOption.ConfOptionBuilder("analyser.move-aggregate-to-dim.enabled", false,
			"Allow to move aggregated fields to dimension if the index cardinality is not increased too much "
            + "(see analyser.move-aggregate-to-dim.max-percentage option).")
			.withDynamic(true).withVisibleInShowConfig(false).build();

	/**
	 * Worked case with the 1.05 default: an index with cardinality 1,000 may take the aggregated
	 * field as a dimension only if its cardinality stays at or below 1,050.
	 */
	@Documentation(category="Analyzer", type=double.class)
	public static final ConfOption ANALYSER_MOVE_AGGREGATE_TO_DIM_MAX_PERCENTAGE = new ConfOption.ConfOptionBuilder("analyser.move-aggregate-to-dim.max-percentage", 1.05,
			"Maximum allowed cardinality increase when move an aggregated fields to a dimension "
            + "(e.g. 1.05 means the index cardinality can grow up to 105%)")
			.withDynamic(true).withVisibleInShowConfig(false).build();

	@Documentation(category="Analyzer", type=boolean.class)
	public static final ConfOption ANALYSER_AUTOMATICALLY_MERGE_VERY_BIG_INDEX_ENABLED = new ConfOption.ConfOptionBuilder("analyser.automatically-merge-very-big-index.enabled", true,
			"Allow to automatically merge all very big indexes.")
			.withDynamic(true).withVisibleInShowConfig(false).build();

	/**
	 * With the 0.9 default, an index whose cardinality percentage is 0.85 is not a candidate for
	 * automatic merge, while one at 0.95 is.
	 */
	@Documentation(category="Analyzer", type=double.class)
	public static final ConfOption ANALYSER_AUTOMATICALLY_MERGE_VERY_BIG_INDEX_THRESHOLD_PERCENTAGE = new ConfOption.ConfOptionBuilder("analyser.automatically-merge-very-big-index.threshold-percentage", 0.9,
			"Minimum cardinality percentage required to allow automatic very big index merge "
			+ "(e.g. 0.9 means the index cardinality must be at least 90% to be candidate for very big index automatic merge).")
			.withDynamic(true).withVisibleInShowConfig(false).build();

	@Documentation(category="Analyzer", type=boolean.class)
	public static final ConfOption NO_HIGH_CARDINALITY_FOR_SMALL_TABLE_ENABLE = new ConfOption.ConfOptionBuilder("analyser.no-high-cardinality-for-small-table.enable", false, 
			"Allow to consider all fields from a small table having a small cardinality.")
		.withDynamic(true).withVisibleInShowConfig(false).build();
	
	/**
	 * Worked case with the 0.9 default and 10,000 requested samples: 0.9 * 10,000 = 9,000, so a
	 * table yielding 8,000 samples satisfies the formula and one yielding 9,500 does not.
	 */
	@Documentation(category="Analyzer", type=double.class)
	public static final ConfOption NO_HIGH_CARDINALITY_FOR_SMALL_TABLE_REQUESTED_SAMPLES_RATIO = new ConfOption.ConfOptionBuilder("analyser.no-high-cardinality-for-small-table.requested-sample-ratio", 0.9, 
			"Ratio to apply to the requested number of sample to determine if fields from a small table can have small cardinality "
			+ "((ratio * requestedSamples) >= foundSamples).")
		.withDynamic(true).withVisibleInShowConfig(false).build();
	
	/**
	 * Only applies when analyser.no-high-cardinality-for-small-table.enable is true; a field with
	 * more than 10,000 distinct values by default is not treated as small cardinality.
	 */
	@Documentation(category="Analyzer", type=Integer.class)
	public static final ConfOption NO_HIGH_CARDINALITY_FOR_SMALL_TABLE_MAX_LINES = new ConfOption.ConfOptionBuilder("analyser.no-high-cardinality-for-small-table.max-lines", 10_000, 
			"Max number of distinct values for a field to consider it as a small cardinality if the table is small "
			+ "(see analyser.no-high-cardinality-for-small-table.enable).")
		.withDynamic(true).withVisibleInShowConfig(false).build();

	/**
	 * Uses StringUtils.isNotBlank, so null, the empty default and whitespace-only values all mean
	 * disabled.
	 */
	public static boolean isSmartTableEnable() {
		return StringUtils.isNotBlank(ANALYSER_SMART_CRON.getString());
	}

	/**
	 * Strips every single and double quote, not just surrounding ones, then trims; a configured
	 * value of '0 0 * * *' becomes 0 0 * * *. A value of only quotes becomes empty, which turns
	 * smart tables off. On null no override is stored, yet updateRate still runs. Otherwise the
	 * override is set before updateRate, so the scheduler is refreshed after the stored cron has
	 * changed.
	 */
	static void setSmartCron(String value) {
		if (value!=null) {
			value = value.replace("'", "").replace("\"", "").trim();
			ANALYSER_SMART_CRON.setOverride(value);
		}
		SmartScheduler.getInstance().updateRate();
	}

	/**
	 * Stores the override first and then passes the same raw string to IncrementalService, so
	 * invalidation happens after the new limit is in place.
	 */
	private static void setSamplingInternalMax(String val) {
		SAMPLING_INTERNAL_MAX.setOverride(val);
		IncrementalService.invalidateInternalTables(val);
	}

	/**
	 * Same order as the internal setter: override first, then invalidate external tables with the
	 * new value.
	 */
	private static void setSamplingExternalMax(String val) {
		SAMPLING_EXTERNAL_MAX.setOverride(val);
		IncrementalService.invalidateExternalTables(val);
	}

	/**
	 * The reload comes after setOverride so SmartOptimizer rebuilds its configuration once the new
	 * policy value is stored.
	 */
	private static void setDefaultMergePolicy(String value) {
		ANALYSER_DEFAULT_MERGE_POLICY.setOverride(value);
		SmartOptimizer.reLoadConfiguration();
	}

	/**
	 * Same override-then-reload order as setDefaultMergePolicy.
	 */
	private static void setDefaultMaxExpectedIndexes(String value) {
		ANALYSER_DEFAULT_MAX_EXPECTED_INDEXES.setOverride(value);
		SmartOptimizer.reLoadConfiguration();
	}

}
