/*
 * Pushes filters from an outer query's where clause down into its single grouped subquery when
 * they constrain only the join columns, so filtering can happen at lower storage levels. isValid
 * checks the query shape, and apply collects the references of each join column and requires every
 * group-by element of the subquery to match one of them. apply then picks the AND-ed conditions
 * that compare a join column with a reference-free side and ANDs them together. A deep copy of
 * that conjunction is parsed into the subquery's where clause, and its dimension ids are set.
 */
package io.lornelix.tree;

import com.foundationdb.sql.StandardException;

import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.VTable;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * class used to optimize the where clause of a request
 * sometimes, we can reference an index and pass the filtering to the storage/lower levels
 *
 */
public class SQLRewrite {

    private static final Logger LOGGER = LogManager.getLogger(SQLRewrite.class);

    /**
     * Outer query being rewritten; the pushed-down filter is written into its root subquery, not
     * into this query's own where.
     */
    private SQL sql;

    public SQLRewrite(SQL sql) {
        this.sql = sql;
    }

    /**
     * True only when the outer query has a where, exactly one join and exactly one root subquery,
     * that subquery has no where and has a group-by, and both read the same vtable. apply reads
     * joins[0] and root subquery 0 directly, which are the shapes this checks.
     */
    public boolean isValid() {
        return (sql.getWhere() != null &&
                sql.getWhere().where != null &&
                sql.joins != null && sql.joins.length == 1 &&
                sql.getRootSubQueriesCount() == 1 &&
                sql.getRootSubQuery(0).getWhere().where == null &&
                sql.getRootSubQuery(0).groupBy != null &&
                sql.vtable == sql.getRootSubQuery(0).vtable);
    }



    public void apply() {
        Join join = sql.joins[0];
        List<Tree> joinColumns = new ArrayList<>();
        joinColumns.addAll(join.getLeftCols());
        joinColumns.addAll(join.getRightCols());

        List<JoinTreeAndReferences> joinResolvedColumns = new ArrayList<>();
        for (Tree tree : joinColumns) {
            ArrayList<RefTree> lst = new ArrayList<>();
            // The same list is passed for both reference outputs, so left-side and right-side
            // references of the join column end up together.
            tree.getReferences(lst, lst);
            joinResolvedColumns.add(new JoinTreeAndReferences(tree, lst));
        }

        // Every group-by element of the subquery must match a join column, otherwise nothing is
        // rewritten.
        if (!checkGroupByExpression(joinResolvedColumns)) {
            return;
        }
        SQLWhere where = sql.getWhere();
        // Only a top-level AND is explored; a single comparison or an OR leaves the query
        // unchanged.
        if (where.where instanceof BoolAnd) {
            BoolAnd tree = (BoolAnd) where.where;
            SQL sub = sql.getRootSubQuery(0); // there should be only one subquery
            List<Tree> resultConditions = new ArrayList<>();
            boolean result = exploreTree(tree, resultConditions, joinResolvedColumns);
            // Each matching operand of a BoolAnd adds one entry, and the count must be even and
            // non-zero. This also guarantees at least two conditions, which buildBoolOpAndTree
            // needs.
            if (result && !resultConditions.isEmpty() && resultConditions.size() % 2 == 0) {
                boolean indexHasAllExpressions = exploreExpression(resultConditions, sub.vtable, sub.table);
                if (!indexHasAllExpressions) {
                    LOGGER.info("SQL rewrite not applied expressions come from different index");
                    return;
                }
                BoolAnd condition = buildBoolOpAndTree(resultConditions);
                LOGGER.info("Adding condition to where clause (" + condition.getSource() + ")");

                // The subquery gets a deep copy, with fresh Field objects from CloneTreeVisitor,
                // so later changes to the subquery's fields do not touch the outer query's trees.
                Tree whereTreeClone = (Tree) condition.clone();
                whereTreeClone.visit(new CloneTreeVisitor());
                List<Tree> whereAnd = Parser.getWhereAnd(whereTreeClone);
                try {
                    Parser parser = new Parser(sub.vtable);
                // prepare whereDimIds
                    List<RefTree> vrefs = new ArrayList<>();
                    for (Tree tree1 : sub.select) {
                        tree1.getReferences(vrefs, null);
                    }
                    List<RefTree> vrefWhere = new ArrayList<>();
                    for (Tree tree1 : whereAnd) {
                        tree1.getReferences(vrefWhere, null);
                    }
                    // The parser's table must be the subquery's table before setUpFields and
                    // handleWhereDimIds resolve the where references against it.
                    parser.sql.table = sub.table;
                    parser.setUpFields(vrefWhere, new ArrayList<>());
                    parser.handleWhereDimIds(vrefWhere);

                    // Splits the copied conjunction into dimension, join and column parts for the
                    // subquery. isValid required that subquery to have no where, so there is
                    // nothing to merge.
                    sub.getWhere().parseWhere(whereTreeClone, whereAnd, sub);
                    sub.whereDimIds = parser.whereDimIds.compact();
                } catch (StandardException e) {
                    LOGGER.error("problem while rewriting request (" + sql.getStatement() + ") ", e);
                }
            } else LOGGER.info("SQL rewrite not applied");
        }
    }

