/*
 * Translates an expression tree into Denodo SQL by overriding the Hive converter's visit methods.
 * Each method appends its piece to the shared builder sb and visits its operands in the order the
 * Denodo function expects. Functions are mapped to Denodo names such as ADDDAY, GETMONTHSBETWEEN
 * or NEXTWEEKDAY, and date and time operands pass through castFieldAsIfNeeded before they are
 * written. Numeric results are often wrapped in a CAST whose type name comes from opCastType, so
 * SQL type spelling is decided in one place. Several functions throw UnsupportedOperationException
 * instead of writing SQL.
 */
package io.lornelix.jdbc.external.denodo;

import io.lornelix.Field;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;
import io.lornelix.jdbc.external.hive.HiveConverter;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.OpCast;
import io.lornelix.tree.Tree;
import io.lornelix.tree.ValInstant;
import io.lornelix.tree.ValStr;
import io.lornelix.tree.func.Abs;
import io.lornelix.tree.func.Acos;
import io.lornelix.tree.func.Add_months;
import io.lornelix.tree.func.Asin;
import io.lornelix.tree.func.Atan;
import io.lornelix.tree.func.Ceil;
import io.lornelix.tree.func.Ceiling;
import io.lornelix.tree.func.Char_length;
import io.lornelix.tree.func.Concat_ws;
import io.lornelix.tree.func.Cos;
import io.lornelix.tree.func.Covar_pop;
import io.lornelix.tree.func.Covar_samp;
import io.lornelix.tree.func.Current_date;
import io.lornelix.tree.func.Current_timestamp;
import io.lornelix.tree.func.Date_add;
import io.lornelix.tree.func.Date_format;
import io.lornelix.tree.func.Date_sub;
import io.lornelix.tree.func.Date_trunc;
import io.lornelix.tree.func.Datediff;
import io.lornelix.tree.func.Day;
import io.lornelix.tree.func.Dayofmonth;
import io.lornelix.tree.func.Dayofweek;
import io.lornelix.tree.func.Dayofyear;
import io.lornelix.tree.func.Floor;
import io.lornelix.tree.func.From_unixtime;
import io.lornelix.tree.func.Hex;
import io.lornelix.tree.func.Hour;
import io.lornelix.tree.func.If;
import io.lornelix.tree.func.Instr;
import io.lornelix.tree.func.Is_not_null;
import io.lornelix.tree.func.Is_null;
import io.lornelix.tree.func.Isnotnull;
import io.lornelix.tree.func.Isnull;
import io.lornelix.tree.func.Last_day;
import io.lornelix.tree.func.Length;
import io.lornelix.tree.func.Ln;
import io.lornelix.tree.func.Locate;
import io.lornelix.tree.func.Log;
import io.lornelix.tree.func.Log10;
import io.lornelix.tree.func.Lpad;
import io.lornelix.tree.func.Minute;
import io.lornelix.tree.func.Month;
import io.lornelix.tree.func.Months_between;
import io.lornelix.tree.func.Next_day;
import io.lornelix.tree.func.Nvl;
import io.lornelix.tree.func.Percentile;
import io.lornelix.tree.func.Percentile_approx;
import io.lornelix.tree.func.Pmod;
import io.lornelix.tree.func.Pow;
import io.lornelix.tree.func.Power;
import io.lornelix.tree.func.Quarter;
import io.lornelix.tree.func.Rand;
import io.lornelix.tree.func.Random;
import io.lornelix.tree.func.Regexp_extract;
import io.lornelix.tree.func.Regexp_replace;
import io.lornelix.tree.func.Round;
import io.lornelix.tree.func.Rpad;
import io.lornelix.tree.func.Second;
import io.lornelix.tree.func.Sign;
import io.lornelix.tree.func.Sin;
import io.lornelix.tree.func.Split;
import io.lornelix.tree.func.Sqrt;
import io.lornelix.tree.func.Tan;
import io.lornelix.tree.func.To_date;
import io.lornelix.tree.func.Trunc;
import io.lornelix.tree.func.Unhex;
import io.lornelix.tree.func.Unix_timestamp;
import io.lornelix.tree.func.Weekofyear;
import io.lornelix.tree.func.Year;

