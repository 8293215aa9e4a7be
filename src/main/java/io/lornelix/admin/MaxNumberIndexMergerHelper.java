/*
 * Shared operations for the max-number merger. They apply a merge, compute the cardinality of one
 * request or of two combined, and build merge candidates scored by the cardinalities the list
 * would hold afterwards. A merge mutates the target through mergeInto and returns a new list
 * without the merged request, leaving the input list as it was. ReqWithCardinality and
 * MergeCandidate are plain holders pairing requests with precomputed values.
 */
package io.lornelix.admin;

import io.lornelix.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

final class MaxNumberIndexMergerHelper {

    /**
     * Returns bare requests; the cached cardinalities are not carried over, since the target's
     * changes after mergeInto.
     */
    static List<AbstractReq> applyMerge(List<ReqWithCardinality> proposals, MergeCandidate candidate) {
        final AbstractReq merged = candidate.mergedReq();
        final AbstractReq target = candidate.targetReq();
        merged.mergeInto(target);
        return proposals.stream()
                .map(ReqWithCardinality::req)
                .filter(proposal -> !merged.equals(proposal))
                .collect(Collectors.toList());
    }

    static List<AbstractReq> applyMerge(List<AbstractReq> proposals, AbstractReq merged, AbstractReq target) {
        merged.mergeInto(target);
        // Removal uses AbstractReq.equals, so every proposal equal to the merged request is
        // dropped.
        return proposals.stream().filter(proposal -> !merged.equals(proposal)).collect(Collectors.toList());
    }

    static ReqWithCardinality buildReqWithCardinality(CardinalityComputer samp, AbstractReq req) {
        List<Field> allFields = req.getAllFields();
        int cardinality = samp.getCardinality(allFields);
        return new ReqWithCardinality(req, cardinality);
    }

    static MergeCandidate createMergeCandidate(CardinalityComputer samp,
                                               List<ReqWithCardinality> proposals,
                                               AbstractReq merged,
                                               AbstractReq target) {
        // This merged-pair cardinality replaces the two entries for merged and target, while every
        // other proposal keeps its cached value.
        int cardinality = computeCardinality(samp, merged, target);
        IntStream otherCardinalities = proposals.stream()
                .filter(req -> !merged.equals(req.req()))
                .filter(req -> !target.equals(req.req()))
                .mapToInt(ReqWithCardinality::cardinality);
        int[] allCardinalities = IntStream.concat(otherCardinalities, IntStream.of(cardinality))
                .sorted().toArray();
        return new MergeCandidate(merged, target, allCardinalities);
    }

    static int computeCardinality(CardinalityComputer samp, AbstractReq req1, AbstractReq req2) {
        List<Field> fields1 = req1.getAllFields();
        List<Field> fields2 = req2.getAllFields();
        // Fields are concatenated without removing duplicates, so a field present in both requests
        // is passed to the computer twice.
        List<Field> allFields = new ArrayList<>(fields1.size() + fields2.size());
        allFields.addAll(fields1);
        allFields.addAll(fields2);
        return samp.getCardinality(allFields);
    }

    static class ReqWithCardinality {
        private final AbstractReq req;
        private final int cardinality;

        ReqWithCardinality(AbstractReq req, int cardinality) {
            this.req = req;
            this.cardinality = cardinality;
        }

        AbstractReq req() {
            return req;
        }

        int cardinality() {
            return cardinality;
        }
    }

    static class MergeCandidate {
        private final AbstractReq mergedReq;
        private final AbstractReq targetReq;
        private final int[] allCardinalities;

        MergeCandidate(AbstractReq mergedReq, AbstractReq targetReq, int[] allCardinalities) {
            this.mergedReq = mergedReq;
            this.targetReq = targetReq;
            this.allCardinalities = allCardinalities;
        }

        AbstractReq mergedReq() {
            return mergedReq;
        }

        AbstractReq targetReq() {
            return targetReq;
        }

        int[] allCardinalities() {
            return allCardinalities;
        }
    }
}
