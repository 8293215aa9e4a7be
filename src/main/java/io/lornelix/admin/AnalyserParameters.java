/*
 * Holds the settings of one analysis and converts them to and from JSON. The no-arg constructor
 * adds minHit 3, the configured default merge strategy and LOG handling on top of the
 * four-argument constructor. That constructor leaves automatic null and sets NOT_SPECIALIZED,
 * FULL, nbDays 30 and allowedAllFields from configuration. read overlays a JSON object on the
 * current values: minHits is required, the merge policy falls back to configuration, and most
 * other keys are optional. write emits the keys read consumes; allowedAllFields is neither written
 * nor read. toFormattedJson wraps write in one object for the analysis log line.
 */
package io.lornelix.admin;

import io.lornelix.conf.ConfAnalyserOptions;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.stream.JsonGenerator;

public class AnalyserParameters
{
	public enum AutomaticHandling
	{
		/**
		 * means the result will just be logged
		 */
		LOG,
		/**
		 * means the result will be applied only for creating indexes
		 */
		CREATE_ONLY,
		/**
		 * means the result will be applied based on the result of the analysis
		 */
		CREATE_DELETE
	}

	public enum IndexHandling
	{
		/**
		 * means extra candidates columns will be suggested
		 * not only columns found in very from and where but also
		 * those in having, group by, order by
		 */
		TUNING,
		/**
		 * the index suggested is only made
		 * for columns found in from and where
		 */
		FULL
	}

	public enum ExpressionHandling
	{
		/**
		 * means no ignoring high cardinalities at all
		 */
		FULLY_SPECIALIZED,
		/**
		 * means ignoring high cardinality only for match-based requests
		 */
		HALF_SPECIALIZED,
		/**
		 * means ignoring high cardinality for both match-based and not match-based requests
		 */
		NOT_SPECIALIZED
	}

	/**
	 * Defines in which way we merge requests to avoid too many requests to analyze
	 */
	public enum MergePolicy
	{
		/**
		 * We group requests if their similarity is greater than a coefficient
		 */
		COEF,
		/**
		 * We iterate through an ordered list of potential candidate and create index until we reach a number of max indexes
		 * (also considering the remaining number of columns to process is equal to the remaining capacity)
		 */
		MAX_INDEX
	}

	public enum ExpressionOptimisation
	{
		NONE,
		EXPRESSION,
		SPEED
	}

	;

	/**
	 * Defaults to NONE when no JSON or setter changes it.
	 */
	private ExpressionOptimisation optimiser = ExpressionOptimisation.NONE;
	/**
	 * Null unless set by the no-arg constructor, the setter or JSON; write then omits the key.
	 */
	private AutomaticHandling automatic;
	private boolean prejoin = false;
	private int minHit;
	private MergeStrategy mergeStrategy;
	/**
	 * Sets, so repeated column names collapse; the getters return these live sets, and JSON stores
	 * excludes under "highs".
	 */
	private final Set<String> excludes = new HashSet<>();
	private final Set<String> mandatories = new HashSet<>();
	private int nbDays;

	private String name;
	private int allowedAllFields;
	private ExpressionHandling handling;
	private IndexHandling indexHandling;
	/**
	 * User and host start as empty strings and are always written to JSON.
	 */
	private String user = "";
	private String ip = "";

	public AnalyserParameters()
	{
		// Delegates with empty lists, so excludes and mandatories start empty.
		this(3, defaultMergeStrategy(), new ArrayList<>(), new ArrayList<>());
		this.automatic = AutomaticHandling.LOG;
	}

	public AnalyserParameters(int minHit, MergeStrategy mergeStrategy, List<String> excludes, List<String> mandatories)
	{
		this.excludes.addAll(excludes);
		this.mandatories.addAll(mandatories);
		this.minHit = minHit;
		this.mergeStrategy = mergeStrategy;
		handling = ExpressionHandling.NOT_SPECIALIZED;
		indexHandling = IndexHandling.FULL;
		allowedAllFields = ConfAnalyserOptions.ANALYZER_EXTERNAL_ALL_COLUMNS.getInt();
		nbDays = 30;
	}