public class DenodoConverter extends HiveConverter {

    public DenodoConverter(Dialect dialect, ExternalTable table) {
        super(dialect, table);
    }

    /**
     * Writes CASE WHEN (c) THEN (a) ELSE (b) END, and leaves out the ELSE branch when the third
     * operand is null, so SQL yields NULL when the condition does not hold.
     */
    @Override
    public boolean visit(If t) {
        Tree[] ops = t.getOperands();
        sb.append("CASE WHEN (");
        ops[0].visit(this);
        sb.append(") THEN (");
        ops[1].visit(this);
        if (ops[2] != null) {
            sb.append(") ELSE (");
            ops[2].visit(this);
        }
        sb.append(") END");
        return false;
    }

    /**
     * The ABS result is wrapped in a cast to the DOUBLE type name, giving CAST (ABS (x ) AS DOUBLE
     * PRECISION).
     */
    @Override
    public boolean visit(Abs t) {
        Tree[] ops = t.getOperands();
        sb.append("CAST (ABS (");
        ops[0].visit(this);
        sb.append(" ) AS ").append(opCastType(Field.Type.DOUBLE)).append(")");
        return false;
    }

    @Override
    public boolean visit(Round t) {
        Tree[] ops = t.getOperands();
        sb.append("CAST (ROUND (");
        ops[0].visit(this);
        sb.append(", ");
        // With a single operand the digit count defaults to 0, so round(x) becomes CAST (ROUND (x,
        // 0 ) AS DOUBLE PRECISION).
        if (ops.length > 1) {
            ops[1].visit(this);
        } else {
            sb.append("0");
        }
        sb.append(" ) AS ").append(opCastType(Field.Type.DOUBLE)).append(")");
        return false;
    }

    /**
     * The tree holds the unit first (operand 0) and the value second, but TRUNC takes them the
     * other way round, so date_trunc(u, ts) becomes TRUNC(ts, u), with ts cast to TIMESTAMP if
     * needed.
     */
    @Override
    public boolean visit(Date_trunc t) {
        sb.append("TRUNC(");
        castFieldAsIfNeeded(t.getOperand(1), Field.Type.TIMESTAMP);
        sb.append(", ");
        t.getOperand(0).visit(this);
        sb.append(")");

        return false;
    }

    /**
     * Unlike Date_trunc, the operands keep their order here: the value first, then the unit.
     */
    @Override
    public boolean visit(Trunc t) {
        sb.append("TRUNC(");
        castFieldAsIfNeeded(t.getOperand(0), Field.Type.TIMESTAMP);
        sb.append(", ");
        t.getOperand(1).visit(this);
        sb.append(")");
        return false;
    }

    /**
     * The ceiling is cast to BIGINT, which opCastType spells INT8, so ceil(x) becomes CAST(CEIL(x)
     * AS INT8).
     */
    @Override
    public boolean visit(Ceil t) {
        Tree[] operands = t.getOperands();
        sb.append("CAST(CEIL(");
        operands[0].visit(this);
        sb.append(") AS ").append(opCastType(Field.Type.BIGINT)).append(")");
        return false;
    }

    /**
     * Ceiling produces exactly the Ceil output; the cast selects the Ceil overload.
     */
    @Override
    public boolean visit(Ceiling t) {
        return visit((Ceil) t);
    }


    /**
     * Operands are joined by commas in their given order, and the divisor is added and the MOD
     * taken again, so -7 and 3 give 2.
     */
    @Override
    public boolean visit(Pmod t) {
        Tree[] ops = t.getOperands();
        sb.append("MOD(MOD (");
        for (int i = 0; i < ops.length; i++) {
            ops[i].visit(this);
            if (i < ops.length - 1) {
                sb.append(",");
            }
        }
        // Operand 1 is the divisor and is written twice more, once added to the inner MOD and once
        // as the outer divisor, so pmod(a, b) becomes MOD(MOD (a,b) + b, b).
        sb.append(") + ");
        ops[1].visit(this);
        sb.append(", ");
        ops[1].visit(this);
        sb.append(")");
        return false;
    }

