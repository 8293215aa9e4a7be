/*
 * Translates the query tree into BigQuery Standard SQL text by overriding the Hive converter's
 * visit methods. Each visit appends a BigQuery expression to the shared sb buffer, visits its
 * operands in the order they must appear, and returns false once it has written them itself. Date
 * and time parts go through extractDateOrTimestamp and castDate, which wrap an operand in
 * DATE(...) or TIMESTAMP(...) only when its field type differs from the target and it is not
 * already a date function. SQL type names come from opCastType, and Java-style date patterns are
 * rewritten by formatDate, which the dialect also calls when truncating timestamps.
 */
package io.lornelix.jdbc.external.bigquery;

import io.lornelix.Field;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;
import io.lornelix.jdbc.external.SimpleDateFormatConverter;
import io.lornelix.jdbc.external.hive.HiveConverter;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.OpCast;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.tree.ValNum;
import io.lornelix.tree.ValStr;
import io.lornelix.tree.func.Abs;
import io.lornelix.tree.func.Add_months;
import io.lornelix.tree.func.Ceil;
import io.lornelix.tree.func.Ceiling;
import io.lornelix.tree.func.Coalesce;
import io.lornelix.tree.func.Concat_ws;
import io.lornelix.tree.func.Current_user;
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
import io.lornelix.tree.func.Host;
import io.lornelix.tree.func.Hour;
import io.lornelix.tree.func.Instr;
import io.lornelix.tree.func.Isnotnull;
import io.lornelix.tree.func.Isnull;
import io.lornelix.tree.func.Last_day;
import io.lornelix.tree.func.Locate;
import io.lornelix.tree.func.Log;
import io.lornelix.tree.func.Minus;
import io.lornelix.tree.func.Minute;
import io.lornelix.tree.func.Month;
import io.lornelix.tree.func.Months_between;
import io.lornelix.tree.func.Next_day;
import io.lornelix.tree.func.Nvl;
import io.lornelix.tree.func.Percentile;
import io.lornelix.tree.func.Percentile_approx;
import io.lornelix.tree.func.Pmod;
import io.lornelix.tree.func.Quarter;
import io.lornelix.tree.func.Rand;
import io.lornelix.tree.func.Random;
import io.lornelix.tree.func.Regexp_extract;
import io.lornelix.tree.func.Round;
import io.lornelix.tree.func.Second;
import io.lornelix.tree.func.Sign;
import io.lornelix.tree.func.Split;
import io.lornelix.tree.func.Substring;
import io.lornelix.tree.func.To_date;
import io.lornelix.tree.func.Trunc;
import io.lornelix.tree.func.Unhex;
import io.lornelix.tree.func.Unix_timestamp;
import io.lornelix.tree.func.Weekofyear;
import io.lornelix.tree.func.Year;

public class BigQueryConverter extends HiveConverter {

     public BigQueryConverter(final Dialect dialect, final ExternalTable table) {
        super(dialect,table);
    }

