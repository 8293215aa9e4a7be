/*
 * Reduces a list of index proposals toward a target count with merge passes in a fixed order.
 * First come merges that do not raise cardinality beyond the sum, then merges whose combined
 * cardinality is small relative to the samples. Then come forced merges chosen to keep the largest
 * remaining cardinalities low, and finally truncation by hit count. Each pass merges at most one
 * pair per call and is repeated until the list size stops changing. The helper performs each
 * merge, mutating the target request and returning a new list without the merged one; a
 * cardinality of Integer.MIN_VALUE is treated as missing.
 */
package io.lornelix.admin;

import io.lornelix.admin.MaxNumberIndexMergerHelper.ReqWithCardinality;
import io.lornelix.conf.ConfAnalyserOptions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Merges index proposals to keep at most <code>maxIndexCount</code> of them
 *
 * The algorithm is as follows, each step looping until the list is stable:
 * 1. Merge indexes whose merged cardinality is not greater than the sum of their cardinalities
 * 2. Merge indexes whose merged cardinality is small
 * If we have more than <code>maxIndexCount</code> indexes
 * 3. Force merges while more than <code>maxIndexCount</code> indexes remain
 * If we still have more than <code>maxIndexCount</code> indexes
 * 4. Keep the <code>maxIndexCount</code> most interesting proposals
 */
class MaxNumberIndexMerger implements IndexMerger {
    private static final Logger LOGGER = LogManager.getLogger(MaxNumberIndexMerger.class);
    private static final Comparator<ReqWithCardinality> HITS_COMPARATOR =
            Comparator.comparingInt(reqWithCardinality -> reqWithCardinality.req().getNbHit());
    private static final Comparator<ReqWithCardinality> CARDINALITY_COMPARATOR = Comparator.comparingInt(ReqWithCardinality::cardinality);
    /**
     * Sort key for truncation: most hits first, ties broken by the smaller cardinality.
     */
    private static final Comparator<ReqWithCardinality> HITS_THEN_CARDINALITY_COMPARATOR = HITS_COMPARATOR.reversed()
            .thenComparing(CARDINALITY_COMPARATOR);

    private final String logPrefix;
    /**
     * Target upper bound on proposals; the first two passes ignore it, and the last two only run
     * while the list is longer than it.
     */
    private final int maxIndexCount;

    MaxNumberIndexMerger(String logPrefix, int maxIndexCount) {
        this.logPrefix = logPrefix;
        this.maxIndexCount = maxIndexCount;
    }

    @Override
    public List<AbstractReq> merge(List<AbstractReq> proposals, CardinalityComputer cardinalityComputer) {
        // result stays the caller's own list when no pass changes anything, since the passes
        // return new lists instead of editing their input.
        List<AbstractReq> result = proposals;
        LOGGER.info("{} Start max-number merge with proposals left: {}", logPrefix, result.size());
        List<AbstractReq> mergedReqs;
        while (!result.isEmpty()) {
            mergedReqs = mergeIfSameCardinality(result, cardinalityComputer);
            // Each call merges at most one pair and so removes one element; an unchanged size
            // means no qualifying pair is left and the loop stops.
            if (result.size() == mergedReqs.size()) {
                break;
            }
            result = mergedReqs;
        }
        LOGGER.info("{} After same cardinality merge, proposals left: {}", logPrefix, result.size());
        while (!result.isEmpty()) {
            mergedReqs = mergeIfSmallCardinality(result, cardinalityComputer);
            if (result.size() == mergedReqs.size()) {
                break;
            }
            result = mergedReqs;
        }
        LOGGER.info("{} After small cardinality merge, proposals left: {}", logPrefix, result.size());
        // Forced merging stops once the count is within maxIndexCount or a pass changes nothing; a
        // pass may also shrink the list by dropping proposals without a cardinality.
        while (!result.isEmpty() && maxIndexCount < result.size()) {
            mergedReqs = tryMerge(result, cardinalityComputer);
            if (result.size() == mergedReqs.size()) {
                break;
            }
            result = mergedReqs;
        }
        LOGGER.info("{} After force merge, proposals left: {}", logPrefix, result.size());
        // This ranks the merged result.
        if (!result.isEmpty() && maxIndexCount < result.size()) {
            // Example: with 5 proposals left and maxIndexCount 3, the 3 with the most hits are
            // kept and the other 2 are dropped unmerged.
            result = keepMostInterestingProposals(result, cardinalityComputer);
        }
        LOGGER.info("{} End max-number merge, proposals left: {}", logPrefix, result.size());
        return result;
    }

