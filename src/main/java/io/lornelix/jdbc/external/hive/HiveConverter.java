/*
 * Translates the engine's expression tree into Hive-flavoured SQL text by visitor double dispatch.
 * Each visit overload appends its node's SQL to the inherited sb and, for operators, visits the
 * operands itself in the order the SQL needs. Field references resolve to names qualified by
 * alias, subquery or table through the inherited aliases map. Calculated fields are expanded
 * inline: their source is parsed on first use and the tree is cached on the Field, with
 * calcFieldalias carrying the outer reference's alias into the expansion. Dialect hooks such as
 * supportBoolean, shouldAddSchemaOnField and truncTimeStamp vary the output.
 */
package io.lornelix.jdbc.external.hive;

import com.foundationdb.sql.StandardException;

import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.jdbc.external.AbstractConverter;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.Arith;
import io.lornelix.tree.ArithDiv;
import io.lornelix.tree.Between;
import io.lornelix.tree.BoolAnds;
import io.lornelix.tree.Exists;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.OpBool;
import io.lornelix.tree.OpCast;
import io.lornelix.tree.OpTree;
import io.lornelix.tree.Parser;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.TableAlias;
import io.lornelix.tree.Tree;
import io.lornelix.tree.ValBoolean;
import io.lornelix.tree.ValInstant;
import io.lornelix.tree.ValNull;
import io.lornelix.tree.ValNum;
import io.lornelix.tree.ValStr;
import io.lornelix.tree.func.Abs;
import io.lornelix.tree.func.Add_months;
import io.lornelix.tree.func.Char_length;
import io.lornelix.tree.func.Concat;
import io.lornelix.tree.func.Concat_ws;
import io.lornelix.tree.func.Corr;
import io.lornelix.tree.func.Covar_pop;
import io.lornelix.tree.func.Covar_samp;
import io.lornelix.tree.func.Date_trunc;
import io.lornelix.tree.func.Hex;
import io.lornelix.tree.func.In;
import io.lornelix.tree.func.Isnotnull;
import io.lornelix.tree.func.Isnull;
import io.lornelix.tree.func.Last_day;
import io.lornelix.tree.func.Like;
import io.lornelix.tree.func.Percentile;
import io.lornelix.tree.func.Percentile_approx;
import io.lornelix.tree.func.Random;
import io.lornelix.tree.func.Sign;
import io.lornelix.tree.func.Split;
import io.lornelix.tree.func.Stddev_pop;
import io.lornelix.tree.func.Stddev_samp;
import io.lornelix.tree.func.Var_pop;
import io.lornelix.tree.func.Var_samp;
import io.lornelix.tree.func.delegation.WindowFunctionTree;

import java.util.List;

public class HiveConverter extends AbstractConverter {

    /**
     * Alias of the reference whose calculated field is being expanded, so unqualified references
     * inside the expansion can inherit it. It is null outside any expansion, and only the
     * outermost calculated reference sets and clears it.
     */
    private TableAlias calcFieldalias;

    public HiveConverter(Dialect dialect, ExternalTable table) {

        super(dialect, table);
    }

    @Override
    public boolean sendFieldNameForSelectAll() {
        return true;
    }

    @Override
    public boolean visit(Tree tree) {
        sb.append(tree.getSource());
        return true;
    }


    @Override
    public boolean visit(Abs t) {
        Tree[] ops = t.getOperands();
        // The result is always cast to DOUBLE, so ABS(-3) is written as CAST (ABS (-3) AS DOUBLE
        // ).
        sb.append("CAST (ABS (");
        ops[0].visit(this);
        sb.append(")");
        sb.append(" AS DOUBLE )");
        return false;
    }


    @Override
    public boolean visit(OpBool t) {
        sb.append('(');
        Tree op = t.getOperand1();
        if (op != null) {
            op.visit(this);
        }
        // The operator name is upper-cased, so a node named and with operands a and b gives (a AND
        // b); a null operand leaves only the surrounding spaces.
        sb.append(' ').append(t.getName().toUpperCase()).append(' ');
        op = t.getOperand2();
        if (op != null) {
            op.visit(this);
        }
        sb.append(')');
        return false;
    }

