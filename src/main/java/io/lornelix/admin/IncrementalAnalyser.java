/*
 * Runs an incremental analysis of one table over a date window, using SQL plans recorded by
 * IncrementalService. The private analyse builds a sample-based cardinality computer and an index
 * merger. It then creates the analyser and adds one request per valid plan, weighted by the plan's
 * hit count. Finally it runs the analysis and stores the sampling. Both package entry points only
 * fix the window and delegate to it.
 */
package io.lornelix.admin;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.admin.analyser.IncrementalService;

import java.io.IOException;
import java.time.LocalDate;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IncrementalAnalyser extends AbstractAnalyser {

    private static final Logger LOGGER = LogManager.getLogger(IncrementalAnalyser.class);

    /**
     * The same computer is handed to init and to every request built for this analyser.
     */
    private final CardinalityComputer computer;

    public IncrementalAnalyser(VTable vtable, CardinalityComputer computer, AnalyserParameters params, long id,
            IndexMerger indexMerger) {
        super(vtable, params, id, indexMerger);
        this.computer = computer;
        init(computer);
    }

    @Override
    public CardinalityComputer getCardinalityComputer() {
        return computer;
    }

    private static IncrementalAnalyser analyse(String table, AnalyserFactory.AnalyseWindow window,
            AnalyserParameters params) throws IOException {
        // Taken before setup, so the time given to res.analyse includes sampling and plan loading.
        long start = System.currentTimeMillis();
        // Comes from the shared ANALYSIS_ID counter, so each run gets a new id for its log prefix
        // and watcher entry.
        long analyzeId = ANALYSIS_ID.incrementAndGet();
        String logPrefix = createLogPrefix(analyzeId);
        CardinalityComputer computer = null;
        try {
            // Registered with the watcher before any work; the finally block ends it whether the
            // run succeeds or fails.
            AnalyserWatcher.getInstance().start(analyzeId);

            LOGGER.info(String.format("%s Starting incremental analysis on table %s  on dates (%s to %s)", logPrefix,
                    table, window.getStart(), window.getEnd()));
            LOGGER.info(String.format("%s Analysis parameter: %s", logPrefix, params.toFormattedJson()));

            VTable vtable = Schemas.getVTable(Schemas.getTableFromName(table));
            computer = AnalyserFactory.createSample(vtable, logPrefix, params.getUser());
            LOGGER.info(String.format("%s Starting with sampling count %d ", logPrefix,
                    computer.getNumberOfRequestedSamples()));
            IndexMerger indexMerger = IndexMergerFactory.createIndexMerger(params, analyzeId);

            IncrementalAnalyser res = new IncrementalAnalyser(vtable, computer, params, analyzeId, indexMerger);

            LOGGER.info(String.format("%s Selecting SQL plans for analysis", logPrefix));
            List<IncrementalSQLPlan> plans = IncrementalService.getInstance().getPlans(vtable, window);

            LOGGER.info(String.format("%s Adding %d plans in analyser", logPrefix, plans.size()));
            for (IncrementalSQLPlan p : plans) {
                IncrementalReq req = new IncrementalReq(p, params, computer, logPrefix);
                // Plans that failed to parse give invalid requests and are dropped; valid ones are
                // added with the plan's hit count as weight.
                if (req.isValid())
                    res.addRequest(req, p.getNbHit());
            }
            LOGGER.info(String.format("%s Query analysis, count = %d", logPrefix, res.getRequestCount()));

            res.analyse(start);
            // Sampling is stored after analysis and before the finally block closes the computer.
            IncrementalService.getInstance().storeSampling(computer);
            return res;
        } catch (Exception exc) {
            LOGGER.error("Fail analysing.", exc);
            throw new IOException(exc);
        } finally {
            // Closed on success and on failure alike; null only if sampling was never created.
            if (computer != null)
                computer.close();
            AnalyserWatcher.getInstance().end(analyzeId);
        }
    }

    static IncrementalAnalyser analyse(String table, AnalyserParameters params) throws IOException {
        LocalDate endDate = LocalDate.now();
        // The window ends today and starts nbDays earlier; with nbDays 7 on the 10th it covers the
        // 3rd to the 10th.
        LocalDate startDate = endDate.minusDays(params.getNbDays());
        AnalyserFactory.AnalyseWindow window = new AnalyserFactory.AnalyseWindow(startDate, endDate);
        return analyse(table, window, params);
    }

    /**
     * Uses an explicit window; only the argument order differs from the private method.
     */
    static IncrementalAnalyser analyse(String table, AnalyserParameters params, AnalyserFactory.AnalyseWindow window)
            throws IOException {
        return analyse(table, window, params);
    }

}