    @Override
    public boolean visit(final Substring t) {
        final Tree[] ops = t.getOperands();
        sb.append("SUBSTR(");
        ops[0].visit(this);
        sb.append(", ");
        ops[1].visit(this);
        // The length slot may be null; then only SUBSTR(str, pos) is written, and BigQuery takes
        // the rest of the string.
        if(ops[2] != null) {
            sb.append(", ");
            ops[2].visit(this);
        }
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(final Minus t) {
        final Tree[] ops = t.getOperands();
        // The operand is parenthesised so that an expression such as a - b is negated as a whole
        // rather than only its first term.
        sb.append("-(");
        ops[0].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(final Coalesce t) {
        return coalesce(t);
    }

    @Override
    public boolean visit(final Isnull t) {
        final Tree[] ops = t.getOperands();
        // The parentheses make IS NULL apply to the whole operand expression and not just to its
        // last term.
        sb.append("(");
        ops[0].visit(this);
        sb.append(") IS NULL");
        return false;
    }

    @Override
    public boolean visit(final Isnotnull t) {
        final Tree[] ops = t.getOperands();
        sb.append("(");
        ops[0].visit(this);
        sb.append(") IS NOT NULL");
        return false;
    }

    @Override
    public boolean visit(final Nvl t) {
        final Tree[] ops = t.getOperands();
        sb.append("IFNULL(");
        ops[0].visit(this);
        sb.append(", ");
        ops[1].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(final ValNum v) {
        // A DOUBLE literal is written through evalDouble, so 2 becomes 2.0; any other number is
        // written through evalLong, so integer literals never gain a decimal point.
        if(v.getType() == SQL.Type.DOUBLE)
            sb.append(v.evalDouble(null));
        else
            sb.append(v.evalLong(null));
        return false;
    }

    @Override
    public boolean visit(final Pmod t) {
        final Tree[] ops = t.getOperands();
        // BigQuery MOD keeps the sign of the dividend, so MOD(MOD(a, n) + n, n) moves a negative
        // remainder into 0..n-1. For a = -7 and n = 3: MOD(-7, 3) = -1, then -1 + 3 = 2, and
        // MOD(2, 3) = 2. The divisor's SQL is written three times.
        sb.append("MOD(MOD(");
        ops[0].visit(this);
        sb.append(", ");
        ops[1].visit(this);
        sb.append(") + ");
        ops[1].visit(this);
        sb.append(", ");
        ops[1].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(final Instr t) {
        final Tree[] ops = t.getOperands();
        // STRPOS takes the string first and the substring second, as INSTR does, and returns a
        // 1-based position, or 0 when the substring is absent.
        sb.append("STRPOS(");
        ops[0].visit(this);
        sb.append(", ");
        ops[1].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(final Unhex t) {
        final Tree[] ops = t.getOperands();
        // The hex text is lowercased before FROM_HEX, and the resulting bytes are cast back to
        // STRING, so the caller gets text rather than BYTES.
        sb.append("CAST(FROM_HEX(LOWER(");
        ops[0].visit(this);
        sb.append(")) AS STRING)");
        return false;
    }

    @Override
    public boolean visit(final Hex t) {
        final Tree[] ops = t.getOperands();
        // The operand is cast to BYTES through castFieldAs, hex-encoded, and then uppercased, so
        // the digits a-f come out as A-F.
        sb.append("UPPER(TO_HEX(");
        castFieldAs(ops[0], "BYTES");
        sb.append("))");
        return false;
    }

    @Override
    public boolean visit(final From_unixtime t) {
        final Tree[] ops = t.getOperands();
        // A second operand is the output pattern. The seconds value always becomes a DATETIME
        // through TIMESTAMP_SECONDS. Only when a pattern is present is that DATETIME wrapped in
        // FORMAT_DATETIME, with the pattern translated by formatDate.
        final boolean hasFormat = ops.length == 2;
        if(hasFormat) {
            sb.append("FORMAT_DATETIME('");
            sb.append(formatDate(t.getOperand(1)));
            sb.append("', ");
        }
        sb.append("CAST(TIMESTAMP_SECONDS(");
        ops[0].visit(this);
        sb.append(") AS DATETIME)");
        if(hasFormat) {
            sb.append(")");
        }
        return false;
    }

    @Override
    public boolean visit(final Concat_ws t) {
        // Operand 0 is the separator and is written between each pair of later operands, so
        // CONCAT_WS(',', a, b, c) becomes CONCAT(a, ',', b, ',', c). The loop stops before the
        // last operand, so no trailing separator is added.
        sb.append("CONCAT(");
        final Tree[] operands = t.getOperands();
        for(int i = 1; i < operands.length - 1; i++) {
            operands[i].visit(this);
            sb.append(", ");
            operands[0].visit(this); // separator
            sb.append(", ");
        }
        operands[operands.length - 1].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(final Date_format t) {
        // SimpleDateFormatConverter gets the first try. When it reports that it wrote the
        // expression, nothing more is appended; otherwise the value is cast to DATETIME and
        // formatted with the pattern translated by formatDate.
        if(new SimpleDateFormatConverter(this).convert(t)) {
            return false;
        }
        final Tree formatOperand = t.getOperand(1);
        sb.append("FORMAT_DATETIME('");
        sb.append(formatDate(formatOperand));
        sb.append("', ");
        castFieldAs(t.getOperand(0), "DATETIME");
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(final Host t) {
        final Tree[] ops = t.getOperands();
        sb.append("NET.HOST(");
        ops[0].visit(this);
        sb.append(")");
        return false;
    }

    /**
     * LOCATE(sub, str, pos) becomes STRPOS(SUBSTR(str, pos), sub) - 1 + pos, or 0 when sub is not
     * found, so the position is
     * counted from the start of str. For example, LOCATE('b', 'abc', 2) gives SUBSTR = 'bc',
     * STRPOS = 1, and 1 - 1 + 2 = 2.
     */
    @Override
    public boolean visit(final Locate t) {
        final Tree[] ops = t.getOperands();
        // The IF returns 0 when sub does not occur in the tail, so the offset arithmetic is
        // skipped in that case. The STRPOS(SUBSTR(...)) expression is written twice: once for the
        // test and once for the result.
        sb.append("(IF(STRPOS(SUBSTR(");
        ops[1].visit(this);
        sb.append(", ");
        ops[2].visit(this);
        sb.append("), ");
        ops[0].visit(this);
        sb.append(") = 0, 0, STRPOS(SUBSTR(");
        ops[1].visit(this);
        sb.append(", ");
        ops[2].visit(this);
        sb.append(")");
        sb.append(", ");
        ops[0].visit(this);
        sb.append(") ");
        // The start operand is also evaluated now, with a null argument. Only when that value is
        // above 0 is "- 1" written; for a start of 0 the output ends in "+ 0".
        final int start = (int) ops[2].evalLong(null);
        if(start > 0)
            sb.append("- 1 ");
        sb.append("+ ");
        ops[2].visit(this);
        sb.append("))");
        return false;
    }

    @Override
    public boolean visit(final Log t) {
        final Tree[] ops = t.getOperands();
        // The two operands swap places. The first operand becomes BigQuery LOG's second argument,
        // the base, so LOG(2, 8) is written as LOG(8,2).
        sb.append("LOG(");
        ops[1].visit(this);
        sb.append(",");
        ops[0].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(final OpCast t) {
        sb.append("CAST(");
        // A DOUBLE field cast to LONG goes through TRUNC first, so the fraction is dropped toward
        // zero (-2.7 becomes -2) instead of being rounded by CAST.
        final boolean shouldTrunc = t.op1.getFieldType() == Field.Type.DOUBLE && t.getType() == SQL.Type.LONG;
        if(shouldTrunc) {
            sb.append("TRUNC(");
        }
        t.op1.visit(this);
        if(shouldTrunc) {
            sb.append(")");
        }
        sb.append(" AS ");
        // The target name comes from opCastType for this cast's field type, so a LONG target is
        // written as INT64.
        sb.append(opCastType(t.getFieldType()));
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(final Unix_timestamp tree) {
        final Tree[] ops = tree.getOperands();
        // Each branch below produces a TIMESTAMP value, and UNIX_SECONDS turns it into whole
        // seconds.
        sb.append("UNIX_SECONDS(");
        // With one operand the value itself is read as a timestamp. With two, a string value is
        // parsed with the given pattern; any other value is formatted with it. The result is cast
        // to TIMESTAMP.
        if(ops.length == 1) {
            castFieldAs(ops[0], "TIMESTAMP");
        } else if (ops[0].getFieldType() == Field.Type.STRING) {
            sb.append("CAST(PARSE_DATETIME('");
            sb.append(formatDate(ops[1]));
            sb.append("', ");
            ops[0].visit(this);
            sb.append(") AS TIMESTAMP)");
        } else {
            sb.append("CAST(FORMAT_DATETIME('");
            sb.append(formatDate(ops[1]));
            sb.append("', ");
            castFieldAs(ops[0], "DATETIME");
            sb.append(") AS TIMESTAMP)");
        }
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(final Trunc tree) {
        sb.append("DATETIME_TRUNC(");
        castFieldAs(tree.getOperand(0), "DATETIME");
        sb.append(", ");
        // The unit is evaluated now and uppercased. Any unit containing M (MM, MON, MONTH)
        // truncates to MONTH; exactly QUARTER truncates to QUARTER; anything else, such as YYYY or
        // YEAR, truncates to YEAR.
        final String truncName = tree.getOperand(1).evalStr(null).toString().toUpperCase();
        if(truncName == null || truncName.contains("M"))
            sb.append("MONTH");
        else if("QUARTER".equals(truncName))
            sb.append("QUARTER");
        else
            sb.append("YEAR");
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(final Floor tree) {
        final Tree[] operands = tree.getOperands();
        // The result of FLOOR is cast to INT64, so an integer type comes back.
        sb.append("CAST(FLOOR(");
        operands[0].visit(this);
        sb.append(") AS INT64)");
        return false;
    }

    @Override
    public boolean visit(final Ceil tree) {
        final Tree[] operands = tree.getOperands();
        // As with FLOOR, the CEIL result is cast to INT64.
        sb.append("CAST(CEIL(");
        operands[0].visit(this);
        sb.append(") AS INT64)");
        return false;
    }

    @Override
    public boolean visit(final Ceiling tree) {
        final Tree[] operands = tree.getOperands();
        // CEILING is handled the same way, with its result cast to INT64.
        sb.append("CAST(CEILING(");
        operands[0].visit(this);
        sb.append(") AS INT64)");
        return false;
    }

    @Override
    public boolean visit(final Round tree) {
        final Tree[] operands = tree.getOperands();
        // The value is cast to NUMERIC (opCastType of DOUBLE) before rounding. An optional second
        // operand gives the number of digits.
        sb.append("ROUND(CAST(");
        operands[0].visit(this);
        sb.append(" AS ").append(opCastType(Field.Type.DOUBLE)).append(")");
        if(operands.length > 1) {
            sb.append(", ");
            operands[1].visit(this);
        }
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(final Sign t) {
        final Tree[] operands = t.getOperands();
        // The SIGN result is cast to NUMERIC, so it is -1, 0 or 1 in that type.
        sb.append("CAST(SIGN(");
        operands[0].visit(this);
        sb.append(") AS ").append(opCastType(Field.Type.DOUBLE)).append(")");
        return false;
    }

    @Override
    public boolean visit(final Current_user t) {
        sb.append("SESSION_USER()");
        return false;
    }

    @Override
    public boolean visit(final To_date tree) {
        // %F is the year-month-day pattern, so the value comes back as a YYYY-MM-DD string.
        sb.append("FORMAT_DATETIME('%F', ");
        castFieldAs(tree.getOperand(0), "DATETIME");
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(final Months_between t) {
        // Both operands are cast to DATE, and DATE_DIFF counts month boundaries from the second to
        // the first, so the result is always whole before the NUMERIC cast. The 31st of one month
        // against the 1st of the month before gives 1.
        sb.append("CAST(DATE_DIFF(CAST(");
        t.getOperand(0).visit(this);
        sb.append(" AS DATE), CAST(");
        t.getOperand(1).visit(this);
        sb.append(" AS DATE), MONTH) AS ").append(opCastType(Field.Type.DOUBLE)).append(")");
        return false;
    }

    @Override
    public boolean visit(final Date_add t) {
        final Tree[] ops = t.getOperands();
        // castDate leaves the start value bare if it is already a DATE or a date function;
        // otherwise it wraps it in DATE(...). The count becomes INTERVAL n DAY.
        sb.append("DATE_ADD(");
        castDate(ops[0], Field.Type.DATE);
        sb.append(", INTERVAL ");
        ops[1].visit(this);
        sb.append(" DAY)");
        return false;
    }

    @Override
    public boolean visit(final Date_trunc t) {
        final Tree[] ops = t.getOperands();
        // The unit operand is evaluated now into a string. shouldUseDateTime then picks between
        // DATETIME_TRUNC on DATETIME(value) and DATE_TRUNC on a DATE.
        String temporal = ops[0].evalStr(null).toString();
        final boolean isWeek = Date_trunc.Truncations.WEEK.toString().equalsIgnoreCase(temporal);
        if (shouldUseDateTime(temporal)) {
            // wrap the operand in DATETIME() before truncating
            sb.append("DATETIME_TRUNC(DATETIME(");
            ops[1].visit(this);
            sb.append(")");
        } else {
            sb.append("DATE_TRUNC(");
            castDate(ops[1], Field.Type.DATE);
        }
        sb.append(", ");
        // A WEEK unit is written as WEEK(MONDAY) so weeks start on Monday. Every other unit is
        // written as given.
        if(isWeek)
            temporal = "WEEK(MONDAY)";
        sb.append(temporal);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(final Add_months t) {
        final Tree[] ops = t.getOperands();
        // A third operand is an output pattern. When present, the DATE_ADD of n MONTH is wrapped
        // in FORMAT_DATE with the pattern translated by formatDate.
        final boolean hasFormat = ops.length == 3;
        if(hasFormat) {
            sb.append("FORMAT_DATE('");
            sb.append(formatDate(t.getOperand(2)));
            sb.append("', ");
        }
        sb.append("DATE_ADD(");
        castDate(ops[0], Field.Type.DATE);
        sb.append(", INTERVAL ");
        ops[1].visit(this);
        sb.append(" MONTH)");
        if(hasFormat) {
            sb.append(")");
        }
        return false;
    }

    @Override
    public boolean visit(final Date_sub t) {
        final Tree[] ops = t.getOperands();
        sb.append("DATE_SUB(");
        castDate(ops[0], Field.Type.DATE);
        sb.append(", INTERVAL ");
        ops[1].visit(this);
        sb.append(" DAY)");
        return false;
    }

    @Override
    public boolean visit(final Datediff t) {
        final Tree[] ops = t.getOperands();
        // DATE_DIFF(a, b, DAY) counts the days from the second operand to the first. The 10th
        // against the 1st of the same month gives 9.
        sb.append("DATE_DIFF(");
        castDate(ops[0], Field.Type.DATE);
        sb.append(", ");
        castDate(ops[1], Field.Type.DATE);
        sb.append(", DAY)");
        return false;
    }

    @Override
    public boolean visit(final Hour t) {
        // Hour, minute and second are extracted from a TIMESTAMP; the day-level parts below are
        // extracted from a DATE.
        return extractDateOrTimestamp("HOUR", t, true);
    }

    @Override
    public boolean visit(final Second t) {
        return extractDateOrTimestamp("SECOND", t, true);
    }

    @Override
    public boolean visit(final Minute t) {
        return extractDateOrTimestamp("MINUTE", t, true);
    }

    @Override
    public boolean visit(final Year t) {
        return extractDateOrTimestamp("YEAR", t, false);
    }

    @Override
    public boolean visit(final Weekofyear t) {
        // WEEK(MONDAY) numbers weeks that start on Monday.
        return extractDateOrTimestamp("WEEK(MONDAY)", t, false);
    }

    @Override
    public boolean visit(final Quarter t) {
        return extractDateOrTimestamp("QUARTER", t, false);
    }

    @Override
    public boolean visit(final Month t) {
        return extractDateOrTimestamp("MONTH", t, false);
    }

    @Override
    public boolean visit(final Day t) {
        return extractDateOrTimestamp("DAY", t, false);
    }

    @Override
    public boolean visit(final Dayofmonth t) {
        return extractDateOrTimestamp("DAY", t, false);
    }

    @Override
    public boolean visit(final Dayofweek t) {
        // BigQuery DAYOFWEEK counts Sunday as 1 through Saturday as 7.
        return extractDateOrTimestamp("DAYOFWEEK", t, false);
    }

    @Override
    public boolean visit(final Dayofyear t) {
        return extractDateOrTimestamp("DAYOFYEAR", t, false);
    }

    @Override
    public boolean visit(final Rand t) {
        sb.append("RAND()");
        return false;
    }

    @Override
    public boolean visit(final Random t) {
        sb.append("RAND()");
        return false;
    }

    @Override
    public boolean visit(final Regexp_extract t) {
        sb.append("REGEXP_EXTRACT(");
        t.getOperand(0).visit(this);
        sb.append(", ");
        t.getOperand(1).visit(this);
        if(t.getOperands().length > 2) {
            sb.append(", ");
            t.getOperand(2).visit(this);
            // When a third operand exists, its SQL is followed by + 1, so an operand of 0 is
            // written as 0 + 1.
            sb.append(" + 1");
        }
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(final Next_day t) {
        // The date is truncated back to the start of a week beginning on the given day, and then
        // one week is added. A Wednesday with Monday as the day truncates to the Monday before it,
        // and adding a week gives the following Monday. A string literal day is mapped by
        // Next_day.getStringDayOfWeek; any other operand is visited as it is.
        sb.append("DATE_ADD(DATE_TRUNC(");
        castFieldAs(t.getOperand(0), "DATE");
        sb.append(", WEEK(");
        final Tree day = t.getOperand(1);
        if(day instanceof ValStr) {
            sb.append(Next_day.getStringDayOfWeek(((ValStr) day).getValue()));
        } else
            t.getOperand(1).visit(this);
        sb.append(")), INTERVAL 1 WEEK)");
        return false;
    }

    @Override
    public boolean visit(final Last_day lastDay) {
        // One month is added, the result is truncated to the first of that month, one day is
        // subtracted, and its day number is taken. For any date in February of a leap year this
        // gives 29.
        sb.append("EXTRACT(DAY FROM DATE_SUB(DATE_TRUNC(DATE_ADD(");
        final Tree operand = lastDay.getOperand(0);
        final boolean isDate = operand.getFieldType() == Field.Type.DATE;

        // Only a non-DATE operand is wrapped in CAST(... AS DATE), so DATE_ADD always receives a
        // DATE.
        if(!isDate)
            sb.append("CAST(");

        operand.visit(this);

        if(!isDate)
            sb.append(" AS DATE)");

        sb.append(", INTERVAL 1 MONTH), MONTH), INTERVAL 1 DAY))");

        return false;
    }

    @Override
    public boolean visit(final Abs t) {
        final Tree[] ops  = t.getOperands();
        // The ABS result is cast to FLOAT64, so a float comes back whatever the input type.
        sb.append("CAST (ABS (");
        ops[0].visit(this);
        sb.append(")");
        sb.append(" AS FLOAT64 )");

        return false;
    }

    @Override
    public boolean visit(final Split t){
        final Tree[] ops  = t.getOperands();
        sb.append("SPLIT(");
        ops[0].visit(this);
        sb.append(", ");
        ops[1].visit(this);
        sb.append(")");

        // A third operand selects one element by its 0-based OFFSET. Without it, the whole array
        // is returned.
        if( ops.length == 3) {
            sb.append("[ OFFSET(");
            ops[2].visit(this);
            sb.append(") ]");
        }
        return false;
    }
    
    @Override
    public boolean visit(final Percentile tree){
        // PERCENTILE_CONT is written as an analytic function with an empty OVER(), so its window
        // is the whole result. The dialect's addExpressionInGroupBy adds this field's column
        // references to GROUP BY.
        sb.append("PERCENTILE_CONT(");
        final Tree[] operands = tree.getOperands();
        operands[0].visit(this);
        sb.append(", ");
        operands[1].visit(this);
        sb.append(") ");
        sb.append("OVER() ");
        return false;
    }
    
    @Override
     public boolean visit(final Percentile_approx tree){
        // APPROX_QUANTILES(x, 100) returns 101 boundaries. The fraction operand times 100, cast to
        // INT64, picks one of them by OFFSET, so 0.25 picks offset 25. The chosen value is then
        // cast to NUMERIC.
        sb.append("CAST (");
        sb.append(" APPROX_QUANTILES (");
        final Tree[] operands = tree.getOperands();
        operands[0].visit(this);
        sb.append(", 100");
        sb.append(") ");
        sb.append("[OFFSET(CAST (100 * ");
        operands[1].visit(this);
        sb.append(" AS INT64))]");
        sb.append(" AS ").append(opCastType(Field.Type.DOUBLE)).append(")");
        return false;
    }

    @Override
    protected boolean extractDateOrTimestamp(final String functionName, final FuncTree func, final boolean asTimestamp) {
        final Tree[] ops = func.getOperands();
        sb.append("EXTRACT(").append(functionName).append(" FROM ");
        if(asTimestamp)
            castDate(ops[0], Field.Type.TIMESTAMP);
        else
            castDate(ops[0], Field.Type.DATE);
        sb.append(")");
        return false;
    }

    /**
     * Writes the operand bare when it is a date function or its field type already equals the
     * target. Otherwise it wraps the operand as the type's toString followed by the operand in
     * parentheses.
     */
    private void castDate(final Tree operator, final Field.Type type) {
        final Field.Type fieldType = operator.getFieldType();
        if(operator.isDateFunction() || fieldType == type)
            operator.visit(this);
        else {
            sb.append(type).append("(");
            operator.visit(this);
            sb.append(")");
        }
    }

    @Override
    protected String opCastType(final Field.Type type) {
        switch (type) {
            case BOOLEAN:
                return "BOOL";
            case BIGINT:
            case INT:
            case SMALLINT:
            case TINYINT:
                return "INT64";
            case FLOAT:
            case DOUBLE:
                return "NUMERIC";
            case TIMESTAMP:
                return "DATETIME";
            default:
                return type.toString();
        }
    }

    @Override
    public String formatDate(final String stdFormat) {
        return stdFormat
                .replaceAll("yyyy", "%E4Y")
                .replaceAll("MM", "%m")
                .replaceAll("dd", "%d")
                .replaceAll("HH", "%H")
                .replaceAll("mm", "%M")
                .replaceAll("ss", "%S");
    }
}
