/*
 * Translates expression trees into PostgreSQL SQL by overriding the Redshift converter's
 * per-function visit methods. Each visit appends text to the inherited builder sb and renders
 * operands by calling visit(this) on them, so nested expressions land inline in order; the visits
 * return false, except PERCENTILE_APPROX, which throws. Date arguments pass through castToDate,
 * castToTimestamp and castTo, which wrap constant operands in TO_DATE or TO_TIMESTAMP with a
 * 'yyyy-MM-dd' pattern and leave column expressions unchanged. Truncation units go through
 * convertTruncFormat, and opCastType maps field types to Postgres cast names.
 */
package io.lornelix.jdbc.external.postgresql;

import io.lornelix.Field;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;
import io.lornelix.jdbc.external.redshift.RedshiftConverter;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.tree.func.Add_months;
import io.lornelix.tree.func.Corr;
import io.lornelix.tree.func.Covar_pop;
import io.lornelix.tree.func.Covar_samp;
import io.lornelix.tree.func.Current_timestamp;
import io.lornelix.tree.func.Date_add;
import io.lornelix.tree.func.Date_sub;
import io.lornelix.tree.func.Date_trunc;
import io.lornelix.tree.func.Datediff;
import io.lornelix.tree.func.Hex;
import io.lornelix.tree.func.Last_day;
import io.lornelix.tree.func.Months_between;
import io.lornelix.tree.func.Next_day;
import io.lornelix.tree.func.Percentile_approx;
import io.lornelix.tree.func.Pmod;
import io.lornelix.tree.func.Quarter;
import io.lornelix.tree.func.Regexp_extract;
import io.lornelix.tree.func.Round;
import io.lornelix.tree.func.To_date;
import io.lornelix.tree.func.Trunc;
import io.lornelix.tree.func.Unhex;
import io.lornelix.tree.func.Unix_timestamp;

public class PostgresConverter extends RedshiftConverter {

    public PostgresConverter(Dialect dialect, ExternalTable table) {
        super(dialect, table);
    }

    @Override
    public boolean visit(Hex t) {
        Tree op = t.getOperand(0);
        // Non-string operands are treated as numeric and passed to TO_HEX; strings are cast to
        // bytea and hex-encoded with ENCODE.
        if(op.getType() != SQL.Type.STRING) {
            // Assume numeric
            sb.append("TO_HEX(");
            op.visit(this);
            sb.append(")");
        } else {
            // Assume string
            sb.append("ENCODE(");
            op.visit(this);
            sb.append("::bytea, 'hex')");
        }
        return false;
    }

    @Override
    public boolean visit(Unhex t) {
        Tree op = t.getOperand(0);
        // DECODE turns the hex text into bytes, and ENCODE with 'escape' turns those bytes back
        // into text.
        sb.append("ENCODE(DECODE(");
        op.visit(this);
        sb.append(", 'hex'), 'escape')");

        return false;
    }

    @Override
    public boolean visit(Date_add t) {
        final Tree[] ops = t.getOperands();

        castToDate(ops[0]);
        sb.append(" + (");
        // The rendered operand multiplies a one-day interval, so an operand of 5 gives
        // (5) * INTERVAL '1 DAY'.
        ops[1].visit(this);
        sb.append(") * INTERVAL '1 DAY'");

        return false;
    }

    @Override
    public boolean visit(Date_sub t) {
        final Tree[] ops = t.getOperands();

        castToDate(ops[0]);
        // This mirrors Date_add with subtraction, so an operand of 3 renders as date - (3) *
        // INTERVAL '1 DAY'.
        sb.append(" - (");
        ops[1].visit(this);
        sb.append(") * INTERVAL '1 DAY'");

        return false;
    }

    @Override
    public boolean visit(Datediff t) {
        final Tree[] ops = t.getOperands();

        // Subtracting two timestamps gives an interval. EXTRACT takes its day part and the CAST
        // returns it as INT, computed as the first operand minus the second.
        sb.append("CAST (EXTRACT (DAYS FROM (");
        castToTimestamp(ops[0]);
        sb.append(") - (");
        castToTimestamp(ops[1]);
        sb.append(")) AS INT)");

        return false;
    }

    @Override
    public boolean visit(Last_day t) {
        final Tree[] ops = t.getOperands();

        // DATE_TRUNC to the start of the month, plus one month minus one day, gives the month's
        // last date; only its day number is returned, so any date in a 30-day month yields 30.
        sb.append("CAST (EXTRACT (DAY FROM DATE_TRUNC('MONTH',");
        castToDate(ops[0]);
        sb.append(")  + INTERVAL '1 MONTH - 1 DAY') AS INT)");

        return false;
    }

