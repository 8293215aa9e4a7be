/*
 * Represents one aggregate call (COUNT, SUM, MIN, MAX, FIX, COUNT DISTINCT or a conditional
 * SUM_IF) inside an expression tree. getAggregates renders the node as source text and uses that
 * text as the key into a shared map of HAggregatesData, so nodes with identical text land in one
 * entry; it also records the operand type in typeIn. The eval methods then read the computed value
 * from line.results at resultId, so setResultId and getAggregates must both have run before
 * evaluation. For SUM_IF, the If condition is cloned once, lazily, into an evaluation copy whose
 * value branch is replaced by a type-specific marker constant.
 */
package io.lornelix.tree;

import io.lornelix.ConvertUtils;
import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.collection.Str;
import io.lornelix.tree.func.If;
import io.lornelix.tree.parsers.HAggregatesData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AggregateOp extends OpTree {
    /**
     * Marker values that getMarkerConstant puts into the evaluation copy of a SUM_IF condition,
     * one each for LONG, DOUBLE and STRING conditions.
     */
    public static final long IF_LONG_MARKER = Long.MAX_VALUE;
    public static final double IF_DOUBLE_MARKER = Double.MAX_VALUE;
    public static final String IF_STRING_MARKER = "SumIfMarker";
    private Funct func;
    /**
     * Result code derived from func by getResultOp in the constructor; setFunc changes only func
     * and leaves this value as it was.
     */
    private byte algo;
    /**
     * Index of this aggregate's slot in line.results; every eval method reads from it.
     */
    private int resultId;
    /**
     * Operand type recorded by getAggregates; it is passed to getValue and selects how evalStr
     * formats the result.
     */
    private SQL.Type typeIn;

    // if is used only with sumIf
    private If condition;
    /**
     * Built lazily from condition; volatile so the unsynchronized null check in
     * getConditionToEvaluate sees the reference once createEvaluation has stored it.
     */
    private volatile If evaluation;

    public AggregateOp() {

    }

    /**
     * Never constant: the value comes from results accumulated on the line, not from the
     * expression alone.
     */
    @Override
    public boolean isConstant() {
        return false;
    }

    public AggregateOp(Funct func) {
        this.func = func;
        this.algo = getResultOp(func);
    }

    public void setResultId(int resultId) {
        this.resultId = resultId;
    }

    public boolean is(Funct funct) {
        return func == funct;
    }

    /**
     * Compares the Result code, so SUM and SUM_IF nodes both match Result.SUM.
     */
    public boolean is(byte funct) {
        return algo == funct;
    }

    public Funct getAggregateFunction() {
        return func;
    }

    public void setFunc(Funct func) {
        this.func = func;
    }

    public byte getAlgorithm() {
        return algo;
    }

    public SQL.Type getTypeIn() {
        return typeIn;
    }

    public void setTypeIn(SQL.Type typeIn) {
        this.typeIn = typeIn;
    }

    public If getCondition() {
        return condition;
    }

    /**
     * Returns null when no condition is set; otherwise builds the evaluation copy on first use and
     * reuses it until setCondition clears it.
     */
    public If getConditionToEvaluate() {
        if (condition != null && evaluation == null) {
            createEvaluation();
        }

        return evaluation;
    }

    /**
     * The If trees are cloned rather than shared, so the copy and the original never hold the same
     * condition operands.
     */
    @Override
    public AggregateOp clone() {
        AggregateOp result = (AggregateOp) super.clone();
        result.func = func;
        result.algo = algo;
        result.resultId = resultId;
        result.typeIn = typeIn;

        if (condition != null)
            result.condition = (If) condition.clone();
        if (evaluation != null)
            result.evaluation = (If) evaluation.clone();

        return result;
    }

    /**
     * The second null check, made under the lock, lets only the first of several concurrent
     * callers build the copy.
     */
    private synchronized void createEvaluation() {
        if (evaluation != null)
            return;

        // the evaluated condition is built only once
        If eval = (If) condition.clone();
        List<RefTree> refs = new ArrayList<>();

        // the branch holding references is replaced by the marker constant
        if (eval.getOperand(1).hasRefTree(refs)) {
            // The branch whose subtree holds references becomes the marker, e.g. IF(x > 0, amount,
            // 0) turns into IF(x > 0, marker, 0); when operand 1 holds none, operand 2 is replaced
            // instead.
            eval.setOperand(1, getMarkerConstant());
        } else {
            eval.setOperand(2, getMarkerConstant());
        }

        // Assigned only after the branch swap, so readers of the volatile field see the finished
        // copy.
        evaluation = eval;
    }

    public void setCondition(If condition) {
        this.condition = condition;
        // Clearing evaluation makes the next getConditionToEvaluate rebuild it from the new
        // condition.
        this.evaluation = null;
    }

    /**
     * Chosen by the condition's SQL type; any other type yields null, which createEvaluation then
     * stores as the branch.
     */
    private Tree getMarkerConstant() {
        switch (condition.getType()) {
            case LONG:
                return new ValNum(IF_LONG_MARKER);

            case DOUBLE:
                return new ValNum(IF_DOUBLE_MARKER);

            case STRING:
                return new ValStr(IF_STRING_MARKER);

            default:
                return null;
        }
    }

    @Override
    public boolean isAggregate() {
        return true;
    }

    @Override
    public SQL.Type getType() {
        // COUNT and DISTINCT yield counts, so they are LONG whatever the operand type.
        if (func == Funct.COUNT || func == Funct.DISTINCT) {
            return SQL.Type.LONG;
        } else {
            return super.getType();
        }
    }

    @Override
    public Field.Type getFieldType() {
        if (func == Funct.COUNT || func == Funct.DISTINCT) {
            return Field.Type.BIGINT;
        } else {
            Field.Type type = super.getFieldType();
            // An aggregate over a BOOLEAN operand is reported as BIGINT.
            if (type == Field.Type.BOOLEAN) return Field.Type.BIGINT;
            else return type;
        }
    }

    /**
     * Left empty so walks collecting plain references do not descend into the aggregate;
     * forceGetReferences reaches the operand references through OpTree's version instead.
     */
    @Override
    public void getReferences(List<RefTree> vleft, List<RefTree> vright) {
        // references of an aggregate are not collected
    }

    @Override
    public void getReferencesOrAggregates(List<Tree> vleft) {
        // The aggregate node itself is reported, not the references inside it.
        vleft.add(this);
    }

    @Override
    public void getDimReferencesOrRef(Table table, List<RefTree> vleft, List<RefTree> vright) {
        // Besides the operands, references inside condition and, once built, evaluation are
        // collected too.
        super.getDimReferencesOrRef(table, vleft, vright);
        if (condition != null) condition.getDimReferencesOrRef(table, vleft, vright);
        if (evaluation != null) evaluation.getDimReferencesOrRef(table, vleft, vright);
    }

    @Override
    public void getDeepReferences(List<RefTree> vleft, List<RefTree> vright) {
        super.getDeepReferences(vleft, vright);
        if (condition != null) condition.getDeepReferences(vleft, vright);
        if (evaluation != null) evaluation.getDeepReferences(vleft, vright);
    }

    @Override
    public void forceGetReferences(List<RefTree> vleft, List<RefTree> vright) {
        super.getReferences(vleft, vright);
    }

    /**
     * Always returns 1. The map key is the text rendered with join ids when withJoinId is set,
     * while a new entry's own key is rendered without them, so two nodes differing only by join id
     * get separate map entries with equal entry keys. typeIn keeps its previous value when there
     * is no operand, as for COUNT(*).
     */
    @Override
    public int getAggregates(String tableName, Map<String, HAggregatesData> aggregates, boolean withJoinId) {
        // the input type is taken from the operand
        if (op1 != null)
            typeIn = op1.getType();

        StringBuilder sb = new StringBuilder();
        getSource(sb, new SourceGeneration(tableName, false, false, withJoinId, false));

        String src = sb.toString();

        HAggregatesData hAggData;
        // A new entry is built only on a miss; on a hit the existing entry gains this node and is
        // put back under the same key.
        if ((hAggData = aggregates.get(src)) == null) {
            String key = src;
            if (withJoinId) {
                // in this case, the key is without the join id
                StringBuilder withoutJoinId = new StringBuilder();
                getSource(withoutJoinId, new SourceGeneration(tableName, false, false, false, false));
                key = withoutJoinId.toString();
            }
            sb = new StringBuilder();
            getSource(sb, new SourceGeneration(tableName, false, true));
            StringBuilder sbIf = null;
            // For SUM_IF the entry also gets the OpTree rendering of the operands, not the
            // SUM(condition) text that getSource produces.
            if (func == Funct.SUM_IF) {
                sbIf = new StringBuilder();
                getSumIfAggregateSource(sbIf, new SourceGeneration(tableName, false, false, false, false));
            }
            hAggData = new HAggregatesData(key, sb.toString(), sbIf != null ? sbIf.toString() : null);
        }

        hAggData.add(this);
        aggregates.put(src, hAggData);
        return 1;
    }

    /**
     * SUM_IF shares Result.SUM; a func with no case returns -1.
     */
    public static byte getResultOp(Funct func) {
        switch (func) {
            case COUNT:
                return Result.COUNT;

            case SUM:
            case SUM_IF:
                return Result.SUM;

            case MIN:
                return Result.MIN;

            case MAX:
                return Result.MAX;

            case FIX:
                return Result.FIX;

            case DISTINCT:
                return Result.DISTINCT;

            default:
                return -1;
        }
    }

    @Override
    public long evalLong(Line line) {
        // A line without results yields 0, as evalDouble yields 0.0 and evalStr ValStr.NULL.
        if (line.results == null)
            return 0;
        switch (func) {
            case COUNT:
                return line.results.getResult(resultId).getLongValues();

            case SUM:
            case SUM_IF:
            case MIN:
            case MAX:
            case FIX:
                // The value from getValue is cast to long; if it holds a fraction it is truncated
                // toward zero, e.g. 2.9 becomes 2.
                return (long) line.results.getResult(resultId).getValue(typeIn);

            case DISTINCT:
                return line.results.getResult(resultId).countDistinct();
        }
        return 0;
    }

    @Override
    public double evalDouble(Line line) {
        if (line.results == null)
            return 0.;
        switch (func) {
            case COUNT:
                // COUNT and DISTINCT counts are widened to double.
                return line.results.getResult(resultId).getLongValues();

            case SUM:
            case SUM_IF:
            case MIN:
            case MAX:
            case FIX:
                return line.results.getResult(resultId).getValue(typeIn);

            case DISTINCT:
                return line.results.getResult(resultId).countDistinct();
        }
        return 0.;
    }

    @Override
    public Str evalStr(Line line) {
        if (line.results == null)
            return ValStr.NULL;
        // Counts reuse evalLong; for the other functions a typeIn other than LONG, DOUBLE or
        // STRING falls through to ValStr.NULL.
        if (func == Funct.COUNT || func == Funct.DISTINCT)
            return ConvertUtils.longToStr(evalLong(line));
        // Other formatting follows the operand type, not func.
        switch (typeIn) {
            case LONG:
                return ConvertUtils.longToStr((long) line.results.getResult(resultId).getValue(typeIn));

            case DOUBLE:
                return ConvertUtils.doubleToStr(line.results.getResult(resultId).getValue(typeIn));

            case STRING:
                return line.results.getResult(resultId).getStr();
        }
        return ValStr.NULL;
    }

    public static enum Funct {
        COUNT,
        SUM,
        MIN,
        MAX,
        FIX,
        DISTINCT,
        SUM_IF
    }

    @Override
    public String getName() {
        // SUM_IF reports itself as SUM.
        if (func == Funct.SUM_IF) return Funct.SUM.name();
        else
            return func.name();
    }

    /**
     * Renders through OpTree's getSource, bypassing the SUM(condition) form this class's getSource
     * uses for SUM_IF.
     */
    public void getSumIfAggregateSource(StringBuilder sb, SourceGeneration generation) {
        super.getSource(sb, generation);
    }

    @Override
    public void getSource(StringBuilder sb, SourceGeneration generation) {
        // Without an operand the text is NAME(*), e.g. COUNT(*); DISTINCT prints as COUNT(DISTINCT
        // x), and SUM_IF as SUM around the original condition, not the evaluation copy.
        if (op1 == null) {
            sb.append(getName()).append("(*)");
        } else {
            if (func == Funct.DISTINCT) {
                sb.append("COUNT(DISTINCT ");
                op1.getSource(sb, generation);
                sb.append(")");
            } else if (func == Funct.SUM_IF) {
                sb.append("SUM(");
                condition.getSource(sb, generation);
                sb.append(")");
            } else {
                super.getSource(sb, generation);
            }
        }
    }

    @Override
    public Tree fixNonAggregate(String tableName, Map<String, HAggregatesData> aggregates) {
        return null;
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Takes the test (operand 0) references of the evaluation copy, building it if needed, and
     * branch references only when a branch is itself an If, so a plain branch such as the marker
     * is skipped. refs is passed as both lists, so left and right references end up together.
     */
    public void getConditionReferences(List<RefTree> refs) {
        if (condition == null)
            return;

        If t = getConditionToEvaluate();
        t.getOperand(0).getReferences(refs, refs);
        if (t.getOperand(1) instanceof If)
            t.getOperand(1).getReferences(refs, refs);
        if (t.getOperand(2) instanceof If)
            t.getOperand(2).getReferences(refs, refs);
    }
}