    /**
     * Same shape as Ceil: the FLOOR result is cast to INT8.
     */
    @Override
    public boolean visit(Floor t) {
        Tree[] ops = t.getOperands();
        sb.append("CAST (FLOOR( ");
        ops[0].visit(this);
        sb.append(") AS ").append(opCastType(Field.Type.BIGINT)).append(")");
        return false;
    }

    /**
     * Operand 0 is cast to DATE if needed and operand 1 is the day count, so date_add(d, 5)
     * becomes ADDDAY(d, 5).
     */
    @Override
    public boolean visit(Date_add t) {
        sb.append("ADDDAY(");
        castFieldAsIfNeeded(t.getOperand(0), Field.Type.DATE);
        sb.append(", ");
        t.getOperand(1).visit(this);
        sb.append(")");
        return false;
    }

    /**
     * FORMATDATE takes the pattern (operand 1) before the value (operand 0), the reverse of the
     * tree's order. The pattern is written as it stands.
     */
    @Override
    public boolean visit(Date_format t) {
        sb.append("FORMATDATE(");
        t.getOperand(1).visit(this);
        sb.append(", ");
        castFieldAsIfNeeded(t.getOperand(0), Field.Type.TIMESTAMP);
        sb.append(")");
        return false;
    }

    /**
     * LASTDAYOFMONTH is wrapped in GETDAY, so the result is the day number of the month's last
     * day, for example 30 for a date in a 30-day month.
     */
    @Override
    public boolean visit(Last_day t) {
        sb.append("GETDAY(LASTDAYOFMONTH(");
        castFieldAsIfNeeded(t.getOperand(0), Field.Type.DATE);
        sb.append("))");
        return false;
    }

    @Override
    public boolean visit(Date_sub t) {
        sb.append("ADDDAY(");
        castFieldAsIfNeeded(t.getOperand(0), Field.Type.DATE);
        // Subtraction reuses ADDDAY, with a minus sign written just before operand 1, so
        // date_sub(d, 3) becomes ADDDAY(d, -3).
        sb.append(", -");
        t.getOperand(1).visit(this);
        sb.append(")");
        return false;
    }

    /**
     * The date is cast to DATE if needed, and the month count is written unchanged.
     */
    @Override
    public boolean visit(Add_months t) {
        sb.append("ADDMONTH(");
        castFieldAsIfNeeded(t.getOperand(0), Field.Type.DATE);
        sb.append(", ");
        t.getOperand(1).visit(this);
        sb.append(")");
        return false;
    }

    /**
     * A value that Constants.isNullValue reports as null is written as the bare keyword NULL. Any
     * other instant becomes its string form in quotes, cast to the name opCastType gives for
     * TIMESTAMP.
     */
    @Override
    public boolean visit(ValInstant tree) {
        Str s = tree.castToString();
        if (Constants.isNullValue(s)) {
            sb.append("NULL");
            return false;
        }
        sb.append("CAST('");
        sb.append(s.toString());
        sb.append("' AS ").append(opCastType(Field.Type.TIMESTAMP)).append(")");
        return true;
    }

    @Override
    public boolean visit(Current_date t) {
        sb.append("CURRENT_DATE()");
        return false;
    }

    /**
     * The current timestamp maps to NOW().
     */
    @Override
    public boolean visit(Current_timestamp t) {
        sb.append("NOW()");
        return false;
    }

    /**
     * Operand 1, the fraction, goes inside PERCENTILE_CONT and operand 0, the column, goes into
     * the ORDER BY, so percentile(x, 0.5) becomes PERCENTILE_CONT(0.5) WITHIN GROUP (ORDER BY x).
     */
    @Override
    public boolean visit(Percentile tree) {
        sb.append("PERCENTILE_CONT(");
        Tree[] operands = tree.getOperands();
        operands[1].visit(this);
        sb.append(") WITHIN GROUP (ORDER BY ");
        operands[0].visit(this);
        sb.append(")");
        return false;
    }

