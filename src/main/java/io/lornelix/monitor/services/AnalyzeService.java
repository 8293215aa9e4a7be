/*
 * Serves the index-analysis endpoints: getAnalyse reads the request parameters, runs the analyser
 * over a date window and streams a JSON report, and getAnalyzerDefaultParameters exposes the
 * configured defaults. getAnalyse decodes and checks each parameter in turn, and stops at the
 * first missing or invalid one by returning the buffer as it stands. It then builds
 * AnalyserParameters and an AnalyseWindow and passes them to AnalyserFactory.analyse. The result
 * is written as one object holding "high", "mandatory" and "indexes". Index proposals and indexes
 * to drop are written into the same "indexes" array through writeIndex and writeIndexCommonPart.
 */
package io.lornelix.monitor.services;

import io.lornelix.Field;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.admin.AbstractAnalyser;
import io.lornelix.admin.AbstractReq;
import io.lornelix.admin.AnalyserFactory;
import io.lornelix.admin.AnalyserParameters;
import io.lornelix.conf.ConfAnalyserOptions;
import io.lornelix.monitor.WebUtils;
import io.lornelix.server.Cluster;

import java.io.StringWriter;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.stream.JsonGenerator;

import spark.Request;

public class AnalyzeService {

	public String getAnalyse(final Request request, final String user, final String ip) {
		// Analysis is refused while the cluster restarts; the reply is a plain error string, not a
		// JSON object built with the generator.
		if (Cluster.getInstance().getStatus().isRestarting()) {
			return WebUtils.generateError("Cluster is initializing, please wait a moment...");
		}
		final StringWriter sw = new StringWriter();
		try (JsonGenerator builder = Json.createGenerator(sw)) {
			final String tableName = WebUtils.decodeString("table", request, builder);
			// Each required decoder is given the same generator, so returning the buffer here
			// sends the caller whatever that decoder wrote into it.
			if (tableName == null) {
				return sw.getBuffer().toString();
			}
			final AnalyserParameters.MergeStrategy mergeStrategy = decodeMergeStrategy(request, builder);
			if (mergeStrategy == null) {
				return sw.getBuffer().toString();
			}
			final Integer minHit = WebUtils.decodeInteger("minHit", request, builder);
			if (minHit == null) {
				return sw.getBuffer().toString();
			}
			// nbDays is optional (the trailing true), and whether it is present decides how the
			// date window is built.
			Integer nbDays = WebUtils.decodeInteger("nbDays", request, builder, true);

			LocalDate startDate;
			LocalDate endDate;

			if (nbDays == null) {
				startDate = WebUtils.decodeDate("startDate", request, builder);
				if (startDate == null) {
					return sw.getBuffer().toString();
				}
				endDate = WebUtils.decodeDate("endDate", request, builder);
				if (endDate == null) {
					return sw.getBuffer().toString();
				}
				// An explicit range sets nbDays to the whole days between the two dates: an end
				// seven days after the start gives 7, and an end before the start gives a negative
				// count.
				nbDays = (int) ChronoUnit.DAYS.between(startDate, endDate);
			} else {
				endDate = LocalDate.now();
				// With nbDays given, the window ends today and starts nbDays earlier, so 7 means
				// from seven days ago up to today.
				startDate = endDate.minusDays(nbDays);
			}
			final Integer hour = WebUtils.decodeInteger("hour", request, builder, true);
			final Integer minute = WebUtils.decodeInteger("minute", request, builder, true);
			// When an hour is given, the window is reduced to the end day alone, but nbDays keeps
			// the value computed above.
			if (hour != null) {
				startDate = endDate;
			}
			final AnalyserFactory.AnalyseWindow w = new AnalyserFactory.AnalyseWindow(startDate, endDate, hour, minute);
			final Schemas.SchemaTable tableFromName = Schemas.getTableFromName(tableName);
			final String schema = tableFromName.getSchema();
			final String table = tableFromName.getTable();
			final VTable vtable = Schemas.getVTable(schema, table);
			final List<String> excludes = WebUtils.decodeStringArray("exclude", request, builder);
			final List<String> mandatories = WebUtils.decodeStringArray("mandatory", request, builder);
			// Mandatory columns are checked before excluded ones, and only the first unknown
			// column in either list is reported.
			if (!validateColumn(vtable, mandatories, builder)) {
				return sw.getBuffer().toString();
			}
			if (!validateColumn(vtable, excludes, builder)) {
				return sw.getBuffer().toString();
			}
			final AnalyserParameters parameters = new AnalyserParameters(minHit, mergeStrategy,
					excludes, mandatories);
			parameters.setNbDays(nbDays);
			parameters.setUser(user);
			parameters.setHost(ip);
			final Boolean prejoin = WebUtils.decodeBoolean("prejoin", request, builder, true);
			// A missing or false prejoin flag leaves the parameter's own default.
			if ((prejoin != null) && prejoin) {
				parameters.setPrejoin(true);
			}
			final Integer allowedAllFields = WebUtils.decodeInteger("allowedAllFields", request, builder, true);
			if (allowedAllFields != null) {
				parameters.setAllowedAllFields(allowedAllFields);
			}

			final String expressionMode = WebUtils.decodeOptionalString("expressions", request, builder, null);
			if (expressionMode != null) {
				// valueOf accepts only an exact constant name; any other text throws
				// IllegalArgumentException, which the catch below turns into an error response.
				final AnalyserParameters.ExpressionHandling handling = AnalyserParameters.ExpressionHandling.valueOf(expressionMode);
				parameters.setHandling(handling);
			}

			final String tuningMode = WebUtils.decodeOptionalString("tuning", request, builder, null);
			if (tuningMode != null) {
				// Like the expression mode, an unknown tuning name throws and becomes an error
				// response.
				final AnalyserParameters.IndexHandling idxHandling = AnalyserParameters.IndexHandling.valueOf(tuningMode);
				parameters.setIndexHandling(idxHandling);
			}

			parameters.setUser(user);

			final AbstractAnalyser res = AnalyserFactory.analyse(vtable.getFullName(), parameters, w);
			final List<AbstractReq> proposals = res.getProposals();

			final List<Table> indexes = vtable.tables;

			builder.writeStartObject();

			builder.writeStartArray("high");
			// The "high" array lists the analyser's excluded columns, not the request's exclude
			// list.
			for (String exclude : res.getExcludes()) {
				builder.write(exclude);
			}
			builder.writeEnd();

			// mandatory originals w/ partition keys
			builder.writeStartArray("mandatory");
			// Partition fields are added to the requested mandatory columns; the HashSet drops
			// duplicates, so the output order is not fixed.
			Set<String> allMandatories = new HashSet<>(mandatories);
			if (!vtable.getPartitionsFields().isEmpty()) {
				vtable.getPartitionsFields().stream().map(Field::getName)
						.forEach(allMandatories::add);
			}
			allMandatories.forEach(builder::write);
			builder.writeEnd();

			// proposals
			builder.writeStartArray("indexes");
			for (AbstractReq r : proposals) {
				// If this lookup yields null, writeIndexCommonPart reports the entry as a new
				// index, with its count taken from the proposal's total lines.
				final Table index = r.getVTable().getTable(r.getIndexName());
				final List<String> sqls = r.getJoinsProposal();
				final int hits = r.getNbHit();
				final List<String> keys = r.getKeysProposal();
				final List<String> values = r.getValuesProposal();
				final List<String> aggregates = r.getAggregatesProposal();

				writeIndex(builder, r.getVTable().getFullName(), keys, values, aggregates, sqls, hits, r, index);
			}

			// drops
			for (Table index : res.getIndexToDrop()) {
				final List<String> sqls = index.getJoins().stream().map(j -> j.getSql())
						.collect(Collectors.toList());
				final List<String> keys = index.getDimFieldRepresentations();
				final List<String> values = index.getValuesRepresentations();
				final List<String> aggregates = index.getAggregatesRepresentations();

				// Drops pass zero hits and no request, so their "proposal", "beware" and
				// cardinality fields carry the defaults.
				writeIndex(builder, index.getVTable().getFullName(), keys, values, aggregates, sqls, 0, null, index);
			}

			// The first writeEnd closes the "indexes" array and the second closes the root object.
			builder.writeEnd();
			builder.writeEnd();
			// flush
			builder.close();
			sw.flush();

			return sw.getBuffer().toString();
		} catch (final Exception exc) {
			return WebUtils.generateError(exc);
		}
	}

