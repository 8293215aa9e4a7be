/*
 * Ranks fact tables as smart-table candidates by scoring their recorded hit metrics. execute
 * resolves the default optimizer from configuration and builds a SmartCandidate for each selected
 * table that passes two checks: its optimizer setting does not disable analysis, and, unless its
 * parameters are CREATE_DELETE, its index count is within the configured maximum. It then totals
 * row counts and hits over those candidates, because the size and traffic ratios are shares of
 * these totals. Each candidate gets five percentage ratios combined into a weighted sum, and only
 * positive scores are kept, sorted highest first. Audit lines go to the shared SmartAuditing
 * buffer; writing them out is left to its flush.
 */
package io.lornelix.admin.analyser;

import io.lornelix.Schemas;
import io.lornelix.SmartOptimizer;
import io.lornelix.VTable;
import io.lornelix.admin.AnalyserParameters;
import io.lornelix.conf.ConfAnalyserOptions;
import io.lornelix.conf.ConfOptions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SmartEngine
{
	
    /**
     * Each ratio is an integer percentage and has its own weight option, named by getPropertyName.
     */
    enum Ratio { BUCKET, SPEED, DELEGATE, SIZE, TRAFFIC }
    private static final Logger LOGGER = LogManager.getLogger(SmartEngine.class);
    
    private final SmartAuditing auditing;
    /**
     * Replaced at the end of execute by the filtered, sorted list, which getCandidates returns
     * directly.
     */
    private List<SmartCandidate> candidates = new ArrayList<>();
    /**
     * Sum of the positive row counts over all candidates; it is the denominator of sizeRatio.
     */
    private long totalSize;
    private long totalHits;

    public SmartEngine(SmartAuditing auditing)
    {
        this.auditing = auditing;
    }

    public void execute()
    {
        // Cleared first, so an invalid optimizer name leaves an empty candidate list.
        this.candidates.clear();
        String name = ConfAnalyserOptions.ANALYSER_SMART_OPTIMIZER.getUnquotedString();
        if (!SmartOptimizer.isValidOptimizer(name))
        {
            LOGGER.info("Can not run smart table analysis, '" + name 
            		+ "' is not a valid optimizer.");
            return;
        }
        // When the default optimizer is "none", tables using the default are skipped, but tables
        // that name their own optimizer are still analysed.
        boolean smartDisabled = SmartOptimizer.isNoneOptimizer(name);

        AnalyserParameters defaultParams = SmartOptimizer.getOptimizer(name);
        LOGGER.info("Running smart table analysis with default optimizer '" + name + "'");
        List<VTable> tables = buildSelectedVTablesList();
        for (VTable t : tables)
        {
            String optim         = t.getSmartOptimizer();
            boolean isDefaultOne = SmartOptimizer.isDefaultOptimizer(optim);
            if (SmartOptimizer.isNoneOptimizer(optim) || 
            		(smartDisabled && isDefaultOne))
            {
                LOGGER.info("Smart analysis disabled for '" + t.getFullName() + "'");
                continue;
            }

            AnalyserParameters params = isDefaultOne ?
            		defaultParams : SmartOptimizer.getOptimizer(optim);
            // The index limit applies only when automatic handling is not CREATE_DELETE.
            if (params.getAutomatic() != AnalyserParameters.AutomaticHandling.CREATE_DELETE)
            {
                if (t.getIndexCount() > ConfAnalyserOptions.ANALYSER_SMART_MAX_INDEXES.getInt())
                {
                    LOGGER.info("Smart analysis disabled for '" 
                            + t.getFullName() + "', too many indexes.");
                    continue;
                }
            }

            SmartCandidate sc = new SmartCandidate(t, params);
            this.candidates.add(sc);
        }
        // Tables with a zero or negative row count add nothing to the total.
        this.totalSize = this.candidates.stream().mapToLong(candidate -> candidate.getTable()
        		.getMemory().getRowCount()).filter(rowCount -> rowCount > 0).sum();
        this.totalHits = this.candidates.stream().mapToLong(candidate -> candidate.getMetrics()
        		.getNbHit()).sum();

        // Must run after both totals are set, since sizeRatio and trafficRatio divide by them.
        // Candidates rejected in computeScore keep score 0 and are dropped by the hasScore filter.
        this.candidates.stream().forEach(this::computeScore);
        // Sorting an ordered stream is stable, so candidates with equal scores keep their table
        // order.
        this.candidates = this.candidates.stream().filter(SmartCandidate::hasScore).sorted
        		(Comparator.comparingInt(SmartCandidate::getScore).reversed()).collect(Collectors.toList());

        LOGGER.info("Smart Tables : " + this.candidates.size() + " candidates .");
        this.candidates.stream().forEach(SmartCandidate::explain);

        // The CANDIDATES line has an empty table name and carries the candidate count in its
        // comment column.
        this.auditing.addLine(new SmartAuditing.AuditLine(SmartAuditing.AuditLine.Action.CANDIDATES,
                "", String.valueOf(this.candidates.size())));
        for (SmartCandidate sc : this.candidates)
        {
            this.auditing.addLine(new SmartAuditing.AuditLine
            		(SmartAuditing.AuditLine.Action.CANDIDATE, 
                        sc.getTable().getFullName(), String.valueOf(sc.getScore())));
        }
    }

    /**
     * Selects fact tables that are not dummies, in the order Schemas returns them.
     */
    public static List<VTable> buildSelectedVTablesList()
    {
        return Schemas.getAllVTables().stream().filter(x -> x.isFactTable() 
        		&& !x.isDummy()).collect(Collectors.toList());
    }

    public List<SmartCandidate> getCandidates()
    {
        return this.candidates;
    }

    private void computeScore(SmartCandidate sc)
    {
        SmartMetrics.Metric metric = IncrementalService.getInstance().getOrCreateMetrics(sc.getTable());
        // Returning here keeps the three ratios below from dividing by a zero hit count.
        if (metric.getNbHit() == 0 )
        {
            LOGGER.info(String.format("Smart analysis for table %s , not a candidate due to 'no hit'", 
                    sc.getTable().getFullName()));
            return;
        }
        // External tables skip the empty-table check.
        if (!sc.getTable().isExternal() && sc.getTable().getMemory().getRowCount() == 0)
        {
            LOGGER.info(String.format("Smart analysis for table %s , not a candidate due to 'empty table'", 
                    sc.getTable().getFullName()));
            return;
        }
        
        EnumMap<Ratio, Integer> ratioMap = sc.getRatioMap();
        ratioMap.put(Ratio.BUCKET, bucketRatio(metric));
        ratioMap.put(Ratio.DELEGATE, delegateRatio(metric));
        ratioMap.put(Ratio.SIZE, sizeRatio(sc.getTable()));
        ratioMap.put(Ratio.SPEED, speedRatio(metric));
        ratioMap.put(Ratio.TRAFFIC, trafficRatio(metric));

        int score = computeWeighting(ratioMap);
        if (score == 0)
            LOGGER.info(String.format("Smart analysis for table %s , not a candidate due to 'score is 0'", 
                    sc.getTable().getFullName()));
        sc.setScore(score);
    }

    private int bucketRatio(SmartMetrics.Metric metric)
    {
        // For example, 30 bucket hits out of 120 hits gives 25.
        return (int) (metric.getNbHitBuckets() * 100.0f / metric.getNbHit());
    }

    private int speedRatio(SmartMetrics.Metric metric)
    {
        return (int) (metric.getSlowRequests() * 100.0f / metric.getNbHit());
    }

    private int delegateRatio(SmartMetrics.Metric metric)
    {
        return (int) (metric.getNbDelegate() * 100.0f / metric.getNbHit());
    }

    private int sizeRatio(VTable t)
    {
        // For example, 500 rows out of a 2000-row total gives 25; a zero total gives 0.
        return this.totalSize == 0 ? 0 : (int) (t.getMemory().getRowCount() 
        		* 100.0f / this.totalSize);
    }

    private int trafficRatio(SmartMetrics.Metric metric)
    {
        return this.totalHits == 0 ? 0 : (int) (metric.getNbHit() * 100.0f / this.totalHits);
    }


    /**
     * Sums weight times ratio over every Ratio; with all weights 1 and ratios 25, 10, 0, 25 and 40
     * the score is 100. Each weight is looked up by its property name, with ANALYSER_SMART_WEIGHT
     * passed as the fallback option.
     */
    private int computeWeighting(EnumMap<Ratio, Integer> ratioMap)
    {
        int totalScore = 0;
        for (Ratio r : Ratio.values())
        {
            int weight = ConfOptions.getOptionByName(getPropertyName(r),
                    ConfAnalyserOptions.ANALYSER_SMART_WEIGHT).getInt();
            totalScore += weight * ratioMap.get(r);
        }
        return totalScore;
    }


    private String getPropertyName(Ratio r)
    {
        // Builds names of the form "<weight key>.bucket", "<weight key>.speed" and so on, from the
        // lower-cased enum name.
        return ConfAnalyserOptions.ANALYSER_SMART_WEIGHT.getKey() + "." + r.name().toLowerCase();
    }

    /**
     * Holds a table, its optimizer parameters and the metrics fetched when it is created;
     * computeScore fills the ratio map and the score.
     */
    public static class SmartCandidate
    {
        private final EnumMap<Ratio, Integer> ratioMap = new EnumMap<>(Ratio.class);
        private int score;
        private final SmartMetrics.Metric metrics;
        private final VTable table;
        private final AnalyserParameters params;

        public SmartCandidate(VTable table, AnalyserParameters parameters)
        {
            this.table   = table;
            this.params  = parameters;
            this.metrics = IncrementalService.getInstance().getOrCreateMetrics(table);
        }

        AnalyserParameters getParams()
        {
            return this.params;
        }

        EnumMap<SmartEngine.Ratio, Integer> getRatioMap()
        {
            return this.ratioMap;
        }

        SmartMetrics.Metric getMetrics()
        {
            return this.metrics;
        }

        void setScore(int score)
        {
            this.score = score;
        }

        /**
         * A zero or negative score fails, which removes the candidate in execute.
         */
        public boolean hasScore()
        {
            return this.score > 0;
        }

        public int getScore()
        {
            return this.score;
        }

        public VTable getTable()
        {
            return this.table;
        }
        
        /**
         * Logs the score, hit counts, time ranges when the metrics have them, and each ratio.
         */
        public void explain()
        {
            LOGGER.info(String.format("  candidate  %s, score = %d", this.table.getFullName(), this.score));
            LOGGER.info(String.format("  total hit = %d , bucket hit = %d", this.metrics
            		.getNbHit(), this.metrics.getNbHitBuckets()));
            if (this.metrics.hasTime())
            {
                LOGGER.info(String.format("  memory - min time = %d , max time = %d", 
                        this.metrics.getMinTime(), this.metrics.getMaxTime()));
            }
            if (this.metrics.hasBucketTime())
            {
                LOGGER.info(String.format("  bucket - min time = %d , max time = %d", 
                        this.metrics.getMinTimeBucket(), this.metrics.getMaxTimeBucket()));
            }
            for (Ratio r: Ratio.values())
            {
                LOGGER.info(String.format("  ratio %s = %d", r.name(), this.ratioMap.get(r)));
            }
        }

    }
}