    @Override
    public boolean visit(Months_between t) {
        final Tree[] ops = t.getOperands();

        // The month difference is the year difference times 12 plus the month difference, and days
        // are ignored. For example, March against November of the prior year gives 1 * 12 + (3 -
        // 11) = 4.
        sb.append("(DATE_PART('year', ");
        castToDate(ops[0]);
        sb.append(") - DATE_PART('year', ");
        castToDate(ops[1]);
        sb.append(")) * 12 + (DATE_PART('month', ");
        castToDate(ops[0]);
        sb.append(") - DATE_PART('month', ");
        castToDate(ops[1]);
        sb.append("))");

        return false;
    }

    @Override
    public boolean visit(Next_day t) {
        final Tree[] ops = t.getOperands();

        castToDate(ops[0]);
        // TODO: Return next day of week, not just next day.
        sb.append(" + INTERVAL '1 DAY'");

        return false;
    }

    @Override
    public boolean visit(Quarter t){
        Tree[] ops = t.getOperands();
        sb.append("CAST (EXTRACT (QUARTER FROM ");
        castToDate(ops[0]);
        sb.append(") AS INT)");

        return false;
    }

    @Override
    public boolean visit(Round tree) {
        sb.append("ROUND(");
        // The value is cast to opCastType(DOUBLE), which is NUMERIC, before rounding; an optional
        // second operand is passed through as the number of decimal places.
        castFieldAs(tree.getOperand(0), opCastType(Field.Type.DOUBLE));
        if (tree.getOperands().length == 2) {
            sb.append(", ");
            tree.getOperand(1).visit(this);
        }
        sb.append(")");

        return false;
    }

    @Override
    public boolean visit(To_date t) {
        sb.append("TO_DATE(");
        t.getOperand(0).visit(this);
        sb.append(", ");
        // With a single operand the pattern defaults to 'yyyy-MM-dd', the same pattern that castTo
        // uses.
        if (t.getOperands().length == 1) {
            sb.append("'yyyy-MM-dd'");
        } else {
            t.getOperand(1).visit(this);
        }
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Date_trunc t) {
        sb.append("DATE_TRUNC(");
        // Operand 0 holds the unit and is turned into text through convertTruncFormat, while
        // operand 1 is the value being truncated.
        sb.append("'").append(convertTruncFormat(t.getOperand(0)));
        sb.append("', ");

        // Instead of visiting the operand, cast it to timestamp.
        castFieldAs(t.getOperand(1), "TIMESTAMP");
        sb.append(")");

        return false;
    }

    @Override
    public boolean visit(Unix_timestamp t) {
        final Tree[] ops = t.getOperands();

        // date_part('epoch', ...) gives seconds since the Unix epoch, and the CAST to INT turns
        // that into a whole number.
        sb.append("CAST(date_part('epoch', ");
        if (ops.length == 0) {
            // With no operand, the epoch of the current time is used.
            sb.append("CURRENT_TIMESTAMP");
        } else {
            castToDate(ops[0]);
        }
        sb.append(") AS INT)");

        return false;
    }

    @Override
    public boolean visit(Trunc t) {
        sb.append("DATE_TRUNC(");
        // This gives the same output as Date_trunc, but the operand order is reversed: the unit is
        // read from operand 1 and the value from operand 0.
        sb.append("'").append(convertTruncFormat(t.getOperand(1)));
        sb.append("', ");
        castFieldAs(t.getOperand(0), "TIMESTAMP");
        sb.append(")");
        return false;
    }


    @Override
    public boolean visit(Regexp_extract t) {
        final Tree[] ops = t.getOperands();
        // REGEXP_MATCH returns a text array. Wrapping the pattern in an extra outer group puts the
        // whole match at index 1, so a requested group n is read at n + 1; for example, group 2
        // reads element 3. With no group operand, element 1, the whole match, is taken.
        sb.append("(REGEXP_MATCH(");
        ops[0].visit(this);
        sb.append(", '(' || ");
        ops[1].visit(this);
        sb.append(" || ')'))[");
        if (ops.length > 2) {
            sb.append("(");
            ops[2].visit(this);
            sb.append(") + 1");
        } else {
            sb.append("1");
        }
        sb.append("]");

        return false;
    }

