/*
 * Builds the index merger for one analysis. The main merger is chosen from the merge policy in the
 * analysis parameters. When a configuration flag is on, a very-big-index merger is added after it.
 * Both go into a ChainIndexMerger, and each gets a log prefix built from the analysis id.
 */
package io.lornelix.admin;

import io.lornelix.conf.ConfAnalyserOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a proper IndexMerger for a given merge strategy
 */
final class IndexMergerFactory {
    private IndexMergerFactory() {
    }

    /**
     * Build an IndexMerger with the given merge strategy
     *
     * @param parameters analyser parameters holding the merge strategy to build
     * @param analyzeId current analysis id
     * @return an IndexMerger configured
     */
    static IndexMerger createIndexMerger(AnalyserParameters parameters, long analyzeId) {
        // The list order is the order handed to ChainIndexMerger: the main merger first, then the
        // optional very-big merger.
        List<IndexMerger> indexMergers = new ArrayList<>();
        indexMergers.add(createMainIndexMerger(parameters, analyzeId));
        // The flag only adds a second stage; the main merger is built whatever its value.
        if (ConfAnalyserOptions.ANALYSER_AUTOMATICALLY_MERGE_VERY_BIG_INDEX_ENABLED.getBoolean()) {
            indexMergers.add(createVeryBigIndexMerger(analyzeId));
        }
        return new ChainIndexMerger(indexMergers);
    }

    private static IndexMerger createMainIndexMerger(AnalyserParameters parameters, long analyzeId) {
        final AnalyserParameters.MergeStrategy mergeStrategy = parameters.getMergeStrategy();
        // A policy value with no case here fails at once with IllegalStateException rather than
        // yielding no merger.
        switch (mergeStrategy.mergePolicy()) {
            case COEF:
                double coefMerge = mergeStrategy.coefMerge();
                String logPrefix = AbstractAnalyser.createLogPrefix(analyzeId);
                return new CoefIndexMerger(logPrefix, coefMerge);
            case MAX_INDEX:
                int maxIndexCount = mergeStrategy.maxExpectedIndexes();
                logPrefix = AbstractAnalyser.createLogPrefix(analyzeId);
                return new MaxNumberIndexMerger(logPrefix, maxIndexCount);
            default:
                throw new IllegalStateException("Unknown MergePolicy: " + mergeStrategy.mergePolicy());
        }
    }

    /**
     * Unlike the main merger, its setting comes from configuration options rather than from the
     * analysis parameters.
     */
    private static IndexMerger createVeryBigIndexMerger(long analyzeId) {
        String logPrefix = AbstractAnalyser.createLogPrefix(analyzeId);
        double thresholdPercentage =
                ConfAnalyserOptions.ANALYSER_AUTOMATICALLY_MERGE_VERY_BIG_INDEX_THRESHOLD_PERCENTAGE.getDouble();
        return new VeryBigIndexMerger(logPrefix, thresholdPercentage);
    }
}