    @Override
    public boolean visit(ValStr tree) {
        Str s = tree.castToString();
        // A value recognised by Constants.isNullValue becomes the keyword NULL rather than a
        // quoted literal.
        if (Constants.isNullValue(s)) {
            sb.append("NULL");
            return true;
        }
        sb.append("'");
        sb.append(escapeLiteral(s.toString()));
        sb.append("'");
        return true;
    }

    /**
     * Backslashes are doubled before quotes are escaped; the reverse order would double the
     * backslash added by the quote escape. For example, a\b's becomes a\\b\'s.
     */
    private static String escapeLiteral(String s) {
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }


    @Override
    public boolean visit(ValNum tree) {
        sb.append(tree.castToString().toString());
        return true;
    }

    @Override
    public boolean visit(ValInstant tree) {
        // Temporal values are quoted as produced by castToString, with no escaping.
        Str s = tree.castToString();
        if (Constants.isNullValue(s)) {
            sb.append("NULL");
            return false;
        }
        sb.append("'");
        sb.append(s.toString());
        sb.append("'");
        return true;
    }


    @Override
    public boolean visit(Last_day t) {
        Tree[] ops = t.getOperands();
        // Yields the day number of the month's last day, not a date; any date in a 30-day month
        // gives 30.
        sb.append("DAY(LAST_DAY(");
        ops[0].visit(this);
        sb.append("))");
        return false;
    }


    @Override
    public boolean visit(Date_trunc t) {
        Tree[] ops = t.getOperands();
        // The output is TRUNC(value, unit), which swaps the tree's order: operand 1 is the value,
        // cast to TIMESTAMP through castFieldAs, and operand 0 is the unit.
        sb.append("TRUNC(");

        castFieldAs(ops[1], "TIMESTAMP");
        sb.append(", ");
        ops[0].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Add_months t) {
        // With two operands the inherited translation is used. A third operand is passed to
        // DATE_FORMAT as the format, giving DATE_FORMAT(ADD_MONTHS(d, n), fmt).
        if (t.getOperands().length <= 2) {
            return super.visit(t);
        }

        sb.append("DATE_FORMAT(ADD_MONTHS(");
        castDateAsTimestamp(t.getOperand(0));
        sb.append(", ");
        t.getOperand(1).visit(this);
        sb.append("), ");
        t.getOperand(2).visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Random t) {
        sb.append("RAND(");
        // Writes RAND() with no operands, or RAND(seed) using the first operand; any further
        // operands are not written.
        if (t.getOperands().length != 0) {
            t.getOperand(0).visit(this);
        }
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Isnotnull t) {
        Tree[] ops = t.getOperands();
        sb.append("ISNOTNULL(");
        ops[0].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Sign t) {
        Tree[] ops = t.getOperands();
        sb.append("CAST(SIGN( ");
        ops[0].visit(this);
        sb.append(") AS DOUBLE)");
        return false;
    }


    @Override
    public boolean visit(ValBoolean tree) {
        // Dialects with boolean support get the tree's boolean text; others get its castToString
        // form.
        if (dialect.supportBoolean()) {
            sb.append(tree.toBooleanString());
        } else {
            sb.append(tree.castToString().toString());
        }
        return true;
    }

    @Override
    public boolean visit(ValNull tree) {
        // The spaces on both sides keep NULL from fusing with neighbouring tokens.
        sb.append(" NULL ");
        return true;
    }

    @Override
    public boolean visit(Arith t) {
        Tree op1 = t.getOperand1();
        Tree op2 = t.getOperand2();

        sb.append('(');
        if (op1 != null) {
            op1.visit(this);
        }
        // Same infix shape as OpBool, e.g. (a + b), with a null operand leaving an empty slot.
        sb.append(' ').append(t.getName().toUpperCase()).append(' ');
        if (op2 != null) {
            op2.visit(this);
        }
        sb.append(')');

        return false;
    }

