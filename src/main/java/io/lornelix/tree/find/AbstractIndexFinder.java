/*
 * Base for strategies that pick one index table out of a list of candidates for a query.
 * Subclasses implement find as the entry point and doFind as a single selection pass. They share
 * the query's reference lists, an aggregate map and a needStore flag, which callers read through
 * getHAggregates and needStore after find. The constructor keeps the lists it is given rather than
 * copying them, so a subclass that rewrites vrefLeft also changes the caller's list.
 */
package io.lornelix.tree.find;

import com.foundationdb.sql.StandardException;

import io.lornelix.Table;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.Parser;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.SQL;
import io.lornelix.tree.parsers.HAggregatesData;
import io.lornelix.tree.parsers.ParseJoin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractIndexFinder {
    protected final Parser parser;
    protected final SQL sql;
    /**
     * Stays false unless a subclass's find sets it from the chosen table.
     */
    protected boolean needStore = false;
    protected boolean decomposeExpression;
    protected ParseJoin joinParser;
    protected List<RefTree> vrefLeft;
    protected List<RefTree> vrefRight;
    protected List<RefTree> whereRefs;
    protected List<RefTree> joinRefs;
    protected Map<String, HAggregatesData> haggregates = new HashMap<>();
    /**
     * Keys are field names; BucketFinder drops any candidate table that has no field for one of
     * them.
     */
    protected final Map<String, List<AggregateOp>> hbits = new HashMap<>();

    public AbstractIndexFinder(Parser parser, List<RefTree> vrefLeft) {
        // The short form starts with empty right, where and join-reference lists and no join
        // parser, so no candidate can match a pre-join.
        this(parser, vrefLeft, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), null);
    }

    public AbstractIndexFinder(Parser parser, List<RefTree> vrefLeft, List<RefTree> vrefRight,
                               List<RefTree> vrefWhere, List<RefTree> joinRefs, ParseJoin joinParser) {
        this.parser = parser;
        this.sql = parser.getSql();
        this.vrefLeft = vrefLeft;
        this.vrefRight = vrefRight;
        this.whereRefs = vrefWhere;
        this.joinRefs = joinRefs;
        this.joinParser = joinParser;
    }

    public abstract Table find(List<Table> tables, Set<RefTree> vrefSelect) throws StandardException;


    protected abstract Table doFind(List<Table> tables, Set<RefTree> vrefSelect) throws StandardException;

    public Map<String, HAggregatesData> getHAggregates() {
        return haggregates;
    }

    public boolean needStore() {
        return needStore;
    }

    /**
     * Adds the references of each aggregate's first operand to both vrefLeft and vrefRight, so a
     * later selection pass must also cover the columns behind the aggregates. Operations without a
     * first operand add nothing.
     */
    protected void decomposeAggregates(Map<String, HAggregatesData> haggregates) {
        for (HAggregatesData hAggData : haggregates.values()) {
            for (AggregateOp op : hAggData.getOps()) {
                if (op.op1 != null) {
                    op.op1.getReferences(vrefLeft, vrefRight);
                }
            }
        }
    }

    protected boolean isUseAsJoinKey(RefTree ref) {
        // Matches on the field, not on the reference object, so any reference to a column used as
        // a join key counts; with an empty joinRefs the result is false.
        return joinRefs.stream().map(r -> r.field).anyMatch(f -> f.equals(ref.field));
    }

    /**
     * A table that carries its own joins is usable only through a join-parser match; callers skip
     * it when there is none.
     */
    protected boolean checkPreJoinIndexUsable(Table table) throws StandardException {
        if (!table.getJoins().isEmpty()) {
            return false;
        }
        return true;
    }
}