    @Override
    public boolean visit(Pmod t) {
        final Tree[] ops = t.getOperands();

        // This renders MOD(b + MOD(a, b), b), so the result follows the divisor's sign. For a = -7
        // and b = 3, MOD(-7, 3) = -1 and then MOD(3 + -1, 3) = 2. The divisor's SQL is emitted
        // three times.
        sb.append("MOD(");
        ops[1].visit(this);
        sb.append(" + MOD(");
        ops[0].visit(this);
        sb.append(", ");
        ops[1].visit(this);
        sb.append("), ");
        ops[1].visit(this);
        sb.append(")");

        return false;
    }

    @Override
    public boolean visit(Add_months t) {
        final Tree[] ops = t.getOperands();

        // Whole months are added as a multiple of an interval, so an operand of 2 renders as date
        // + (2) * INTERVAL '1 MONTH'.
        castToDate(ops[0]);
        sb.append(" + (");
        ops[1].visit(this);
        sb.append(") * INTERVAL '1 MONTH'");
        return false;
    }

    @Override
    public boolean visit(Current_timestamp t) {
        // The spaces on both sides keep the keyword from running into the tokens next to it.
        sb.append(" CURRENT_TIMESTAMP ");
        return false;
    }

    @Override
    public boolean visit(Percentile_approx tree) {
        // Throws an exception for this function instead of emitting SQL.
        throw new UnsupportedOperationException("PERCENTILE_APPROX isn't supported by PostgreSQL yet.");
    }

    @Override
    public boolean visit(Covar_pop tree) {
        sb.append("COVAR_POP(");
        Tree[] operands = tree.getOperands();
        // Both operands go through castPotentialBooleanToInt.
        castPotentialBooleanToInt(operands[0]).visit(this);
        sb.append(", ");
        castPotentialBooleanToInt(operands[1]).visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Corr tree) {
        sb.append("CORR(");
        Tree[] operands = tree.getOperands();
        // Unlike Covar_pop, these operands are visited directly, without
        // castPotentialBooleanToInt; the same holds for Covar_samp.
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

    @Override
    protected String opCastType(Field.Type type) {
        // FLOAT and DOUBLE both map to NUMERIC, and STRING maps to VARCHAR; every other type falls
        // back to its toString text.
        switch (type) {
            case FLOAT:
            case DOUBLE:
                return "NUMERIC";
            case STRING:
                return "VARCHAR";
            default:
                return type.toString();
        }
    }

    /**
     * Non-constant Trees are written as they are.
     * For constant trees, use TO_DATE with {@link #castTo(Tree, String)}
     *
     * @param tree
     */
    private void castToDate(Tree tree) {
        // Only constant operands become TO_DATE(value, 'yyyy-MM-dd'); column expressions are
        // emitted unchanged.
        castTo(tree, "DATE");
    }

    /**
     * Precede the tree with "CAST(" and follow it with " AS TIMESTAMP)".
     * For constant trees, use TO_TIMESTAMP with {@link #castTo(Tree, String)}
     *
     * @param tree
     */
    private void castToTimestamp(Tree tree) {
        // A constant ends up wrapped twice, as CAST(TO_TIMESTAMP(value, 'yyyy-MM-dd') AS
        // TIMESTAMP), while a non-constant becomes CAST(expr AS TIMESTAMP).
        sb.append("CAST(");
        castTo(tree, "TIMESTAMP");
        sb.append(" AS TIMESTAMP)");
    }

    /**
     * Convert the given {@link Tree} to the given type (either DATE or TIMESTAMP) if it is a constant tree,
     * appending the necessary SQL to the {@link #sb}. Non-constant trees are visited as they are.
     *
     * @param tree
     * @param type DATE or TIMESTAMP
     */
    private void castTo(Tree tree, String type) {
        if (!tree.isConstant()) {
            tree.visit(this);
            return;
        }

        // Constants are parsed with the fixed 'yyyy-MM-dd' pattern, so constant dates are expected
        // in that layout.
        sb.append("TO_").append(type).append("(");
        tree.visit(this);
        sb.append(", 'yyyy-MM-dd')");
    }

    /**
     * Convert the ISO format used by Lornelix SQL to the one used by Postgres.
     *
     * @param tree
     * @return the Postgres truncation unit
     */
    private String convertTruncFormat(Tree tree) {
        // MM and MON map to MONTH and YY and YYYY map to YEAR, ignoring case; any other unit, such
        // as DAY, is passed through unchanged.
        String val = tree.evalStr(null).toString();
        if ("MM".equalsIgnoreCase(val) || "MON".equalsIgnoreCase(val)) {
            val = "MONTH";
        } else if ("YY".equalsIgnoreCase(val) || "YYYY".equalsIgnoreCase(val)) {
            val = "YEAR";
        }
        return val;
    }
}
