/*
 * Among the proposals, picks those whose cardinality reaches a threshold share of the sample count
 * and merges them pairwise until no pair can merge. It returns the other proposals followed by the
 * merged ones. The original list comes back unchanged when there are no samples, when fewer than
 * two proposals are very big, or when no merge happens.
 */
package io.lornelix.admin;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class VeryBigIndexMerger implements IndexMerger {
    private static final Logger LOGGER = LogManager.getLogger(VeryBigIndexMerger.class);
    private final String logPrefix;
    private final double thresholdPercentage;

    VeryBigIndexMerger(String logPrefix, double thresholdPercentage) {
        this.logPrefix = logPrefix;
        this.thresholdPercentage = thresholdPercentage;
    }

    @Override
    public List<AbstractReq> merge(List<AbstractReq> proposals, CardinalityComputer cardinalityComputer) {
        LOGGER.info("{} Start very-big-index merge with proposals left: {}", logPrefix, proposals.size());
        if (0 == cardinalityComputer.getNumberOfFoundSamples()) {
            LOGGER.info("{} Table is empty very-big-index merge cannot do anything",logPrefix);
            return proposals;
        }
        List<AbstractReq> veryBigIndexes = proposals.stream().filter(this::isVeryBig).collect(Collectors.toList());
        if (2 > veryBigIndexes.size()) {
            LOGGER.info("{} Found less than 2 very-big-indexes merge cannot do anything", logPrefix);
            return proposals;
        }
        List<AbstractReq> mergedVeryBigIndexes = mergeAll(veryBigIndexes);
        // When nothing merged, the original list is returned, so the caller's order is kept only
        // in this case.
        if (veryBigIndexes.size() == mergedVeryBigIndexes.size()) {
            return proposals;
        }
        Stream<AbstractReq> otherIndexes = proposals.stream().filter(req -> !isVeryBig(req));
        return Stream.concat(otherIndexes, mergedVeryBigIndexes.stream()).collect(Collectors.toList());
    }

    private boolean isVeryBig(AbstractReq req) {
        double numberOfSamples = req.getCardinalityComputer().getNumberOfFoundSamples();
        double cardinality = req.getCardinality();
        // For example, with 1000 samples and a threshold of 0.5, a proposal with cardinality 500
        // or more counts as very big.
        return numberOfSamples * thresholdPercentage <= cardinality;
    }

    private static List<AbstractReq> mergeAll(List<AbstractReq> proposals) {
        List<AbstractReq> result = proposals;
        // Each successful pass removes exactly one request, so the loop ends when one request
        // remains or a pass finds no mergeable pair.
        while (1 < result.size()) {
            List<AbstractReq> mergedReqs = tryMergeOne(result);
            if (result.size() == mergedReqs.size()) {
                break;
            }
            result = mergedReqs;
        }
        return result;
    }

    private static List<AbstractReq> tryMergeOne(List<AbstractReq> proposals) {
        // Pairs are scanned in index order and each is tried in both directions; the first
        // mergeable pair found is applied.
        for (int i = 0; proposals.size() > i; i++) {
            AbstractReq req1 = proposals.get(i);
            for (int j = i + 1; proposals.size() > j; j++) {
                AbstractReq req2 = proposals.get(j);
                if (req1.isMergeableInto(req2)) {
                    return applyMerge(proposals, req1, req2);
                } else if (req2.isMergeableInto(req1)) {
                    return applyMerge(proposals, req2, req1);
                }
            }
        }
        return proposals;
    }

    private static List<AbstractReq> applyMerge(List<AbstractReq> proposals,
                                                AbstractReq merged, AbstractReq target) {
        // The merged request folds into the target and is then dropped by equality; the target
        // stays in the list.
        merged.mergeInto(target);
        return proposals.stream()
                .filter(proposal -> !merged.equals(proposal))
                .collect(Collectors.toList());
    }
}