    /**
     * These aggregates have no Denodo form, and the exception is thrown as soon as the node is
     * visited.
     */
    @Override
    public boolean visit(Percentile_approx tree) {
        throw new UnsupportedOperationException("PERCENTILE_APPROX is not supported yet on Denodo");
    }

    @Override
    public boolean visit(Covar_pop tree) {
        throw new UnsupportedOperationException("COVAR_POP is not supported yet on Denodo");
    }

    @Override
    public boolean visit(Covar_samp tree) {
        throw new UnsupportedOperationException("COVAR_SAMP is not supported yet on Denodo");
    }

    /**
     * Date parts go through extractDateOrTimestamp, which writes GET plus the given name. The
     * false flag casts the operand to DATE, so year(d) becomes GETYEAR(d).
     */
    @Override
    public boolean visit(Year t) {
        return extractDateOrTimestamp("YEAR", t, false);
    }

    @Override
    public boolean visit(Month t) {
        return extractDateOrTimestamp("MONTH", t, false);
    }

    @Override
    public boolean visit(Day t) {
        return extractDateOrTimestamp("DAY", t, false);
    }

    /**
     * Both Day and Dayofmonth produce GETDAY.
     */
    @Override
    public boolean visit(Dayofmonth t) {
        return extractDateOrTimestamp("DAY", t, false);
    }

    @Override
    public boolean visit(Dayofweek t) {
        return extractDateOrTimestamp("DAYOFWEEK", t, false);
    }

    @Override
    public boolean visit(Dayofyear t) {
        return extractDateOrTimestamp("DAYOFYEAR", t, false);
    }

    @Override
    public boolean visit(Quarter t) {
        return extractDateOrTimestamp("QUARTER", t, false);
    }

    /**
     * Week of year maps to GETWEEK.
     */
    @Override
    public boolean visit(Weekofyear t) {
        return extractDateOrTimestamp("WEEK", t, false);
    }


    /**
     * Time parts pass true so that the operand is cast to TIMESTAMP, because a DATE carries no
     * time of day.
     */
    @Override
    public boolean visit(Hour t) {
        return extractDateOrTimestamp("HOUR", t, true);
    }

    @Override
    public boolean visit(Minute t) {
        return extractDateOrTimestamp("MINUTE", t, true);
    }


    @Override
    public boolean visit(Second t) {
        return extractDateOrTimestamp("SECOND", t, true);
    }

    /**
     * Both operands are cast to DATE if needed and passed to SUBTRACT in the tree's order.
     */
    @Override
    public boolean visit(Datediff t) {
        sb.append("SUBTRACT(");
        castFieldAsIfNeeded(t.getOperand(0), Field.Type.DATE);
        sb.append(", ");
        castFieldAsIfNeeded(t.getOperand(1), Field.Type.DATE);
        sb.append(")");
        return false;
    }

    /**
     * The GETMONTHSBETWEEN result is cast to DOUBLE PRECISION.
     */
    @Override
    public boolean visit(Months_between t) {
        sb.append("CAST(GETMONTHSBETWEEN(");
        castFieldAsIfNeeded(t.getOperand(0), Field.Type.DATE);
        sb.append(", ");
        castFieldAsIfNeeded(t.getOperand(1), Field.Type.DATE);
        sb.append(") AS ").append(opCastType(Field.Type.DOUBLE)).append(")");
        return false;
    }

    @Override
    public boolean visit(Next_day t) {
        sb.append("NEXTWEEKDAY(");
        castFieldAsIfNeeded(t.getOperand(0), Field.Type.DATE);
        sb.append(", ");
        // The day argument is not visited. convertNextDay turns it into a weekday number that is
        // written without quotes, so next_day(d, 'Mon') becomes NEXTWEEKDAY(d, 1).
        sb.append(convertNextDay(t.getOperand(1)));
        sb.append(")");
        return false;
    }

    /**
     * Written as a postfix test on the operand, for example x IS NULL.
     */
    @Override
    public boolean visit(Isnull t) {
        t.getOperand(0).visit(this);
        sb.append(" IS NULL");
        return false;
    }

