/*
 * N-ary AND over a list of operand trees supplied by setOps: evalLong returns 0 at the first
 * operand evaluating to 0 and 1 otherwise, so an empty list yields 1. Tree walks such as setUp,
 * reference collection, field-name gathering, delegation, circularity and cachability fan out to
 * each operand. Source renders as (a AND b AND c).
 */
package io.lornelix.tree;

import io.lornelix.Table;
import io.lornelix.VTable;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is a container which contains all the condition together.
 */
public class BoolAnds extends OpBool {
    /**
     * Stored and returned as the same list object, so changes through setOps' argument or
     * getOperands are seen by the node.
     */
    protected List<Tree> ops;

    public List<Tree> getOperands() {
        return ops;
    }

    public void setOps(List<Tree> ops) {
        this.ops = ops;
    }

    @Override
    public String getName() {
        return "AND";
    }

    @Override
    public void getSource(StringBuilder sb, SourceGeneration generation) {
        // E.g. operands a and b give "(a AND b)"; an empty list gives "()".
        sb.append('(');
        boolean first = true;
        for (Tree op : ops) {
            if (first)
                first = false;
            else
                sb.append(" AND ");
            op.getSource(sb, generation);
        }
        sb.append(')');
    }

    @Override
    public void setUp(Table t, List<RefTree> notFound) {
        // Every non-null operand is set up with the same table and the same notFound list.
        ops.stream().filter(op -> op != null).forEach(op -> op.setUp(t, notFound));
    }

    @Override
    public void getExpressionsOrRef(List<Tree> functions) {
        ops.stream().filter(op -> op != null).forEach(op -> op.getExpressionsOrRef(functions));
    }

    @Override
    public void getReferences(List<RefTree> vleft, List<RefTree> vright) {
        ops.stream().filter(op -> op != null).forEach(op -> op.getReferences(vleft, vright));
    }

    @Override
    public void getReferencesOrAggregates(List<Tree> vleft) {
        ops.stream().filter(op -> op != null).forEach(op -> op.getReferencesOrAggregates(vleft));
    }

    @Override
    public void forceGetReferences(List<RefTree> vleft, List<RefTree> vright) {
        ops.stream().filter(op -> op != null).forEach(op -> op.forceGetReferences(vleft, vright));
    }

    @Override
    public void getDimReferencesOrRef(Table table, List<RefTree> vleft, List<RefTree> vright) {
        ops.stream().filter(op -> op != null).forEach(op -> op.getDimReferencesOrRef(table, vleft, vright));
    }

    @Override
    public void getDeepReferences(List<RefTree> vleft, List<RefTree> vright) {
        ops.stream().filter(op -> op != null).forEach(op -> op.getDeepReferences(vleft, vright));
    }

    @Override
    public Map<VTable, Set<String>> getFieldsName() {
        Map<VTable, Set<String>> fields = new HashMap<>();
        // Each non-null operand's field map is merged into one fresh map through mergeFields.
        ops.stream().filter(op -> op != null).forEach(op -> mergeFields(fields, op.getFieldsName()));
        return fields;
    }

    @Override
    public boolean hasToBeDelegated() {
        // A null list yields false; otherwise true as soon as any operand needs delegation, and
        // here entries are not checked for null.
        if (ops == null)
            return false;
        for (Tree t : ops) {
            if (t.hasToBeDelegated())
                return true;
        }
        return false;
    }

    @Override
    public boolean hasFieldWithCircularity(Set<String> fields) {
        // Null entries are skipped; true at the first operand reporting circularity.
        for (Tree t : ops)
            if (t != null && t.hasFieldWithCircularity(fields))
                return true;

        return false;
    }

    /**
     * Any nonzero value counts as true here, unlike BoolAnd, which needs exactly 1; operands 1, 0,
     * 1 stop at the second.
     */
    @Override
    public long evalLong(Line line) {
        for (Tree op : ops)
            if (op.evalLong(line) == 0L)
                return 0L;
        return 1L;
    }

    @Override
    protected long doEvalLong(Line line) {
        throw new UnsupportedOperationException("Not to be used.");
    }

    @Override
    protected long doEvalTimestamp(Instant l1, Instant l2) {
        throw new UnsupportedOperationException("Not to be used.");
    }

    /**
     * @return true if all the ops are cachable
     */
    @Override
    public boolean isCachable() {
        // Cachable only if OpBool's own check passes and every non-null operand is cachable.
        if (!super.isCachable())
            return false;
        for (Tree t : ops)
            if (t != null && !t.isCachable())
                return false;
        return true;
    }

    /**
     * Overridden to implement the visitor pattern.
     *
     * @param visitor implementation of a ConverterVisitor
     */
    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }
}