	/**
	 * Returns false at the first column missing from the table's fields and writes one error for
	 * it; an empty list passes.
	 */
	private boolean validateColumn(final VTable table, final List<String> columns, final JsonGenerator builder) {
		for (final String col : columns) {
			if (!table.hfields.containsKey(col)) {
				WebUtils.generateError(builder, "Column '" + col + "' doesn't exist.");
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes the fields shared by proposals and drops; with no index it writes an empty name, zero
	 * size and count, and main false.
	 */
	private void writeIndexCommonPart(final JsonGenerator builder, final String tableName, final int hits,
			final AbstractReq req, final Table index) {
		String name = "";
		long size = 0;
		long count = 0;
		boolean main = false;

		final boolean newIndex = (index == null);
		if (!newIndex) {
			name = index.name;
			size = index.getMemorySize();
			count = index.getCount();
			main = index.vtable.hasAllMainFields(index);
		}

		// A new index has no stored count, so the proposal's total line count is used instead.
		if ((req != null) && newIndex) {
			count = req.getTotalLines();
		}

		builder.write("table", tableName);
		builder.write("name", name);
		builder.write("hits", hits);
		builder.write("new", newIndex);
		builder.write("size", size);
		builder.write("count", count);
		builder.write("main", main);
		// Without a request every cardinality field gets a neutral default: false, "", 0.0 or 0.
		builder.write("beware", (req != null) ? req.isBeware() : false);
		builder.write("cardinality", (req != null) ? req.getCardinalityName().name() : "");
		builder.write("cardinality_percentage", (req != null) ? req.getCardinalityPercentage() : 0.0);
		builder.write("lower_cardinality_slice", (req != null) ? req.getLowerCardinalitySlice() : 0L);
		builder.write("upper_cardinality_slice", (req != null) ? req.getUpperCardinalitySlice() : 0L);
		builder.write("proposal", (req != null));
	}

	/**
	 * Write Json object index to the builder
	 */
	private void writeIndex(final JsonGenerator builder, final String tableName, final List<String> keys,
			final List<String> values, final List<String> aggregates, final List<String> joins, final int hits,
			final AbstractReq req, final Table index) {
		// main is computed here as well as in writeIndexCommonPart because it is also written as
		// the first entry of "parts".
		boolean main = false;
		if (index != null) {
			main = index.vtable.hasAllMainFields(index);
		}
		builder.writeStartObject();
		writeIndexCommonPart(builder, tableName, hits, req, index);

		builder.writeStartArray("parts");

		// The MAIN part is always written, since its one-element list is never empty; the other
		// parts are written only when they have values.
		addKeyWithValue(builder, "MAIN", Collections.singletonList(Boolean.toString(main)));
		addKeyWithValue(builder, "KEY", keys);
		addKeyWithValue(builder, "VALUE", values);
		addKeyWithValue(builder, "AGGREGATE", aggregates);
		addKeyWithValue(builder, "PREJOIN", joins);

		builder.writeEnd();
		builder.writeEnd();
	}

	private void addKeyWithValue(final JsonGenerator builder, final String keyName, final List<String> values) {
		// An empty list writes nothing, so a part with no values is left out of "parts" rather
		// than written as an empty array.
		if (!values.isEmpty()) {
			builder.writeStartObject();
			builder.write("key", keyName);
			builder.writeStartArray("values");
			values.forEach( j -> builder.write(j));
			builder.writeEnd();
			builder.writeEnd();
		}
	}

	/**
	 * Produces an object such as {"days":…, "hits":…, "cardinality":…} straight from
	 * configuration; there is no catch, so configuration errors reach the caller.
	 */
	public String getAnalyzerDefaultParameters() {
		final StringWriter sw = new StringWriter();
		try (JsonGenerator builder = Json.createGenerator(sw)) {
			builder.writeStartObject();
			builder.write("days", ConfAnalyserOptions.ANALYZER_DAYS.getInt());
			builder.write("hits", ConfAnalyserOptions.ANALYZER_HITS.getInt());
			builder.write("cardinality", ConfAnalyserOptions.ANALYZER_CARDINALITY.getInt());
			builder.writeEnd();
			// flush
			builder.close();
			sw.flush();

			return sw.toString();
		}
	}

	private static AnalyserParameters.MergeStrategy decodeMergeStrategy(final Request request, final JsonGenerator generator) {
		// The configured default policy is used whenever the request has no mergePolicy parameter.
		final String defaultPolicy = ConfAnalyserOptions.ANALYSER_DEFAULT_MERGE_POLICY.getString();
		final String policy = WebUtils.decodeOptionalString("mergePolicy", request, generator, defaultPolicy);
		// An unknown policy name throws here; getAnalyse calls this inside its try, so that
		// becomes an error response.
		final AnalyserParameters.MergePolicy mergePolicy = AnalyserParameters.MergePolicy.valueOf(policy);
		switch (mergePolicy) {
		case COEF: {
			final double coefMerge = WebUtils.decodeOptionalDouble("coefMerge", request, generator, 4.0);
			// COEF uses the request's coefMerge, or 4.0 if none is sent, and sets the index limit
			// to 0.
			return new AnalyserParameters.MergeStrategy(AnalyserParameters.MergePolicy.COEF, coefMerge, 0);
		}
		case MAX_INDEX: {
			final int defaultMaxExpectedIndexes = ConfAnalyserOptions.ANALYSER_DEFAULT_MAX_EXPECTED_INDEXES.getInt();
			final int maxExpectedIndexes = WebUtils.decodeOptionalInteger("maxExpectedIndexes", request, generator,
					defaultMaxExpectedIndexes);
			// MAX_INDEX uses the request's limit, or the configured default, and sets the
			// coefficient to 0.0.
			return new AnalyserParameters.MergeStrategy(AnalyserParameters.MergePolicy.MAX_INDEX, 0.0, maxExpectedIndexes);

		}
		default:
			// Any other policy constant yields null, which makes getAnalyse stop and return the
			// buffer as it stands.
			return null;
		}
	}

}