    @Override
    public boolean visit(Isnotnull t) {
        t.getOperand(0).visit(this);
        sb.append(" IS NOT NULL");
        return false;
    }

    /**
     * Is_null and Is_not_null reuse the output of Isnull and Isnotnull.
     */
    @Override
    public boolean visit(Is_null t) {
        return visit((Isnull) t);
    }

    @Override
    public boolean visit(Is_not_null t) {
        return visit((Isnotnull) t);
    }

    /**
     * Single-argument math functions go through arithCast, which writes the operand through
     * castFieldAs with DOUBLE PRECISION.
     */
    @Override
    public boolean visit(Ln t) {
        arithCast("LN", t);
        return false;
    }

    /**
     * Both the base and the exponent go through castFieldAs with DOUBLE PRECISION. Power delegates
     * here.
     */
    @Override
    public boolean visit(Pow t) {
        sb.append("POWER(");
        castFieldAs(t.getOperand(0), opCastType(Field.Type.DOUBLE));
        sb.append(", ");
        castFieldAs(t.getOperand(1), opCastType(Field.Type.DOUBLE));
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Power t) {
        return visit((Pow) t);
    }

    @Override
    public boolean visit(Sqrt t) {
        arithCast("SQRT", t);
        return false;
    }

    /**
     * Both operands are cast to DOUBLE PRECISION; the value (operand 1) is written before the base
     * (operand 0).
     */
    @Override
    public boolean visit(Log t) {
        sb.append("LOG(");
        castFieldAs(t.getOperand(1), opCastType(Field.Type.DOUBLE));
        sb.append(", ");
        castFieldAs(t.getOperand(0), opCastType(Field.Type.DOUBLE));
        sb.append(")");
        return false;
    }

    /**
     * The SIGN result is cast to DOUBLE PRECISION.
     */
    @Override
    public boolean visit(Sign t) {
        Tree[] ops = t.getOperands();
        sb.append("CAST(SIGN( ");
        ops[0].visit(this);
        sb.append(") AS ").append(opCastType(Field.Type.DOUBLE)).append(")");
        return false;
    }

    /**
     * Follows Log's order of value then base, with the base fixed at 10, giving LOG(x, 10).
     */
    @Override
    public boolean visit(Log10 tree) {
        sb.append("LOG(");
        castFieldAs(tree.getOperand(0), opCastType(Field.Type.DOUBLE));
        sb.append(", 10)");
        return false;
    }

    /**
     * Written as RAND() with no arguments. Random delegates here.
     */
    @Override
    public boolean visit(Rand t) {
        sb.append("RAND()");
        return false;
    }

    @Override
    public boolean visit(Random t) {
        return visit((Rand) t);
    }

    /**
     * Each trigonometric function below is arithCast with its Denodo name, for example COS over x
     * cast to DOUBLE PRECISION.
     */
    @Override
    public boolean visit(Cos t) {
        arithCast("COS", t);
        return false;
    }

    @Override
    public boolean visit(Sin t) {
        arithCast("SIN", t);
        return false;
    }

    @Override
    public boolean visit(Tan t) {
        arithCast("TAN", t);
        return false;
    }

    @Override
    public boolean visit(Acos t) {
        arithCast("ACOS", t);
        return false;
    }

    @Override
    public boolean visit(Asin t) {
        arithCast("ASIN", t);
        return false;
    }

    @Override
    public boolean visit(Atan t) {
        arithCast("ATAN", t);
        return false;
    }

    /**
     * Null values become NULL. Other strings are quoted with each single quote doubled, so it's
     * becomes 'it''s'.
     */
    @Override
    public boolean visit(ValStr tree) {
        Str s = tree.castToString();
        if (Constants.isNullValue(s)) {
            sb.append("NULL");
            return true;
        }
        sb.append("'");
        // with jdbc backend, we need to escape the ' characters
        sb.append(s.toString().replace("'", "''"));
        sb.append("'");
        return true;
    }

