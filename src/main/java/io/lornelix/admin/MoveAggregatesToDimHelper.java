/*
 * Extends a request's dimensions with fields from its aggregate operands when the combined
 * cardinality stays within a configured multiple of the original dimensions' cardinality. A
 * configuration flag turns it off, and an original cardinality of zero also stops it. Qualifying
 * non-expression fields are appended as new hits to the caller's dimensions list, and the
 * aggregates that qualified are returned.
 */
package io.lornelix.admin;

import io.lornelix.Field;
import io.lornelix.conf.ConfAnalyserOptions;
import io.lornelix.tree.RefTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;

class MoveAggregatesToDimHelper {

    static Collection<ReqFields.AggregateInfo> moveAggregatesToDim(AbstractReq req,
                                                                   ReqFields reqFields,
                                                                   List<AbstractReq.ColHit> dimensions) {
        if (!ConfAnalyserOptions.ANALYSER_MOVE_AGGREGATE_TO_DIM_ENABLED.getBoolean()) {
            return Collections.emptyList();
        }
        List<Field> originalDimFields = dimensions.stream().map(AbstractReq.ColHit::getField).collect(Collectors.toList());
        int originalCardinality = req.getCardinalityComputer().getCardinality(originalDimFields);
        // Zero cardinality ends the step here, with dimensions unchanged and no aggregate moved.
        if (0 == originalCardinality) {
            return Collections.emptyList();
        }
        double maxPercentage = ConfAnalyserOptions.ANALYSER_MOVE_AGGREGATE_TO_DIM_MAX_PERCENTAGE.getDouble();
        // Example: a max percentage of 1.5 and an original cardinality of 200 allow combined
        // cardinalities up to 300.
        double maxAllowedCardinality = maxPercentage * originalCardinality;
        return moveAggregatesToDim(req, reqFields, dimensions, originalDimFields, maxAllowedCardinality);
    }

    private static Collection<ReqFields.AggregateInfo> moveAggregatesToDim(AbstractReq req,
                                                                           ReqFields reqFields,
                                                                           List<AbstractReq.ColHit> dimensions,
                                                                           List<Field> originalDimFields,
                                                                           double maxAllowedCardinality) {
        CardinalityComputer cardinalityComputer = req.getCardinalityComputer();
        Collection<ReqFields.AggregateInfo> movedAggregates = new ArrayList<>();
        // A set stops a field shared by several aggregates from being added twice; it is filled in
        // the loop and applied afterwards.
        Set<Field> fieldsToAdd = new HashSet<>();
        for (ReqFields.AggregateInfo aggregate : reqFields.getAggregates().keySet()) {
            List<Field> aggregateFields = retrieveAggregateFields(aggregate);
            // ListUtils.union appends the aggregate fields to the dimension fields without
            // removing duplicates.
            List<Field> allFields = ListUtils.union(originalDimFields, aggregateFields);
            double allFieldsCardinality = cardinalityComputer.getCardinality(allFields);
            // Each aggregate is tested against the original dimensions alone, not against
            // dimensions grown by aggregates accepted earlier.
            if (maxAllowedCardinality >= allFieldsCardinality) {
                // Expression fields and fields already among the dimensions are skipped, yet the
                // aggregate still counts as moved.
                aggregateFields.stream()
                        .filter(field -> !field.isExpression())
                        .filter(field -> !originalDimFields.contains(field))
                        .forEach(fieldsToAdd::add);
                movedAggregates.add(aggregate);
            }
        }
        // Appends to the caller's list, which must therefore be mutable; HashSet iteration fixes
        // no order for the added hits.
        fieldsToAdd.stream()
                .map(field -> req.createHit(field, field.getVTable().getName(), false))
                .forEach(dimensions::add);
        return movedAggregates;
    }

    private static List<Field> retrieveAggregateFields(ReqFields.AggregateInfo aggregateInfo) {
        List<RefTree> references = new ArrayList<>();
        // The same list is passed for both reference outputs, so every collected reference ends up
        // in one list.
        aggregateInfo.aggregateOp().getOperand1().getReferences(references, references);
        return references.stream().map(RefTree::getField).collect(Collectors.toList());
    }

}