    /**
     * Scans pairs in list order and applies the first qualifying merge, trying both directions for
     * each pair; the caller repeats the call to reach a fixed point.
     */
    private static List<AbstractReq> mergeIfSameCardinality(List<AbstractReq> proposals, CardinalityComputer cardinalityComputer) {
        for (int i = 0; proposals.size() > i; i++) {
            final AbstractReq req1 = proposals.get(i);
            for (int j = i + 1; proposals.size() > j; j++) {
                final AbstractReq req2 = proposals.get(j);
                if (canMergeWithSameCardinality(cardinalityComputer, req1, req2)) {
                    return MaxNumberIndexMergerHelper.applyMerge(proposals, req1, req2);
                }
                if (canMergeWithSameCardinality(cardinalityComputer, req2, req1)) {
                    return MaxNumberIndexMergerHelper.applyMerge(proposals, req2, req1);
                }
            }
        }
        return proposals;
    }

    private static boolean canMergeWithSameCardinality(CardinalityComputer cardinalityComputer, AbstractReq merged, AbstractReq target) {
        if (merged.isMergeableInto(target)) {
            // Example: cardinalities 40 and 60 with a combined cardinality of 90 allow the merge,
            // since 90 <= 100, while a combined 120 would not.
            int cardinality1 = cardinalityComputer.getCardinality(merged.getAllFields());
            int cardinality2 = cardinalityComputer.getCardinality(target.getAllFields());
            int mergedCardinality = MaxNumberIndexMergerHelper.computeCardinality(cardinalityComputer, merged, target);
            // merge only if the merged cardinality does not exceed the sum of both cardinalities
            return mergedCardinality <= cardinality1 + cardinality2;
        }
        return false;
    }

    private static List<AbstractReq> mergeIfSmallCardinality(List<AbstractReq> proposals, CardinalityComputer cardinalityComputer) {
        for (int i = 0; proposals.size() > i; i++) {
            final AbstractReq req1 = proposals.get(i);
            for (int j = i + 1; proposals.size() > j; j++) {
                final AbstractReq req2 = proposals.get(j);
                if (canMergeWithSmallCardinality(cardinalityComputer, req1, req2)) {
                    return MaxNumberIndexMergerHelper.applyMerge(proposals, req1, req2);
                }
                if (canMergeWithSmallCardinality(cardinalityComputer, req2, req1)) {
                    return MaxNumberIndexMergerHelper.applyMerge(proposals, req2, req1);
                }
            }
        }
        return proposals;
    }

    private static boolean canMergeWithSmallCardinality(CardinalityComputer cardinalityComputer, AbstractReq merged, AbstractReq target) {
        if (merged.isMergeableInto(target)) {
            int mergedCardinality = MaxNumberIndexMergerHelper.computeCardinality(cardinalityComputer, merged, target);
            int numberOfSamples = cardinalityComputer.getNumberOfFoundSamples();
            int smallCardinality = ConfAnalyserOptions.EVAL_CARDINALITY_SMALL.getInt();
            // Compares percentages without division: with a small threshold of 5 and 1000 samples,
            // a merged cardinality of 49 passes (5000 > 4900) and 50 does not (5000 > 5000 is
            // false).
            return (smallCardinality * numberOfSamples) > (mergedCardinality * 100);
        }
        return false;
    }

    private static List<AbstractReq> tryMerge(List<AbstractReq> proposals, CardinalityComputer cardinalityComputer) {
        // Cardinalities are computed once per pass for every proposal, and those equal to
        // Integer.MIN_VALUE are filtered out.
        List<ReqWithCardinality> reqWithCardinalities =
                proposals.stream().map(req -> MaxNumberIndexMergerHelper.buildReqWithCardinality(cardinalityComputer, req))
                        .filter(MaxNumberIndexMerger::isCardinalityValid)
                        .collect(Collectors.toList());

        // if some indexes are without cardinality we simply remove them, no merge
        if (proposals.size() > reqWithCardinalities.size()) {
            // A shorter list counts as progress for the caller's loop, so the next pass retries
            // merging on the remaining proposals.
            return reqWithCardinalities.stream().map(ReqWithCardinality::req).collect(Collectors.toList());
        }
        return mergeOne(reqWithCardinalities, cardinalityComputer);
    }

