/*
 * For an external VTable that supports stream synchronization, compute walks every proposal that
 * has joins. It sends each join's VTable, with the proposal's key fields and aggregates filtered
 * to that VTable, to checkTable. checkTable tries each underlying table through checkIndex and
 * falls back to addIndex. addIndex builds a BuildPlan and a BuildReq, sampling cardinality and
 * falling back to EmptyCardinality when sampling cannot be created. The extra requests gather in
 * one list that compute returns.
 */
package io.lornelix.admin;

import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.server.operation.synchronize.SynchronizeHelper;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.GenericJoin;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.Tree;
import io.lornelix.tree.find.IndexChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Performs specific computation on prejoined external VTables that
 * support stream synchronization.
 *
 * For each proposal with joins, checks whether one of the tables of
 * each joined VTable can serve the join keys, fields and aggregates;
 * if none can, an additional index proposal is built on the joined VTable.
 */
public class StreamPrejoinComputer {
    private final AbstractAnalyser analyser;
    /**
     * Shared by compute and addIndex and never reset, so each compute call appends to the same
     * list it returns.
     */
    private final List<AbstractReq> addedProposals = new ArrayList<>();
    public StreamPrejoinComputer(AbstractAnalyser analyser) {
        this.analyser = analyser;
    }

    /**
     * Returns the same list whatever the outcome; it stays empty when the VTable is not external,
     * lacks stream synchronization, or no proposal needs an extra index.
     */
    public List<AbstractReq> compute() {
        VTable table = analyser.getVTable();
        if (table.hasFlag(VTable.Flag.EXTERNAL) && SynchronizeHelper.supportStreamSynchronization(table)) {
            // Only proposals with at least one join are checked; join-free proposals add nothing.
            analyser.getProposals().stream().filter((req) -> (!req.getProposal().getProposalsJoins().isEmpty()))
                    .forEach(this::checkProposal);
            return addedProposals;
        }
        return addedProposals;
    }
    
    private void checkProposal(AbstractReq req) {
        // Keys and aggregates are read once per proposal, then narrowed separately for each joined
        // VTable.
        final List<AbstractReq.ColHit> fields = req.getProposal().getKeys();
        final List<ReqFields.AggregateInfo> aggregates = req.getProposal().getAggregates();
        for(GenericJoin j : req.getProposal().getProposalsJoins()) {
            // A join whose VTable is absent is skipped rather than failing the whole proposal.
            VTable joined = j.getVTable().orElse(null);
            if (joined == null) {
                continue;
            }
            checkTable(joined, 
                    filterFields(fields, joined),
                    filterAggregates(aggregates, joined),
                    j);
        }
    }
    
    private List<Field> filterFields(List<AbstractReq.ColHit> fields, VTable table) {
        return fields.stream()
                     .map(hit -> hit.getField())
                     .filter((f) -> (f.belongsTo(table)))
                     .collect(Collectors.toList());
    }
    
    private List<AggregateOp> filterAggregates(List<ReqFields.AggregateInfo> aggregates, VTable table) {
        return aggregates.stream()
                     .map(aggregate -> aggregate.aggregateOp())
                     .filter((f) -> (f.isInTable(table)))
                     .collect(Collectors.toList());
    }
    
    /**
     * The first underlying table that serves everything ends the search with no new proposal. For
     * a VTable with tables A and B, where A cannot use one field but B passes every check, nothing
     * is added; only when all tables fail is one index proposal built on the VTable itself.
     */
    private void checkTable(VTable joined, List<Field> fields, List<AggregateOp> ops, GenericJoin j) {
         for(Table joinTable : joined.getTables()) {
             if (checkIndex(joinTable, fields, ops, j)) {
                 return;
             }
         }
        addIndex(joined, fields, ops, j);
    }
    
    /**
     * Both join sides, then each field, then each aggregate must be usable on the table, and the
     * first failure returns false. Empty field and aggregate lists pass without checks, so only
     * the join sides decide.
     */
    private boolean checkIndex(Table joined, List<Field> fields, List<AggregateOp> ops, GenericJoin j) {
        if (!IndexChecker.canUseTree(j.getRight(), joined)) {
            return false;
        }
        if (!IndexChecker.canUseTree(j.getLeft(), joined)) {
            return false;
        }
        for(Field f : fields) {
            if (!IndexChecker.canUseField(f, joined)) {
                return false;
            }
        }
        for(AggregateOp op : ops) {
            if (!IndexChecker.canUseAggregate(op, joined)) {
                return false;
            }
        }
        return true;
    }
    
