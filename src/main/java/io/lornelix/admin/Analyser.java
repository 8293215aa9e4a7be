/*
 * Runs a parsing-mode analysis of one table from logged SQL statements. The static entry points
 * turn a date range into day keys and a window. The private analyse then builds the analyser with
 * a cardinality source from AnalyserFactory. It feeds the in-memory query lists first and then
 * each day's stored lists through selectQueries, and finally runs the inherited analyse(start).
 * selectQueries keeps SELECT statements that recorded no error and are not past the window's
 * time-of-day cut-off, turns each into requests with Req.getReqs and registers them.
 * AnalyserWatcher tracks the analysis for its whole run.
 */
package io.lornelix.admin;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.events.QueryList;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Analyser extends AbstractAnalyser
{
	private static final Logger LOGGER = LogManager.getLogger(Analyser.class);

	/**
	 * Cardinality source built once in the constructor and used for every Req.getReqs call; the
	 * static analyse closes it when the analysis ends.
	 */
	private final CardinalityComputer samp;

	Analyser(VTable vtable, AnalyserParameters parameters, long analysisId, IndexMerger indexMerger)
	{
		super(vtable, parameters, analysisId, indexMerger);
		this.samp = AnalyserFactory.createSample(vtable, this.logPrefix, parameters.getUser());

		// Hands the source to the base class only after the field is set, so both see the same
		// instance.
		init(samp);
	}

	@Override
	public CardinalityComputer getCardinalityComputer()
	{
		return samp;
	}

	public CardinalityComputer getSample()
	{
		return samp;
	}

	/**
	 * A null list is skipped. The cut-off compares only the time of day, so it applies to each
	 * day's statements alike: with hour 14 and minute 30, a statement started at 14:30 is kept,
	 * while 14:31 and 15:00 are skipped.
	 */
	private void selectQueries(QueryList qlist, SQLCache sqlCache, String day, AnalyserFactory.AnalyseWindow w, ReqStatistics stats, String logPrefix)
	{
		if (qlist == null)
			return;
		List<QueryInfo> infos = qlist.getList();

		LOGGER.info(logPrefix + "For day '" + day + "', checking " + infos.size() + " SQL sentences ..");
		long start = System.currentTimeMillis();
		for (QueryInfo info : infos) {
			if (w.getHour() != null) {
				LocalDateTime date = LocalDateTime.ofInstant(Instant.ofEpochMilli(info.getStartTime()), ZoneId.systemDefault());
				if (date.getHour() > w.getHour() ||
						(date.getHour() == w.getHour() && date.getMinute() > w.getMinute())) {
					continue;
				}
			}
			// A null or empty error string both count as no error.
			if (SQL.Operation.SELECT.equals(info.getOperation()) && !StringUtils.isNotEmpty(info.getError())) {
				List<Req> reqs = Req.getReqs(vtable.getSchema().getName(), vtable.getAllPossibleNames(), info.getStatement(), parameters, samp, sqlCache, stats, logPrefix);
				for (Req nreq : reqs) {
					// Each request extracted from a statement is registered with a count of 1.
					addRequest(nreq, 1);
				}
			}
		}
		long end = System.currentTimeMillis();
		LOGGER.info(logPrefix + "For day '" + day + "', checking " + infos.size() + " SQL sentences done in (" + (end - start) + "ms)");
	}

	private static Analyser analyse(String tableName, Collection<String> dates, AnalyserParameters parameters, AnalyserFactory.AnalyseWindow w) throws IOException
	{
		long start = System.currentTimeMillis();
		// The id comes from a shared counter, so each run gets its own id and log prefix.
		long analyzeId = ANALYSIS_ID.incrementAndGet();
		String logPrefix = createLogPrefix(analyzeId);
		try {
			AnalyserWatcher.getInstance().start(analyzeId);
			LOGGER.info(logPrefix + "Starting analysis on table (" + tableName + ")  on dates (" + dates + ")");
			LOGGER.info(logPrefix + "analysis parameter: " + parameters.toFormattedJson());
			VTable vtable = Schemas.getVTable(Schemas.getTableFromName(tableName));
			IndexMerger indexMerger = IndexMergerFactory.createIndexMerger(parameters, analyzeId);
			Analyser res = new Analyser(vtable, parameters, analyzeId, indexMerger);
			try {
				LOGGER.info(logPrefix + "Selecting queries for analysis");
				SQLCache sqlCache = new SQLCache();
				ReqStatistics stats = new ReqStatistics();
				// The cache and statistics are shared by the in-memory lists and by every day, so
				// the logged counts cover all statements checked.
				QueryList.getCurrents()
						 .stream()
						 .forEach(l -> res.selectQueries(l, sqlCache, "in-memory", w, stats, logPrefix));
				for (String day : dates) {
					QueryList.getQueries(day).stream().forEach(t -> res.selectQueries(t, sqlCache, day, w, stats, logPrefix));
				}
				LOGGER.info(logPrefix + "Query analysis \n count=" + stats.getCount() + " \n table-match=" + stats.getTableMatch() + " \n errors=" + stats.getErrors() + " \n not-valid=" + stats.getNotValid());
				// Parsed statements are dropped once every list is read and before the analysis
				// itself runs.
				sqlCache.clear();
				res.analyse(start);
				return res;
			} finally {
				// Runs whether the analysis returns or throws.
				if (res.getSample() != null) {
					res.getSample().close();
				}
			}
		} finally {
			// Unregisters the id even when table lookup or analyser construction fails.
			AnalyserWatcher.getInstance().end(analyzeId);
		}
	}

	static Analyser analyse(String tableName, AnalyserParameters parameters) throws IOException
	{
		LocalDate endDate = LocalDate.now();
		// With nbDays 30 the range runs from 30 days before today to today, with no time-of-day
		// cut-off.
		LocalDate startDate = endDate.minusDays(parameters.getNbDays());
		Collection<String> dates = QueryList.getCurrent().getDates(startDate, endDate);
		AnalyserFactory.AnalyseWindow w = new AnalyserFactory.AnalyseWindow(startDate, endDate);
		return analyse(tableName, dates, parameters, w);
	}

	static Analyser analyse(String tableName, AnalyserParameters parameters, AnalyserFactory.AnalyseWindow w) throws IOException
	{
		// The window's hour and minute, if set, still apply to each day's statements.
		Collection<String> dates = QueryList.getCurrent().getDates(w.getStart(), w.getEnd());
		return analyse(tableName, dates, parameters, w);
	}

}