    @Override
    public boolean visit(ArithDiv t) {
        // An aggregate division is written as AVG over the operand of the divisor's aggregate,
        // after looking through one OpCast layer. The dividend itself is never written in this
        // branch.
        if (t.isAggregate()) {
            Tree op1 = t.getOperand1();
            if (op1 != null) {
                sb.append("AVG(");
            }
            Tree op2 = t.getOperand2();
            if (op2 instanceof OpCast) {
                op2 = ((OpCast) op2).op1;
            }
            if (op2 instanceof AggregateOp) {
                AggregateOp agg = (AggregateOp) op2;
                // On dialects with boolean support, a BOOLEAN operand under a floating-point
                // result is wrapped with OpCast.toBoolean and written through the OpCast overload.
                if (dialect.supportBoolean()) {
                    Tree ref = agg.getOperand1();
                    if (ref.getFieldType() == Field.Type.BOOLEAN
                            && Field.Type.isFloating(t.getFieldType())) {
                        visit(OpCast.toBoolean(ref));
                    } else {
                        agg.getOperand1().visit(this);
                    }
                } else {
                    agg.getOperand1().visit(this);
                }
            }
            sb.append(')');
        } else {
            // A division that is not an aggregate uses the generic infix Arith form.
            visit((Arith) t);
        }
        return false;
    }


    /**
     * Empty hooks that subclasses can override to decorate a field name: the prefix is written
     * before the qualified name and the suffix after it.
     */
    protected void prefixFieldName(Field f, StringBuilder sb) {
    }

    protected void suffixFieldName(Field f, StringBuilder sb) {
    }

    @Override
    public boolean visit(RefTree t) {
        Field f = t.getField();
        // Plain columns get a qualified name, which is handed to dialect.truncTimeStamp together
        // with sb for writing.
        if (!f.isExpression() && !f.isCalculatedField()) {
            TableAlias aliasName = t.getTableAlias();
            // An unqualified reference inside a calculated-field expansion borrows the outer
            // reference's alias.
            if (aliasName == null) {
                aliasName = calcFieldalias;
            }
            String evalFieldName = buildFieldName(t, f, aliasName);
            dialect.truncTimeStamp(this, f, sb, evalFieldName);
            return true;
        }

        // Only the outermost calculated reference records its alias and later clears it, so nested
        // calculated fields reuse the outer alias instead of overwriting it.
        boolean doClean = false;
        if (calcFieldalias == null) {
            doClean = true;
            calcFieldalias = t.getTableAlias();
        }

        // The calculation source is parsed once against the reference's VTable and cached on the
        // Field, so later visits reuse the tree. A parse failure is rethrown as an unchecked
        // exception.
        if (f.getCalculationTree() == null) {
            try {
                Tree tree = new Parser(t.getVTable()).parseExpression(f.calcSource, t.getVTable());
                f.setCalcTree(tree);
            } catch (StandardException e) {
                throw new RuntimeException(e);
            }
        }

        f.getCalculationTree().visit(this);

        // Clearing keeps the alias from applying to unrelated references later in the same
        // conversion.
        if (doClean) {
            calcFieldalias = null;
        }
        return true;
    }

    /**
     * Resolves names in order. First comes the reference's own alias, if it is registered in
     * aliases and that table matches the field's table or the subquery's table. Next comes any
     * registered table that has an alias and matches the reference's table name. Otherwise the
     * subquery name or a table-qualified name is used. Each part goes through addName, e.g. alias
     * t registered for the field's table gives t.column.
     */
    private String buildFieldName(RefTree t, Field f, TableAlias aliasName) {
        StringBuilder sb = new StringBuilder();

        prefixFieldName(f, sb);
        VTable vt = t.getOriginalVTable();
        if (aliasName != null && aliases.containsKey(aliasName.getAlias())) {
            ExternalTable ext = aliases.get(aliasName.getAlias());
            if (ext.matchTable(f.getTableName()) || (vt.isSubQuery() && ext.matchTable(vt.getSubQueryTable().getName()))) {
                addWithAlias(aliasName, f, sb);
                return sb.toString();
            }
        }

        // When several registered tables match, the first one in the map's iteration order wins.
        for (ExternalTable ext : aliases.values()) {
            if (ext.matchTable(t.getTableName()) && ext.getAlias() != null) {
                addWithAlias(ext.getAlias(), f, sb);
                return sb.toString();
            }
        }

        // No alias applies here: a subquery is referenced by its VTable name, and a real table by
        // a qualified name.
        ExternalTable tb = new ExternalTable(vt);
        if (tb.isSubQuery()) {
            String name = vt.getName();
            addName(sb, name);
            sb.append(".");
            addName(sb, f.getExternalName());
        } else {
            tableField(tb, f, sb);
        }
        suffixFieldName(f, sb);

        return sb.toString();
    }