    private void addIndex(VTable joined, List<Field> fields, List<AggregateOp> ops, GenericJoin j) {
        final AnalyserParameters params = analyser.getParameters();
        BuildPlan plan = new BuildPlan(joined);
        // Only the join sides that belong to the joined VTable go into the plan; a side from the
        // other VTable is left out.
        if (j.getLeft().isInTable(joined)) {
            plan.add(j.getLeft());
        }
        if (j.getRight().isInTable(joined)) {
            plan.add(j.getRight());
        }
        for(Field f : fields) {
            plan.add(new RefTree(joined, f));
        }
        for(AggregateOp op : ops) {
            plan.add(op);
        }
        CardinalityComputer computer;
        // If the sample cannot be created, for any exception, an EmptyCardinality stands in, and
        // it reports 0 for every cached cardinality lookup.
        try {
            computer = AnalyserFactory.createSample(joined, "ANALYSIS-PREJOIN", params.getUser());
        }
        catch (Exception exc) {
            computer = new EmptyCardinality(new EmptySampling(joined));
        }
        final BuildReq req = new BuildReq(plan, params, computer, "ANALYSIS-PREJOIN");
        // Cardinality is computed before the request is stored, so the returned proposals already
        // carry it.
        req.computeCardinality(params.getUser());
        addedProposals.add(req);
    }
    
    /**
     * Minimal plan whose select list is the join sides and fields, with aggregates keyed by
     * source. It has no where clause, joins or multi-source aggregates, and no single table.
     */
    private static class BuildPlan implements AbstractSQLPlan {
        private final Map<String, AggregateOp> aggregates = new HashMap<>();
        private final List<Tree> fields = new ArrayList<>();
        private final VTable target;
        
        public BuildPlan(VTable target) {
            this.target = target;
        }

        void add(Tree t) {
            fields.add(t);
        }
        
        void add(AggregateOp op) {
            // Aggregates are keyed by source, so a later aggregate with the same source replaces
            // the earlier one.
            aggregates.put(op.getSource(), op);
        }
        
        @Override
        public io.lornelix.VTable getVTable() {
            return target;
        }
        
        @Override
        public io.lornelix.Table getTable() {
            return null;
        }

        @Override
        public List<Tree> getSelect() {
            return fields;
        }

        @Override
        public List<Tree> getWhere() {
            return new ArrayList<>();
        }

        @Override
        public List<GenericJoin> getJoins() {
            return new ArrayList<>();
        }

        @Override
        public Map<String, AggregateOp> getAggregates() {
            return aggregates;
        }

        @Override
        public Map<String, AggregateOp> getMultiSourceAggregates() {
            return new HashMap<>();
        }
    }
    
    private static class BuildReq extends AbstractReq {
        private final CardinalityComputer computer;
        
        BuildReq(BuildPlan plan, AnalyserParameters params, CardinalityComputer computer, String logPrefix) {
            super(params);
            this.computer = computer;
            // The computer field is assigned before parsePlan runs, so getCardinalityComputer
            // already returns it if parsing calls it.
            parsePlan(plan, params, computer, logPrefix);
        }
        
        @Override
        protected CardinalityComputer getCardinalityComputer() {
            return computer;
        }
        
        @Override
        protected boolean isFullIndex(AbstractSQLPlan sql) {
            return true;
        }
    }
    
    /**
     * Answers 0 for any column list and ignores every write or copy, so cardinality work on it
     * changes nothing.
     */
    private static class EmptyCardinality extends CardinalityComputer {

        public EmptyCardinality(EmptySampling defaultSampling) {
            super(defaultSampling);
        }
        
        @Override
        public Integer getCachedCardinality(List<Field> cols) {
            return 0;
        }

        @Override
        public void copyCachedCardinality(List<String> cols, int card) {
        }

        @Override
        public void setCachedCardinality(List<Field> cols, int card) {
        }

        @Override
        public void copyIn(CardinalityComputer cc) {
        }
    }
    
    private static class EmptySampling extends CardinalitySampling {
        private final VTable vtable;
        public EmptySampling(VTable vtable) {
            this.vtable = vtable;
        }
        @Override
        public VTable getVTable() {
            return vtable;
        }

        @Override
        public Table getTable() {
            return null;
        }

        @Override
        public Str evalFunction(Field field, Str[] strRow) {
            // Every field evaluates to the constant NULL_STR, whatever the row.
            return Constants.NULL_STR;
        }
    }
}