	public static MergeStrategy defaultMergeStrategy()
	{
		// Only MAX_INDEX takes the count from configuration, with coef 0. The other policy, COEF,
		// gets coef 4 and no index cap. An unknown configured name makes valueOf throw
		// IllegalArgumentException, which is not caught here.
		MergePolicy mergePolicy = MergePolicy.valueOf(ConfAnalyserOptions.ANALYSER_DEFAULT_MERGE_POLICY.getString());
		switch (mergePolicy) {
			case MAX_INDEX:
				int maxExpectedIndexes = ConfAnalyserOptions.ANALYSER_DEFAULT_MAX_EXPECTED_INDEXES.getInt();
				return new MergeStrategy(MergePolicy.MAX_INDEX, 0, maxExpectedIndexes);
			default:
				return new MergeStrategy(MergePolicy.COEF, 4, 0);
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getNbDays()
	{
		return nbDays;
	}

	public void setNbDays(int nbDays)
	{
		this.nbDays = nbDays;
	}

	public int getMinHit()
	{
		return minHit;
	}

	public MergeStrategy getMergeStrategy()
	{
		return mergeStrategy;
	}

	public void setMinHit(int minHit)
	{
		this.minHit = minHit;
	}

	public void setMergeStrategy(MergeStrategy mergeStrategy)
	{
		this.mergeStrategy = mergeStrategy;
	}

	public void addExlude(String col)
	{
		this.excludes.add(col);
	}

	public void addMandatory(String col)
	{
		this.mandatories.add(col);
	}

	public Set<String> getExcludes()
	{
		return excludes;
	}

	public Set<String> getMandatories()
	{
		return mandatories;
	}

	/**
	 * FULLY_SPECIALIZED never ignores high cardinality, and NOT_SPECIALIZED always does.
	 * HALF_SPECIALIZED ignores it only outside the where clause, so handleIfHighCard(true) gives
	 * false and handleIfHighCard(false) gives true. The trailing return only satisfies the
	 * compiler.
	 */
	public boolean handleIfHighCard(boolean isWhereClause)
	{
		switch (handling) {
			case FULLY_SPECIALIZED:
				return false;
			case HALF_SPECIALIZED:
				return !isWhereClause;
			case NOT_SPECIALIZED:
				return true;
		}
		return true;
	}

	public void setAllowedAllFields(int number)
	{
		allowedAllFields = number;
	}

	public int getAllowedAllFields()
	{
		return allowedAllFields;
	}

	public ExpressionHandling getHandling()
	{
		return handling;
	}

	public void setHandling(ExpressionHandling handling)
	{
		this.handling = handling;
	}

	public IndexHandling getIndexHandling()
	{
		return indexHandling;
	}

	public void setIndexHandling(IndexHandling indexHandling)
	{
		this.indexHandling = indexHandling;
	}

	public ExpressionOptimisation getOptimiser()
	{
		return optimiser;
	}

	public void setOptimiser(ExpressionOptimisation optimiser)
	{
		this.optimiser = optimiser;
	}


	public boolean isPrejoin()
	{
		return prejoin;
	}

	public void setPrejoin(boolean prejoin)
	{
		this.prejoin = prejoin;
	}

	public AutomaticHandling getAutomatic()
	{
		return automatic;
	}

	public void setAutomatic(AutomaticHandling automatic)
	{
		this.automatic = automatic;
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		// A null user is stored as an empty string.
		this.user = user == null ? "" : user;
	}

	public String getHost()
	{
		return ip;
	}

	public void setHost(String ip)
	{
		this.ip = ip;
	}

	public void read(JsonObject obj)
	{
		mergeStrategy = readMergeStrategy(obj);

		// Required: getInt fails when the key is absent or is not a number.
		minHit = obj.getInt("minHits");
		if (obj.containsKey("name")) {
			name = obj.getString("name");
		}
		if (obj.containsKey("nbDays")) {
			nbDays = obj.getInt("nbDays");
		}
		if (obj.containsKey("spec")) {
			// Enum values must be exact constant names, otherwise valueOf throws
			// IllegalArgumentException.
			handling = ExpressionHandling.valueOf(obj.getString("spec"));
		}
		if (obj.containsKey("index-hint")) {
			indexHandling = IndexHandling.valueOf(obj.getString("index-hint"));
		}
		if (obj.containsKey("automatic")) {
			automatic = AutomaticHandling.valueOf(obj.getString("automatic"));
		}
		if (obj.containsKey("optimiser")) {
			optimiser = ExpressionOptimisation.valueOf(obj.getString("optimiser"));
		}
		if (obj.containsKey("user")) {
			user = obj.getString("user");
		}
		if (obj.containsKey("host")) {
			ip = obj.getString("host");
		}
		if (obj.containsKey("prejoin")) {
			prejoin = obj.getBoolean("prejoin");
		}
		// Array entries are added to the existing sets rather than replacing them, and each must
		// be a JSON string for the cast to succeed.
		read(obj, "highs", excludes);
		read(obj, "mandatories", mandatories);
	}

	private static MergeStrategy readMergeStrategy(JsonObject obj)
	{
		// Under MAX_INDEX, maxExpectedIndexes is optional and coef is forced to 0. Any other
		// policy needs a numeric "coef" key, because getJsonNumber returns null when it is absent.
		String mergePolicyStr = obj.getString("mergePolicy", ConfAnalyserOptions.ANALYSER_DEFAULT_MERGE_POLICY.getString());
		MergePolicy mergePolicy = MergePolicy.valueOf(mergePolicyStr);
		switch (mergePolicy) {
			case MAX_INDEX:
				int maxExpectedIndexes = obj.getInt("maxExpectedIndexes", ConfAnalyserOptions.ANALYSER_DEFAULT_MAX_EXPECTED_INDEXES.getInt());
				return new MergeStrategy(MergePolicy.MAX_INDEX, 0, maxExpectedIndexes);
			default:
				double coefMerge = obj.getJsonNumber("coef").numberValue().doubleValue();
				return new MergeStrategy(MergePolicy.COEF, coefMerge, 0);
		}
	}

	private void read(JsonObject obj, String name, Collection<String> values)
	{
		if (!obj.containsKey(name)) {
			return;
		}
		obj.getJsonArray(name).forEach(v -> values.add(((JsonString) v).getString()));
	}

	public void write(JsonGenerator gene)
	{
		if (name != null) {
			gene.write("name", name);
		}
		// Both coef and maxExpectedIndexes are written whatever the policy; read uses only the one
		// that matches the policy.
		gene.write("mergePolicy", mergeStrategy.mergePolicy().toString());
		gene.write("coef", mergeStrategy.coefMerge);
		gene.write("maxExpectedIndexes", mergeStrategy.maxExpectedIndexes);
		gene.write("nbDays", nbDays);
		gene.write("minHits", minHit);
		gene.write("spec", handling.name());
		gene.write("index-hint", indexHandling.name());
		// Omitting a null value means reading this JSON back leaves automatic unchanged.
		if (automatic != null) {
			gene.write("automatic", automatic.name());
		}
		gene.write("optimiser", optimiser.name());
		gene.write("user", user);
		gene.write("host", ip);
		gene.write("prejoin", prejoin);
		write(gene, "highs", excludes);
		write(gene, "mandatories", mandatories);
	}

	/**
	 * The array is written even when empty, so the key is always present.
	 */
	private void write(JsonGenerator gene, String name, Collection<String> values)
	{
		gene.writeStartArray(name);
		values.stream().forEach(s -> gene.write(s));
		gene.writeEnd();
	}

	public String toFormattedJson()
	{
		StringWriter stringWriter = new StringWriter();
		// Closing the generator in try-with-resources flushes it before the writer's text is read;
		// no pretty-printing option is passed.
		try (JsonGenerator json = Json.createGenerator(stringWriter)) {
			json.writeStartObject();
			write(json);
			json.writeEnd();
		}
		return stringWriter.toString();
	}

	/**
	 * Defines how queries are grouped before creating requests to be analyzed
	 */
	public static class MergeStrategy
	{
		/**
		 * For MAX_INDEX the coefficient is 0, and for COEF the index cap is 0, wherever this class
		 * builds a strategy.
		 */
		private final MergePolicy mergePolicy;
		private final double coefMerge;
		private final int maxExpectedIndexes;

		public MergeStrategy(MergePolicy mergePolicy, double coefMerge, int maxExpectedIndexes)
		{
			this.mergePolicy = mergePolicy;
			this.coefMerge = coefMerge;
			this.maxExpectedIndexes = maxExpectedIndexes;
		}

		public MergePolicy mergePolicy()
		{
			return mergePolicy;
		}

		public double coefMerge()
		{
			return coefMerge;
		}

		public int maxExpectedIndexes()
		{
			return maxExpectedIndexes;
		}
	}
}