    private void tableField(ExternalTable tb, Field f, StringBuilder sb) {
        // Database and schema prefixes are added only when the dialect asks for them and the value
        // is non-null. This gives db.schema.table.column, schema.table.column or table.column.
        if (dialect.shouldAddSchemaOnField() && tb.getDb() != null) {
            addName(sb, tb.getDb());
            sb.append(".");
        }
        if (dialect.shouldAddSchemaOnField() && tb.getSchema() != null) {
            addName(sb, tb.getSchema());
            sb.append(".");
        }
        addName(sb, tb.getTable());
        sb.append(".");
        addName(sb, f.getExternalName());
    }

    private void addWithAlias(TableAlias aliasName, Field f, StringBuilder sb) {
        addName(sb, aliasName.getAlias());
        sb.append(".");
        addName(sb, f.getExternalName());
        suffixFieldName(f, sb);
    }

    /**
     * The unit name is matched case-insensitively through valueOf, which throws
     * IllegalArgumentException for an unknown unit. The result is true only for HOUR, MINUTE and
     * SECOND.
     */
    protected boolean shouldUseDateTime(String temporal) {
        Date_trunc.Truncations truncation = Date_trunc.Truncations.valueOf(temporal.toUpperCase());
        return truncation == Date_trunc.Truncations.HOUR || truncation == Date_trunc.Truncations.MINUTE
                || truncation == Date_trunc.Truncations.SECOND;
    }


    @Override
    public boolean visit(AggregateOp t) {
        Tree op = t.getOperand1();
        // A missing operand means counting rows, so COUNT(*) is written.
        if (op == null) {
            sb.append("COUNT(*)");
            return false;
        }
        if (t.getAggregateFunction() == AggregateOp.Funct.DISTINCT) {
            sb.append("COUNT(DISTINCT ");
            op.visit(this);
            sb.append(")");
            return false;
        }
        // SUM_IF sums the condition expression, not operand 1.
        if (t.getAggregateFunction() == AggregateOp.Funct.SUM_IF) {
            sb.append("SUM(");
            t.getCondition().visit(this);
            sb.append(")");
            return false;
        }
        // FIX writes the operand with no aggregate wrapper.
        if (t.getAggregateFunction() == AggregateOp.Funct.FIX) {
            op.visit(this);
            return false;
        }
        // On dialects with boolean support, a SUM over a BOOLEAN operand is visited again as a
        // clone whose operand is wrapped with OpCast.toBoolean. Reassigning op1 on the clone
        // leaves the original node's operand in place.
        if (dialect.supportBoolean()
                && t.getAggregateFunction() == AggregateOp.Funct.SUM
                && t.getOperand1().getFieldType() == Field.Type.BOOLEAN) {
            AggregateOp clone = t.clone();
            clone.op1 = OpCast.toBoolean(t.getOperand1());
            return visit(clone);
        }
        // Every other aggregate uses the generic NAME(op1, op2, op3) form.
        visit((OpTree) t);
        return false;
    }

    @Override
    public boolean visit(OpTree t) {
        // Unlike FuncTree, the name is written as-is. Null operands are skipped and commas go only
        // between written operands, so NAME(a, b) has no empty slots.
        sb.append(t.getName());
        sb.append('(');
        Tree op = t.getOperand1();
        boolean addComma = false;
        if (op != null) {
            op.visit(this);
            addComma = true;
        }
        op = t.getOperand2();
        if (op != null) {
            if (addComma) sb.append(", ");
            op.visit(this);
            addComma = true;
        }
        op = t.getOperand3();
        if (op != null) {
            if (addComma) sb.append(", ");
            op.visit(this);
        }
        sb.append(')');
        return false;
    }

    @Override
    public boolean visit(FuncTree t) {
        // Writes the function name upper-cased, with operands in order; null operands are not
        // visited.
        sb.append(t.getName().toUpperCase());
        sb.append('(');
        boolean addComma = false;
        for (Tree o : t.getOperands()) {
            if (addComma && o != null) sb.append(", ");
            else addComma = true;
            if (o != null)
                o.visit(this);
        }
        sb.append(')');
        return false;
    }