    private static List<AbstractReq> mergeOne(List<ReqWithCardinality> proposals, CardinalityComputer samp) {
        // Every mergeable pair becomes a candidate, scored by the sorted cardinalities the list
        // would hold after that merge.
        List<MaxNumberIndexMergerHelper.MergeCandidate> mergeCandidate = new ArrayList<>();
        for (int i = 0; proposals.size() > i; i++) {
            final AbstractReq req1 = proposals.get(i).req();
            for (int j = i + 1; proposals.size() > j; j++) {
                final AbstractReq req2 = proposals.get(j).req();
                tryCreateMergeCandidate(samp, proposals, req1, req2).ifPresent(mergeCandidate::add);
            }
        }
        // The minimum is the merge that leaves the smallest largest cardinality; with no mergeable
        // pair the list comes back the same size, which ends the caller's loop.
        Optional<MaxNumberIndexMergerHelper.MergeCandidate> bestCandidate = mergeCandidate.stream()
                .min(MaxNumberIndexMerger::compareBiggestCardinalities);

        return bestCandidate.map(candidate -> MaxNumberIndexMergerHelper.applyMerge(proposals, candidate))
                .orElseGet(() -> proposals.stream().map(ReqWithCardinality::req).collect(Collectors.toList()));
    }

    /**
     * Compares two ascending arrays from their largest values down. Example: [3,8,20] against
     * [5,9,20] ties at 20, then 8 < 9, so the first candidate is smaller. If one array runs out
     * first, the remaining values are ignored and the result is a tie.
     */
    private static int compareBiggestCardinalities(MaxNumberIndexMergerHelper.MergeCandidate candidate1,
                                                   MaxNumberIndexMergerHelper.MergeCandidate candidate2) {
        int[] cardinalities1 = candidate1.allCardinalities();
        int[] cardinalities2 = candidate2.allCardinalities();
        for (int i = cardinalities1.length - 1, j = cardinalities2.length - 1; 0 <= i && 0 <= j; i--, j--) {
            int compare = Integer.compare(cardinalities1[i], cardinalities2[j]);
            if (0 != compare) {
                return compare;
            }
        }
        return 0;
    }

    /**
     * Integer.MIN_VALUE is the cardinality value treated as a failed computation.
     */
    private static boolean isCardinalityValid(ReqWithCardinality reqWithCardinality) {
        return Integer.MIN_VALUE != reqWithCardinality.cardinality();
    }

    /**
     * Tries req1 into req2 first and only considers req2 into req1 when the first direction is not
     * allowed.
     */
    private static Optional<MaxNumberIndexMergerHelper.MergeCandidate> tryCreateMergeCandidate(CardinalityComputer samp,
                                                                                               List<ReqWithCardinality> proposals,
                                                                                               AbstractReq req1, AbstractReq req2) {
        if (req1.isMergeableInto(req2)) {
            return Optional.of(MaxNumberIndexMergerHelper.createMergeCandidate(samp, proposals, req1, req2));
        }
        if (req2.isMergeableInto(req1)) {
            return Optional.of(MaxNumberIndexMergerHelper.createMergeCandidate(samp, proposals, req2, req1));
        }
        return Optional.empty();
    }

    /**
     * Instance method because the limit uses this merger's maxIndexCount; proposals past the limit
     * are discarded, not merged.
     */
    private List<AbstractReq> keepMostInterestingProposals(List<AbstractReq> proposals, CardinalityComputer samp) {
        return proposals.stream()
                .map(req -> MaxNumberIndexMergerHelper.buildReqWithCardinality(samp, req))
                .sorted(HITS_THEN_CARDINALITY_COMPARATOR)
                .limit(maxIndexCount)
                .map(ReqWithCardinality::req)
                .collect(Collectors.toList());
    }
}