    /**
     * Compares the full reference list of each group-by element with the reference list of each
     * join column, and stops at the first group-by element with no match. An empty group-by
     * passes.
     */
    private boolean checkGroupByExpression(List<JoinTreeAndReferences> joinRefs) {
        Tree[] groupByElts = sql.getRootSubQuery(0).groupBy;
        for (Tree groupByElt : groupByElts) {
            List<RefTree> groupByRefTrees = new ArrayList<>();
            groupByElt.getReferences(groupByRefTrees, null);
            boolean found = false;
            for (JoinTreeAndReferences joinRef : joinRefs) {
                if (groupByRefTrees.equals(joinRef.refTrees)) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }

    /**
     * This is to check the expression refs come from the same index
     * @param conditions
     * @param vtable
     * @param table
     */
    private static boolean exploreExpression(List<Tree> conditions, VTable vtable, Table table) {
        // An expression field referenced by a condition must be one of this table's expression
        // fields. References to non-expression fields are not checked.
        List<Field> expressions = table.getExpressionFields();
        for (Tree condition : conditions) {
            List<RefTree> allRefs = new ArrayList<>();
            condition.getReferences(allRefs, null);
            for (RefTree ref : allRefs) {
                if (ref.getField().isExpression()) {
                    if (!expressions.contains(ref.getField())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Walks nested BoolAnd nodes depth first and appends each direct operand that qualifies, so
     * conditions from deeper levels come before those of their parent.
     */
    private static boolean exploreTree(BoolAnd tree, List<Tree> resultConditions, List<JoinTreeAndReferences> joinColumns) {
        boolean result = true;
        // recursive if BoolAnd
        if (tree.op1 instanceof BoolAnd) {
            result &= exploreTree((BoolAnd) tree.op1, resultConditions, joinColumns);
        }
        if (tree.op2 instanceof BoolAnd) {
            result &= exploreTree((BoolAnd) tree.op2, resultConditions, joinColumns);
        }
        if (exploreTree(tree.op1, joinColumns)) {
            resultConditions.add(tree.op1);
            result &= true;
        }
        if (exploreTree(tree.op2, joinColumns)) {
            resultConditions.add(tree.op2);
            result &= true;
        }
        return result;
    }

    private static boolean exploreTree(Tree tree, List<JoinTreeAndReferences> joinColumns) {
        // A node that is not a boolean operation can still qualify if it refers to an expression
        // field whose calculation tree is one.
        if (!(tree instanceof OpBool)) {
            if (tree.getField() != null) {
                if (tree.getField().isExpression()) {
                    tree = tree.getField().getCalculationTree();
                } else return false;
                if (!(tree instanceof OpBool)) return false;
            } else {
                return false;
            }
        }

        OpBool wherePartOp = (OpBool) tree;
        if (wherePartOp.op1 != null && wherePartOp.op2 != null) {
            List<RefTree> leftWherePart = new ArrayList<>();
            List<RefTree> right = new ArrayList<>();
            wherePartOp.op1.getReferences(leftWherePart, null);
            wherePartOp.op2.getReferences(right, null);
            // Only comparisons whose second operand has no references, such as a constant, are
            // accepted.
            if (!right.isEmpty()) {
                //FIXME treat cases
                return false;
            }
            for (JoinTreeAndReferences joinInfo : joinColumns) {
                boolean found;
                found = false;
                List<RefTree> fromJoin = joinInfo.refTrees;
                // A join column matches when its first reference comes from the same vtable and
                // either its references equal the condition's left references, or the references
                // inside the calculation trees of its expression fields do.
                if (leftWherePart.isEmpty() || fromJoin.get(0).getVTable() != leftWherePart.get(0).getVTable()) {
                    found = false;
                } else {
                    if (leftWherePart.equals(fromJoin)) {
                        found = true;
                    } else {
                        List<RefTree> forExpression = new ArrayList<>();
                        for (RefTree r : fromJoin) {
                            if (r.getField().isExpression()) {
                                r.getField().getCalculationTree().getReferences(forExpression, null);
                            }
                        }
                        if (leftWherePart.equals(forExpression)) {
                            found = true;
                        }
                    }
                }

                if (found) {
                    // Beyond matching references, the source text must be identical, or the left
                    // side must be casts around the join column. For example, CAST(CAST(x))
                    // matches join column x.
                    String wherePartSrc = wherePartOp.op1.getSource();
                    String joinPartSrc = joinInfo.tree.getSource();
                    if (wherePartSrc.equals(joinPartSrc)) {
                        return true;
                    } else {
                        boolean result = exploreCastOp(wherePartOp.op1, joinPartSrc);
                        if (result) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Peels nested OpCast nodes one level at a time until an inner expression has the join
     * column's source text or a non-cast node is reached.
     */
    private static boolean exploreCastOp(Tree tree, String joinPartSrc) {
        if (!(tree instanceof OpCast)) {
            return false;
        }
        OpCast opCast = (OpCast) tree;
        Tree castExpression = opCast.op1;

        if (joinPartSrc.equals(castExpression.getSource())) return true;
        else {
            return exploreCastOp(castExpression, joinPartSrc);
        }
    }

    /**
     * Builds a right-leaning chain. For example, [a, b, c] gives BoolAnd(a, BoolAnd(b, c)). At
     * least two conditions are required.
     */
    private static BoolAnd buildBoolOpAndTree(List<Tree> conditions) {
        if (conditions.size() == 2) {
            return new BoolAnd(conditions.get(0), conditions.get(1));
        } else {
            return new BoolAnd(conditions.get(0), buildBoolOpAndTree(conditions.subList(1, conditions.size())));
        }
    }

    /**
     * Pairs a join column tree with its references, collected once in apply and reused by every
     * comparison.
     */
    private static class JoinTreeAndReferences {
        Tree tree;
        List<RefTree> refTrees;

        public JoinTreeAndReferences(Tree tree, List<RefTree> refTrees) {
            this.tree = tree;
            this.refTrees = refTrees;
        }
    }

    /**
     * This is used to clone a parsed subquery to be able to duplicate it and set it into an other Tree and remap correctly
     * the tree
     */
    private static class CloneTreeVisitor extends TreeVisitor {
        private void assignNewField(RefTree tree) {
            // Replaces the shared field with its own copy. A calculation tree is also cloned
            // recursively, and the field is switched to a value.
            tree.field = tree.field.fullClone(tree.field);
            if (tree.field.calcTree != null) {
                Tree treeCopy = (Tree) tree.field.calcTree.clone();
                treeCopy.visit(new CloneTreeVisitor());
                tree.field.setCalcTree(treeCopy);
                tree.field.setAsValue();
            }
        }

        @Override
        public void visit(RefTree tree) {
            assignNewField(tree);
        }

        @Override
        public void visit(RefAgg tree) {
            assignNewField(tree);
        }
    }
}