    @Override
    public boolean visit(Exists tree) {
        sb.append("EXISTS ( ");
        // The subquery SQL comes from the inherited subquery helper.
        sb.append(subquery(tree.getSubQuery()));
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(In t) {
        Tree[] operands = t.getOperands();

        operands[0].visit(this);
        sb.append(" ");
        sb.append(t.getName().toUpperCase());
        sb.append('(');

        // When the node has a subquery, it replaces the value list and operands after the first
        // are not written; otherwise operands 1 to n form the list, e.g. x IN(1, 2).
        if (t.hasSubQuery()) {
            sb.append(subquery(t.getSubQuery()));
            sb.append(')');
            return false;
        }

        boolean addComma = false;
        for (int n = 1; n < operands.length; n++) {
            if (addComma) sb.append(", ");
            else addComma = true;
            operands[n].visit(this);
        }
        sb.append(')');
        return false;
    }

    @Override
    public boolean visit(BoolAnds t) {
        // Any number of operands are joined with AND inside one pair of parentheses, so a single
        // operand gives (a).
        sb.append('(');
        boolean first = true;
        for (Tree op : t.getOperands()) {
            if (first) first = false;
            else sb.append(" AND ");
            op.visit(this);
        }
        sb.append(')');
        return false;
    }

    @Override
    public boolean visit(Between t) {
        // No parentheses are added, e.g. x BETWEEN 1 AND 5.
        t.getOperand1().visit(this);
        sb.append(' ');
        sb.append(t.getName().toUpperCase());
        sb.append(' ');
        t.getOperand2().visit(this);
        sb.append(" AND ");
        t.getOperand3().visit(this);
        return false;
    }

    @Override
    public boolean visit(Like t) {
        sb.append('(');
        Tree[] ops = t.getOperands();

        ops[0].visit(this);

        sb.append(" LIKE ");

        // A second operand supplies the pattern tree. Without it, the node's stored pattern is
        // written as a backslash-escaped literal; String.valueOf turns a null pattern into the
        // text null.
        if (ops.length > 1) {
            ops[1].visit(this);
        } else {
            sb.append("'").append(escapeLiteral(String.valueOf(t.getPattern()))).append("'");
        }
        sb.append(")");

        return false;
    }

    @Override
    public boolean visit(OpCast t) {
        // Implicit casts write only the operand. Explicit casts use the field type's string form
        // as the SQL type name.
        if (t.isImplicit()) {
            t.op1.visit(this);
            return false;
        }
        sb.append("CAST (");
        t.op1.visit(this);
        sb.append(" AS ");
        sb.append(t.getFieldType());
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Concat c) {
        // When c.checkPowerBIbug() is true, the first two operands are joined with + and any
        // others are not written. Otherwise the generic upper-cased FuncTree form is used.
        if (c.checkPowerBIbug()) {
            c.getOperands()[0].visit(this);
            sb.append(" + ");
            c.getOperands()[1].visit(this);
            return true;
        }
        visit((FuncTree) c);
        return true;
    }

    @Override
    public boolean visit(Concat_ws t) {
        Tree[] ops = t.getOperands();
        // Produces CONCAT_WS(sep, array(a, b, ...)): operand 0 is the separator and the remaining
        // operands go into the array literal.
        sb.append("CONCAT_WS(");
        ops[0].visit(this);
        sb.append(", ");
        sb.append("array(");
        boolean addComma = false;
        for (int i = 1; i < ops.length; i++) {
            Tree o = ops[i];
            if (addComma && o != null) sb.append(", ");
            else addComma = true;
            if (o != null)
                o.visit(this);
        }
        sb.append("))");
        return false;
    }

    @Override
    public boolean visit(Hex t) {
        Tree[] ops = t.getOperands();
        sb.append("HEX (");
        ops[0].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Split t) {
        Tree[] ops = t.getOperands();
        sb.append("SPLIT(");
        ops[0].visit(this);
        sb.append(", ");
        ops[1].visit(this);
        sb.append(")");
        // A third operand indexes into the array that SPLIT returns, e.g. SPLIT(s, sep)[i].
        if (ops.length == 3) {
            sb.append("[");
            ops[2].visit(this);
            sb.append("]");
        }
        return false;
    }

    @Override
    public boolean visit(Isnull t) {
        Tree[] ops = t.getOperands();
        sb.append("ISNULL(");
        ops[0].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Char_length t) {
        // The character-length function is written as LENGTH.
        sb.append("LENGTH(");
        t.getOperands()[0].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(WindowFunctionTree window) {
        // The window function name is written as-is. For example, rank partitioned by p and
        // ordered by o descending gives rank() OVER (PARTITION BY p ORDER BY o DESC ).
        sb.append(window.getName()).append("(");
        final int length = window.getOperands().length;
        for (int i = 0; i < length; i++) {
            window.getOperand(i).visit(this);
            if (i + 1 < length) {
                sb.append(", ");
            }
        }
        sb.append(") OVER (");

        List<Tree> partitionByColumns = window.getPartitionByColumns();
        List<Tree> orderByColumns = window.getOrderByColumns();

        if (!partitionByColumns.isEmpty()) {
            sb.append("PARTITION BY ");
            // The last column is written outside the loop so no trailing comma appears; the
            // isEmpty guard ensures it exists.
            for (int i = 0; i < partitionByColumns.size() - 1; i++) {
                partitionByColumns.get(i).visit(this);
                sb.append(", ");
            }
            partitionByColumns.get(partitionByColumns.size() - 1).visit(this);
            sb.append(" ");
        }

        if (!orderByColumns.isEmpty()) {
            sb.append("ORDER BY ");
            for (int i = 0; i < orderByColumns.size() - 1; i++) {
                orderByColumns.get(i).visit(this);
                // getOrderByDirection runs parallel to the order-by list, with true meaning ASC
                // and false meaning DESC.
                String ascOrDesc = window.getOrderByDirection()[i] ? "ASC" : "DESC";
                sb.append(" ").append(ascOrDesc);
                sb.append(", ");
            }
            orderByColumns.get(orderByColumns.size() - 1).visit(this);
            final String ascOrDesc = window.getOrderByDirection()[orderByColumns.size() - 1] ? "ASC" : "DESC";
            sb.append(" ").append(ascOrDesc);
            sb.append(" ");
        }
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Percentile tree) {
        sb.append("PERCENTILE(");
        Tree[] operands = tree.getOperands();
        // The value operand is cast to INT through castFieldAs before the percentile argument.
        castFieldAs(operands[0], "INT");
        sb.append(", ");
        operands[1].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Percentile_approx tree) {
        sb.append("PERCENTILE_APPROX(");
        Tree[] operands = tree.getOperands();
        // A boolean value is first converted by castPotentialBooleanToInt, then cast to DOUBLE.
        castFieldAs(castPotentialBooleanToInt(operands[0]), "DOUBLE");
        sb.append(", ");
        operands[1].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Var_pop tree) {
        sb.append("VAR_POP(");
        Tree[] operands = tree.getOperands();
        // A boolean operand is converted by castPotentialBooleanToInt before the aggregate is
        // applied; the sample and standard-deviation overloads below do the same.
        castPotentialBooleanToInt(operands[0]).visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Var_samp tree) {
        sb.append("VAR_SAMP(");
        Tree[] operands = tree.getOperands();
        castPotentialBooleanToInt(operands[0]).visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Stddev_pop tree) {
        sb.append("STDDEV_POP(");
        Tree[] operands = tree.getOperands();
        castPotentialBooleanToInt(operands[0]).visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Stddev_samp tree) {
        sb.append("STDDEV_SAMP(");
        Tree[] operands = tree.getOperands();
        castPotentialBooleanToInt(operands[0]).visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Covar_pop tree) {
        sb.append("COVAR_POP(");
        Tree[] operands = tree.getOperands();
        // Only the first operand goes through castPotentialBooleanToInt; the second is written
        // as-is.
        castPotentialBooleanToInt(operands[0]).visit(this);
        sb.append(", ");
        operands[1].visit(this);
        sb.append(")");

        return false;
    }

    @Override
    public boolean visit(Corr tree) {
        sb.append("CORR(");
        Tree[] operands = tree.getOperands();
        operands[0].visit(this);
        sb.append(", ");
        operands[1].visit(this);
        sb.append(")");

        return false;
    }

    @Override
    public boolean visit(Covar_samp tree) {
        sb.append("COVAR_SAMP(");
        Tree[] operands = tree.getOperands();
        operands[0].visit(this);
        sb.append(", ");
        operands[1].visit(this);
        sb.append(")");

        return false;
    }
}
