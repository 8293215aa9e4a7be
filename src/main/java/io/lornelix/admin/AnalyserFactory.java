/*
 * Picks between parsing and incremental analysis from the configured mode and builds cardinality
 * sources. getMode reads the mode option on every call and falls back to PARSING for unknown
 * names, and each analyse overload and storeExecution branch on it. createSample prefers stored
 * cardinalities seeded with a sampling from createSampling, which in turn prefers a stored
 * sampling. Either one falls back to fresh sampling chosen by the table's EXTERNAL flag.
 * AnalyseWindow carries a date range and an optional time-of-day cut-off.
 */
package io.lornelix.admin;

import io.lornelix.VTable;
import io.lornelix.admin.analyser.CardinalityStore;
import io.lornelix.admin.analyser.IncrementalService;
import io.lornelix.admin.analyser.SamplingStore;
import io.lornelix.admin.sampling.ExternalSample;
import io.lornelix.admin.sampling.ExternalTableSampling;
import io.lornelix.admin.sampling.Sample;
import io.lornelix.admin.sampling.TableSampling;
import io.lornelix.conf.ConfAnalyserOptions;
import io.lornelix.server.Request;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyserFactory
{
	private static final Logger LOGGER = LogManager.getLogger(AnalyserFactory.class);

	public enum Mode
	{
		PARSING,
		INCREMENTAL
	}

	public static Mode getMode()
	{
		try {
			// valueOf needs the exact constant name, so "parsing" in lower case is rejected,
			// logged, and treated as PARSING.
			return Mode.valueOf(ConfAnalyserOptions.ANALYZER_MODE.getString());
		} catch (IllegalArgumentException e) {
			LOGGER.error("Unexpected mode '" + ConfAnalyserOptions.ANALYZER_MODE.getString() + "'", e);
		}
		return Mode.PARSING;
	}

	public static AbstractAnalyser analyse(String tableName, AnalyserParameters parameters) throws IOException
	{
		// Any mode other than PARSING goes to the incremental analyser.
		if (getMode() == Mode.PARSING) {
			return Analyser.analyse(tableName, parameters);
		} else {
			return IncrementalAnalyser.analyse(tableName, parameters);
		}
	}

	public static AbstractAnalyser analyse(String tableName, AnalyserParameters parameters, LocalDate startDate, LocalDate endDate) throws IOException
	{
		// A window built from dates alone has no time-of-day cut-off.
		AnalyseWindow w = new AnalyseWindow(startDate, endDate);
		if (getMode() == Mode.PARSING) {
			return Analyser.analyse(tableName, parameters, w);
		} else {
			return IncrementalAnalyser.analyse(tableName, parameters, w);
		}
	}

	public static AbstractAnalyser analyse(String tableName, AnalyserParameters parameters, AnalyseWindow w) throws IOException
	{
		if (getMode() == Mode.PARSING) {
			return Analyser.analyse(tableName, parameters, w);
		} else {
			return IncrementalAnalyser.analyse(tableName, parameters, w);
		}
	}

	public static void storeExecution(Request request)
	{
		// In PARSING mode executions are not recorded here at all.
		if (getMode() == Mode.INCREMENTAL) {
			IncrementalService.getInstance().storeExecution(request);
		}
	}


	public static CardinalityComputer createSample(VTable vtable, String logPrefix, String user)
	{
		// Stored cardinalities take priority and get a default sampling attached; if loading
		// throws IOException, the error is logged and a fresh sample is built instead.
		if (CardinalityStore.exists(vtable)) {
			try {
				CardinalitySampling cs = createSampling(vtable, logPrefix, user);
				CardinalityStore store = CardinalityStore.load(vtable);
				store.initDefaultSampling(cs);
				return store;
			} catch (IOException ex) {
				LOGGER.error("Fail loading exiting cardinalities for " + vtable.getFullName(), ex);
			}
		}

		// External tables need the user for their sample; others do not.
		return vtable.hasFlag(VTable.Flag.EXTERNAL) ? new ExternalSample(vtable, logPrefix, user) : new Sample(vtable, logPrefix);
	}

	public static CardinalitySampling createSampling(VTable vtable, String logPrefix, String user)
	{
		if (SamplingStore.exists(vtable)) {
			try {
				LOGGER.info(logPrefix + "Loading sampling for " + vtable.getFullName());
				Optional<SamplingStore> read = SamplingStore.load(vtable);
				// A store file that loads to an empty Optional falls through to fresh sampling,
				// the same as an IOException.
				if (read.isPresent()) {
					return read.get();
				}
			} catch (IOException ex) {
				LOGGER.error("Fail loading exiting sampling for " + vtable.getFullName(), ex);
			}
		}
		return vtable.hasFlag(VTable.Flag.EXTERNAL) ? new ExternalTableSampling(vtable, logPrefix, user) : new TableSampling(vtable, logPrefix);

	}

	public static void dropTable(VTable vtable)
	{
		// Only the incremental state is invalidated, whatever the current mode.
		IncrementalService.invalidateTable(vtable);
	}

	/**
	 * Immutable analysis window; a null hour means no time-of-day cut-off, and the parsing
	 * analyser reads the minute only when an hour is set.
	 */
	public static class AnalyseWindow
	{
		private final LocalDate start;
		private final LocalDate end;
		private final Integer hour;
		private final Integer minute;

		public AnalyseWindow(LocalDate start, LocalDate end, Integer hour, Integer minute)
		{
			this.start = start;
			this.end = end;
			this.hour = hour;
			this.minute = minute;
		}

		public AnalyseWindow(LocalDate start, LocalDate end)
		{
			this.start = start;
			this.end = end;
			this.hour = null;
			this.minute = null;
		}

		public LocalDate getStart()
		{
			return start;
		}

		public LocalDate getEnd()
		{
			return end;
		}

		public Integer getHour()
		{
			return hour;
		}

		public Integer getMinute()
		{
			return minute;
		}
	}
}