    @Override
    public boolean visit(OpCast t) {
        // An implicit cast writes only its operand. An explicit cast that changes the type gives
        // CAST (x AS type), with the type spelled by opCastType; an explicit cast to INT, for
        // example, gives CAST (x AS INT8).
        if (t.isImplicit()) {
            t.op1.visit(this);
            return false;
        }
        // no cast is written when the type does not change
        boolean sameType = t.op1.getFieldType() == t.getFieldType();
        if (sameType) {
            t.op1.visit(this);
            return false;
        }
        sb.append("CAST (");
        t.op1.visit(this);
        sb.append(" AS ");
        sb.append(opCastType(t.getFieldType()));
        sb.append(")");
        return false;
    }

    /**
     * Operand 0 is the separator and is written between each pair of the remaining operands, so
     * concat_ws('-', a, b, c) becomes CONCAT(a, '-', b, '-', c). With one value the loop does not
     * run, and only that value is written.
     */
    @Override
    public boolean visit(Concat_ws t) {
        sb.append("CONCAT(");
        Tree[] operands = t.getOperands();
        for (int i = 1; i < operands.length - 1; i++) {
            operands[i].visit(this);
            sb.append(", ");
            operands[0].visit(this);
            sb.append(", ");
        }
        operands[operands.length - 1].visit(this);
        sb.append(")");
        return false;
    }

    /**
     * Operand 1 is written first and operand 0 second, the reverse of Instr, so the two operands
     * trade places inside INSTR.
     */
    @Override
    public boolean visit(Locate t) {
        sb.append("INSTR(");
        t.getOperand(1).visit(this);
        sb.append(", ");
        t.getOperand(0).visit(this);
        sb.append(")");
        return false;
    }

    /**
     * Operands keep their order: the string (operand 0) first, then the substring.
     */
    @Override
    public boolean visit(Instr t) {
        sb.append("INSTR(");
        t.getOperand(0).visit(this);
        sb.append(", ");
        t.getOperand(1).visit(this);
        sb.append(")");
        return false;
    }

    /**
     * Only the first two operands are written, as COALESCE(a, b).
     */
    @Override
    public boolean visit(Nvl t) {
        Tree[] ops = t.getOperands();
        sb.append("COALESCE(");
        ops[0].visit(this);
        sb.append(", ");
        ops[1].visit(this);
        sb.append(")");
        return false;
    }

    /**
     * Length maps to LEN. Char_length delegates here.
     */
    @Override
    public boolean visit(Length t) {
        sb.append("LEN(");
        t.getOperand(0).visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Char_length t) {
        return visit((Length) t);
    }

    /**
     * The pad (operand 2) is repeated operand 1 times and placed before operand 0, so lpad(s, 3,
     * 'x') becomes CONCAT(REPEAT('x', 3), s).
     */
    @Override
    public boolean visit(Lpad t) {
        sb.append("CONCAT(REPEAT(");
        t.getOperand(2).visit(this);
        sb.append(", ");
        t.getOperand(1).visit(this);
        sb.append("), ");
        t.getOperand(0).visit(this);
        sb.append(")");
        return false;
    }

    /**
     * No function name is written. The operand only passes through castFieldAsIfNeeded with DATE.
     */
    @Override
    public boolean visit(To_date tree) {
        castFieldAsIfNeeded(tree.getOperand(0), Field.Type.DATE);
        return false;
    }

    /**
     * HEX, REGEXP_EXTRACT and UNHEX throw instead of writing SQL.
     */
    @Override
    public boolean visit(Hex t) {
        throw new UnsupportedOperationException("HEX function is not supported yet");
    }

    @Override
    public boolean visit(Regexp_extract t) {
        throw new UnsupportedOperationException("REGEXP_EXTRACT function is not supported yet");
    }

    @Override
    public boolean visit(Unhex t) {
        throw new UnsupportedOperationException("UNHEX function is not supported yet");
    }

    // ************ Function NOT Supported yet ****************

    @Override
    public boolean visit(From_unixtime t) {
        throw new UnsupportedOperationException("FROM_UNIXTIME function is not supported yet");
    }

    @Override
    public boolean visit(Unix_timestamp t) {
        throw new UnsupportedOperationException("UNIX_TIMESTAMP function is not supported yet");
    }

    @Override
    public boolean visit(Split t) {
        throw new UnsupportedOperationException("SPLIT function is not supported yet");
    }

    // ******************* Others *********************

    @Override
    public boolean visit(Rpad t) {
        // Mirror of Lpad: operand 0 followed by the pad repeated operand 1 times, so rpad(s, 3,
        // 'x') becomes CONCAT(s, REPEAT('x', 3)).
        sb.append("CONCAT(");
        t.getOperand(0).visit(this);
        sb.append(", REPEAT(");
        t.getOperand(2).visit(this);
        sb.append(", ");
        t.getOperand(1).visit(this);
        sb.append("))");
        return false;
    }

    /**
     * REGEXP takes the operands in the tree's order: string, pattern, replacement.
     */
    @Override
    public boolean visit(Regexp_replace t) {
        sb.append("REGEXP(");
        t.getOperand(0).visit(this);
        sb.append(", ");
        t.getOperand(1).visit(this);
        sb.append(", ");
        t.getOperand(2).visit(this);
        sb.append(")");
        return false;
    }

    /**
     * The name is upper-cased and prefixed with GET. For example, ("hour", t, true) writes
     * GETHOUR(, then operand 0 cast to TIMESTAMP if needed, then a closing parenthesis. Only
     * operand 0 is used.
     */
    @Override
    protected boolean extractDateOrTimestamp(String function, FuncTree t, boolean asTimestamp) {
        sb.append("GET").append(function.toUpperCase()).append("(");
        Field.Type type = asTimestamp ? Field.Type.TIMESTAMP : Field.Type.DATE;
        castFieldAsIfNeeded(t.getOperand(0), type);
        sb.append(")");
        return false;
    }

    /**
     * BOOLEAN maps to BOOL; BIGINT, INT and TINYINT to INT8; FLOAT and DOUBLE to DOUBLE PRECISION;
     * STRING to VARCHAR. Any other type, such as DATE or TIMESTAMP, falls out of the switch and
     * uses its toString text.
     */
    @Override
    protected String opCastType(Field.Type type) {
        switch (type) {
            case BOOLEAN:
                return "BOOL";
            case BIGINT:
            case INT:
            case TINYINT:
                return "INT8";
            case FLOAT:
            case DOUBLE:
                return "DOUBLE PRECISION";
            case STRING:
                return "VARCHAR";
        }
        return type.toString();
    }

    /**
     * The match is case-sensitive, so month letters MM are kept and only lower-case mm changes:
     * yyyy-MM-dd hh:mm becomes yyyy-MM-dd hh:mi.
     */
    @Override
    public String formatDate(String format) {
        // minutes are written as 'mi'
        return format.replaceAll("mm", "mi");
    }

    /**
     * The operand is evaluated with a null argument. Two- or three-letter or full English day
     * names, in any case, map to 0 for Sunday through 6 for Saturday; any other value is returned
     * upper-cased as it stands.
     */
    private String convertNextDay(Tree t) {
        String day = t.evalStr(null).toString().toUpperCase();
        switch (day) {
            case "SU":
            case "SUN":
            case "SUNDAY":
                return "0";
            case "MO":
            case "MON":
            case "MONDAY":
                return "1";
            case "TU":
            case "TUE":
            case "TUESDAY":
                return "2";
            case "WE":
            case "WED":
            case "WEDNESDAY":
                return "3";
            case "TH":
            case "THU":
            case "THURSDAY":
                return "4";
            case "FR":
            case "FRI":
            case "FRIDAY":
                return "5";
            case "SA":
            case "SAT":
            case "SATURDAY":
                return "6";
        }
        // Unmatched text comes back upper-cased, so 'xyz' gives XYZ, which visit(Next_day) then
        // writes unquoted.
        return day;
    }

    /**
     * Writes the name, an opening parenthesis, operand 0 through castFieldAs with DOUBLE
     * PRECISION, then a closing parenthesis. Only operand 0 is used.
     */
    private void arithCast(String name, FuncTree tree) {
        sb.append(name).append("(");
        castFieldAs(tree.getOperand(0), opCastType(Field.Type.DOUBLE));
        sb.append(")");
    }
}
