/*
 * Turns expression trees into SQL Server text by overriding the HiveConverter visits whose syntax
 * or meaning differs. Each visit appends to the shared sb buffer, visits its operands with this
 * same converter at the right points, and returns false. Functions with no translation throw
 * UnsupportedOperationException, which ends conversion of the whole expression. Predicates that
 * form the root of a non-WHERE expression are wrapped as CASE WHEN ... THEN 1 ELSE 0 END, because
 * SQL Server cannot select a predicate as a value. Date arguments pass through castFieldAs, and
 * explicit cast targets are mapped by opCastSQLServerType.
 */
package io.lornelix.jdbc.external.sqlserver;

import io.lornelix.Field;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;
import io.lornelix.jdbc.external.hive.HiveConverter;
import io.lornelix.tree.OpBool;
import io.lornelix.tree.OpCast;
import io.lornelix.tree.Tree;
import io.lornelix.tree.func.Abs;
import io.lornelix.tree.func.Add_months;
import io.lornelix.tree.func.Ceil;
import io.lornelix.tree.func.Ceiling;
import io.lornelix.tree.func.Char_length;
import io.lornelix.tree.func.Coalesce;
import io.lornelix.tree.func.Current_database;
import io.lornelix.tree.func.Current_date;
import io.lornelix.tree.func.Current_timestamp;
import io.lornelix.tree.func.Current_user;
import io.lornelix.tree.func.Date_add;
import io.lornelix.tree.func.Date_format;
import io.lornelix.tree.func.Date_sub;
import io.lornelix.tree.func.Date_trunc;
import io.lornelix.tree.func.Datediff;
import io.lornelix.tree.func.Day;
import io.lornelix.tree.func.Dayofmonth;
import io.lornelix.tree.func.Floor;
import io.lornelix.tree.func.From_unixtime;
import io.lornelix.tree.func.Hex;
import io.lornelix.tree.func.Host;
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
import io.lornelix.tree.func.Lpad;
import io.lornelix.tree.func.Minute;
import io.lornelix.tree.func.Months_between;
import io.lornelix.tree.func.Next_day;
import io.lornelix.tree.func.Nvl;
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
import io.lornelix.tree.func.Split;
import io.lornelix.tree.func.To_date;
import io.lornelix.tree.func.Trunc;
import io.lornelix.tree.func.Unhex;
import io.lornelix.tree.func.Unix_timestamp;
import io.lornelix.tree.func.Weekofyear;

public class SQLServerConverter extends HiveConverter{

    public SQLServerConverter(Dialect dialect, ExternalTable table) {
        super(dialect, table);
    }

    @Override
    public boolean visit(Abs t) {
        // Only the first operand is emitted, and any further operands are ignored.
        Tree[] ops = t.getOperands();
        sb.append("ABS (");
        ops[0].visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Ceil tree) {
        // CEILING keeps its input's numeric type, so the result is cast to INTEGER to give a
        // whole-number type; a value outside the INTEGER range makes that cast fail.
        Tree[] operands = tree.getOperands();
        sb.append("CAST(CEILING(");
        operands[0].visit(this);
        sb.append(") AS ");
        sb.append(opCastSQLServerType(Field.Type.INT));
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Ceiling tree) {
        // Ceiling is translated exactly as Ceil; the cast selects that overload.
        return visit((Ceil) tree);
    }

    @Override
    public boolean visit(Char_length t) {
        // Char_length shares the LEN translation with Length.
        return visit((Length) t);
    }

    @Override
    public boolean visit(Length t) {
        // In SQL Server, LEN does not count trailing spaces, so 'ab  ' gives 2.
        sb.append("LEN(");
        t.getOperand(0).visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Coalesce t) {
        return coalesce(t);
    }

    @Override
    public boolean visit(Current_database t) {
        sb.append("DB_NAME()");
        return false;
    }

    @Override
    public boolean visit(Current_date t) {
        // GETDATE returns date and time, so it is cast to keep only the date.
        sb.append("CAST(GETDATE() AS DATE)");
        return false;
    }

    @Override
    public boolean visit(Current_timestamp t) {
        sb.append("CURRENT_TIMESTAMP");
        return false;
    }

    @Override
    public boolean visit(Current_user t) {
        // The keyword takes no parentheses, so it is padded with spaces to keep it apart from the
        // text around it.
        sb.append(" CURRENT_USER ");
        return false;
    }

    @Override
    public boolean visit(Floor tree) {
        // Same as Ceil but rounding down, so -2.5 gives -3 as an INTEGER.
        Tree[] operands = tree.getOperands();
        sb.append("CAST(FLOOR(");
        operands[0].visit(this);
        sb.append(") AS ");
        sb.append(opCastSQLServerType(Field.Type.INT));
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Hex t) {
        // Throws during conversion, so no SQL is produced for any expression that contains Hex.
        throw new UnsupportedOperationException("Hex isn't supported");
    }

    @Override
    public boolean visit(Host t) {
        throw new UnsupportedOperationException("Host isn't supported");
    }

    @Override
    public boolean visit(If t) {
        // With two operands the text is CASE WHEN (c) THEN (v) END, which yields NULL when c
        // fails; a third operand adds the ELSE branch, e.g. (c) THEN (1) ELSE (0) END.
        sb.append("CASE WHEN (");
        t.getOperand(0).visit(this);
        sb.append(") THEN (");
        t.getOperand(1).visit(this);
        if(t.getOperands().length > 2){
            sb.append(") ELSE (");
            t.getOperand(2).visit(this);
        }
        sb.append(") END");
        return false;
    }

    @Override
    public boolean visit(Instr t) {
        // CHARINDEX takes the text to find first, so operand 1 is emitted before operand 0;
        // positions are 1-based, and 0 means not found.
        sb.append("CHARINDEX(");
        t.getOperand(1).visit(this);
        sb.append(", ");
        t.getOperand(0).visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Isnull t) {
        // The wrap applies only when this node is the root outside WHERE; nested or in WHERE it
        // stays a bare predicate, e.g. a selected isnull(x) gives (CASE WHEN (x IS NULL ) THEN 1
        // ELSE 0 END).
        if(!context.isWhere() && context.getRoot() == t){
            sb.append("(CASE WHEN (");
        }
        t.getOperand(0).visit(this);
        sb.append(" IS NULL ");
        if(!context.isWhere() && context.getRoot() == t){
            sb.append(") THEN 1 ELSE 0 END)");
        }
        return false;
    }

    @Override
    public boolean visit(Isnotnull t) {
        // Follows the same root and WHERE rule as Isnull.
        if(!context.isWhere() && context.getRoot() == t){
            sb.append("(CASE WHEN (");
        }
        t.getOperand(0).visit(this);
        sb.append(" IS NOT NULL ");
        if(!context.isWhere() && context.getRoot() == t){
            sb.append(") THEN 1 ELSE 0 END)");
        }
        return false;
    }

    @Override
    public boolean visit(Is_null t) {
        // The underscore spellings reuse the Isnull and Isnotnull translations, including their
        // wrapping rule.
        return visit((Isnull) t);
    }

    @Override
    public boolean visit(Is_not_null t) {
        return visit((Isnotnull) t);
    }

    @Override
    public boolean visit(Ln t) {
        // LOG with a single argument is the natural logarithm in SQL Server.
        sb.append("LOG(");
        t.getOperand(0).visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Locate t) {
        // Unlike Instr, operands keep their order: operand 0 is what CHARINDEX searches for,
        // operand 1 is the text, and an optional operand 2 becomes CHARINDEX's start position.
        sb.append("CHARINDEX(");
        t.getOperand(0).visit(this);
        sb.append(", ");
        t.getOperand(1).visit(this);
        if(t.getOperands().length > 2){
            sb.append(", ");
            t.getOperand(2).visit(this);
        }
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Lpad t) {
        // REPLICATE repeats the pad operand-1 times before the string cut to that length, and RIGHT
        // keeps that many characters: pad '0', length 5, 'ab' gives '000ab'; length 1 gives 'a'.
        sb.append("RIGHT(CONCAT(REPLICATE(");
        t.getOperand(2).visit(this);
        sb.append(", ");
        t.getOperand(1).visit(this);
        sb.append("), LEFT(");
        t.getOperand(0).visit(this);
        sb.append(", ");
        t.getOperand(1).visit(this);
        sb.append(")), ");
        t.getOperand(1).visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Nvl t) {
        // ISNULL returns operand 1 when operand 0 is NULL, and its result takes operand 0's type,
        // so a longer replacement string can be cut to that length.
        sb.append("ISNULL(");
        t.getOperand(0).visit(this);
        sb.append(", ");
        t.getOperand(1).visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(OpCast t) {
        // Implicit casts emit only the operand and leave the conversion to SQL Server.
        if (t.isImplicit()) {
            t.op1.visit(this);
            return false;
        }
        if (t.getFieldTypeIn() == Field.Type.STRING && t.getFieldType() == Field.Type.TIMESTAMP) {
            // Style 120 reads text laid out as yyyy-mm-dd hh:mi:ss, so the parse does not depend
            // on session language settings.
            sb.append("CONVERT(DATETIME,");
            t.op1.visit(this);
            sb.append(", 120)");
            return false;
        }
        // Every other cast becomes CAST (x AS type), with the type name taken from
        // opCastSQLServerType.
        sb.append("CAST (");
        t.op1.visit(this);
        sb.append(" AS ");
        sb.append(opCastSQLServerType(t.getFieldType()));
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(OpBool t) {
        // Only a root OpBool outside WHERE is turned into a 1/0 value; nested ones are emitted as
        // plain predicates by super, so an enclosing CASE or WHERE can use them.
        if (!context.isWhere() && context.getRoot() == t) {
            sb.append("(CASE WHEN ");
            super.visit(t);
            sb.append(" THEN 1 ELSE 0 END)");
            return false;
        }
        return super.visit(t);
    }

    @Override
    public boolean visit(Pmod t) {
        // -7 and 3 give (((-7 % 3) + 3) % 3) = 2.
        sb.append("(((");
        t.getOperand(0).visit(this);
        sb.append(" % ");
        t.getOperand(1).visit(this);
        sb.append(") + ");
        t.getOperand(1).visit(this);
        sb.append(") % ");
        t.getOperand(1).visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Pow t) {
        // POWER returns its first argument's type; the cast makes the emitted result FLOAT.
        sb.append("CAST(POWER(");
        t.getOperand(0).visit(this);
        sb.append(", ");
        t.getOperand(1).visit(this);
        sb.append(") AS ");
        sb.append(opCastSQLServerType(Field.Type.DOUBLE));
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Power t) {
        // Power reuses the Pow translation.
        return visit((Pow) t);
    }

    @Override
    public boolean visit(Rand t) {
        sb.append("RAND(");
        // A seed is passed only when there is exactly one operand; otherwise RAND() is unseeded.
        if(t.getOperands().length == 1){
            t.getOperand(0).visit(this);
        }
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Random t) {
        // Random reuses the Rand translation.
        return visit((Rand) t);
    }

    @Override
    public boolean visit(Regexp_extract t) {
        // Rejected during conversion, as are REGEXP_REPLACE, Hex, Host and UNHEX.
        throw new UnsupportedOperationException("REGEXP_EXTRACT is not supported");
    }

    @Override
    public boolean visit(Regexp_replace t) {
        throw new UnsupportedOperationException("REGEXP_REPLACE is not supported");
    }

    @Override
    public boolean visit(Round tree) {
        sb.append("ROUND(");
        tree.getOperand(0).visit(this);
        sb.append(", ");
        // A missing scale becomes 0. The trailing 0 argument makes ROUND round rather than
        // truncate, so ROUND(2.5, 0, 0) gives 3.
        if(tree.getOperands().length >= 2){
            tree.getOperand(1).visit(this);
        } else {
            sb.append("0");
        }
        sb.append(", 0)");
        return false;
    }

    @Override
    public boolean visit(Rpad t) {
        // LEFT keeps operand-1 characters of the string followed by the pad.
        sb.append("LEFT(CONCAT(");
        t.getOperand(0).visit(this);
        sb.append(", REPLICATE(");
        t.getOperand(2).visit(this);
        sb.append(", ");
        t.getOperand(1).visit(this);
        sb.append(")), ");
        t.getOperand(1).visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Sign tree) {
        // SIGN keeps the input's type; the cast makes it FLOAT.
        sb.append("CAST(SIGN(");
        tree.getOperand(0).visit(this);
        sb.append(") AS ");
        sb.append(opCastSQLServerType(Field.Type.DOUBLE));
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Split t) {
        // Emulated with PARSENAME: the delimiter is replaced by '.', parts are counted from the end
        Tree[] ops = t.getOperands();
        // For 'a,b,c' with ',' and index 0, LEN 5 minus LEN('abc') 3 gives 2 delimiters and 3
        // parts, so PARSENAME('a.b.c', 3) gives 'a'; index 1 gives part 2, 'b'.
        sb.append("PARSENAME(REPLACE(");
        ops[0].visit(this);
        sb.append(", ");
        ops[1].visit(this);
        sb.append(", '.'), 1 + LEN(");
        ops[0].visit(this);
        sb.append(") - LEN(REPLACE(");
        ops[0].visit(this);
        sb.append(", ");
        ops[1].visit(this);
        sb.append(", ''))");
        // With no index operand, the position is the part count itself, so the leftmost part is
        // returned.
        if(ops.length == 3){
            sb.append(" - ");
            ops[2].visit(this);
        }
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Unhex t) {
        throw new UnsupportedOperationException("UNHEX is not supported");
    }

    @Override
    public boolean visit(Quarter t) {
        // Date-only parts cast their operand to DATE; Minute, Second and Hour cast to DATETIME so
        // the time of day is kept.
        sb.append("DATEPART(q,");
        castFieldAs(t.getOperand(0), "DATE");
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Minute t) {
        sb.append("DATEPART(mi,");
        castFieldAs(t.getOperand(0), "DATETIME");
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Second t) {
        sb.append("DATEPART(ss,");
        castFieldAs(t.getOperand(0), "DATETIME");
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Unix_timestamp tree) {
        // No time-zone adjustment is made, so one day after the epoch gives 86400.
        sb.append("DATEDIFF(S, '1970-01-01 00:00:00', ");
        // The operand is cast to DATETIME, so its time of day is counted.
        castFieldAs(tree.getOperand(0), "DATETIME");
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(From_unixtime t) {
        // The operand is taken as seconds added to the epoch, so 86400 gives the epoch plus one
        // day; a format operand wraps this in FORMAT, whose en-US culture fixes month and day
        // names.
        boolean hasFormat = t.getOperands().length == 2;
        if (hasFormat) {
            sb.append("FORMAT(");
        }
        sb.append("DATEADD(S, ");
        t.getOperand(0).visit(this);
        sb.append(", '1970-01-01')");
        if (hasFormat) {
            sb.append(", ");
            t.getOperand(1).visit(this);
            sb.append(", 'en-US')");
        }
        return false;
    }

    @Override
    public boolean visit(Dayofmonth t) {
        // Dayofmonth reuses the Day translation.
        return visit((Day) t);
    }

    @Override
    public boolean visit(Day t) {
        sb.append("DATEPART(dd,");
        castFieldAs(t.getOperand(0), "DATE");
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Add_months t) {
        // Operand 1 is the month count and operand 0 the date; DATEADD clamps to the last valid
        // day, so adding one month to the 31st can give the 30th. A third operand formats the
        // result as From_unixtime does.
        boolean hasFormat = t.getOperands().length == 3;
        if (hasFormat) {
            sb.append("FORMAT(");
        }
        sb.append("DATEADD(mm, ");
        t.getOperand(1).visit(this);
        sb.append(", ");
        castFieldAs(t.getOperand(0), "DATE");
        sb.append(")");
        if (hasFormat) {
            sb.append(", ");
            t.getOperand(2).visit(this);
            sb.append(", 'en-US')");
        }
        return false;
    }

    @Override
    public boolean visit(Date_trunc t) {
        // The unit is evaluated with a null argument, so it must be a constant. The value is
        // rendered by a separate converter so its text can be passed whole, together with this
        // converter's sb, to dialect.truncTimeStamp.
        String truncation = t.getOperand(0).evalStr(null).toString();
        SQLServerConverter tempOpConverter = new SQLServerConverter(dialect, table);
        t.getOperand(1).visit(tempOpConverter);
        dialect.truncTimeStamp(this, truncation, sb, tempOpConverter.getResult());
        return false;
    }

    @Override
    public boolean visit(Trunc tree) {
        // Same as Date_trunc with the operands swapped: the value is operand 0 and the unit is
        // operand 1.
        String truncation = tree.getOperand(1).evalStr(null).toString();
        SQLServerConverter tempOpConverter = new SQLServerConverter(dialect, table);
        tree.getOperand(0).visit(tempOpConverter);
        dialect.truncTimeStamp(this, truncation, sb, tempOpConverter.getResult());
        return false;
    }

    @Override
    public boolean visit(Date_add t) {
        // The DATE cast drops any time of day, so the result is a date moved by operand 1 days.
        sb.append("DATEADD(dd, ");
        t.getOperand(1).visit(this);
        sb.append(", ");
        castFieldAs(t.getOperand(0), "DATE");
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Date_sub t) {
        // Parentheses keep the negation over the whole count, so a count of 1+2 subtracts 3
        // instead of giving -1+2.
        sb.append("DATEADD(dd, - (");
        t.getOperand(1).visit(this);
        sb.append("), ");
        castFieldAs(t.getOperand(0), "DATE");
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Date_format t) {
        // The pattern is passed to FORMAT as given, so it follows .NET format strings such as
        // 'yyyy-MM-dd' rather than Hive patterns.
        sb.append("FORMAT(");
        castFieldAs(t.getOperand(0), "DATETIME");
        sb.append(", ");
        t.getOperand(1).visit(this);
        sb.append(", 'en-US')");
        return false;
    }

    @Override
    public boolean visit(Datediff t) {
        // DATEDIFF subtracts its first date from its second, so operand 1 goes first and the
        // result is operand 0 minus operand 1 in days; it is 10 when operand 0 is ten days later.
        sb.append("DATEDIFF(dd, ");
        castFieldAs(t.getOperand(1), "DATE");
        sb.append(", ");
        castFieldAs(t.getOperand(0), "DATE");
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Last_day t) {
        // Yields the date of the month's last day.
        sb.append("EOMONTH(");
        castFieldAs(t.getOperand(0), "DATE");
        sb.append(", 0)");
        return false;
    }

    @Override
    public boolean visit(Months_between t) {
        // As Months_between: whole months for the same day of the month, else the seconds between
        // the two over 31-day months.
        sb.append("CAST(CASE WHEN DAY(");
        castFieldAs(t.getOperand(0), "DATETIME");
        sb.append(") = DAY(");
        castFieldAs(t.getOperand(1), "DATETIME");
        sb.append(") THEN DATEDIFF(mm, ");
        castFieldAs(t.getOperand(1), "DATETIME");
        sb.append(", ");
        castFieldAs(t.getOperand(0), "DATETIME");
        // DATEDIFF_BIG keeps large second counts from overflowing INT. 2678400.0 is 31 times
        // 86400, so a 15.5-day gap gives 0.5.
        sb.append(") ELSE DATEDIFF_BIG(ss, ");
        castFieldAs(t.getOperand(1), "DATETIME");
        sb.append(", ");
        castFieldAs(t.getOperand(0), "DATETIME");
        sb.append(") / 2678400.0 END AS ");
        sb.append(opCastSQLServerType(Field.Type.DOUBLE));
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Next_day t) {
        // Rounds the day distance from the weekday's base date down to whole weeks, then adds one week
        String dayOfWeek = t.getOperand(1).evalStr(null).toString();
        int nextDayId = Next_day.getIntDayOfWeek(dayOfWeek);
        // A name that is no weekday gives NULL, as Next_day does.
        if (nextDayId == -1) {
            sb.append("CAST(NULL AS DATE)");
            return false;
        }
        // The integer becomes a date nextDayId days after SQL Server's base date. A 10-day
        // distance gives 7+7=14, four days past the input; a 14-day distance gives 21, one week
        // later, so the result is always after the input.
        sb.append("DATEADD(DAY, (DATEDIFF(DAY, ");
        sb.append(nextDayId);
        sb.append(", ");
        castFieldAs(t.getOperand(0), "DATE");
        sb.append(") / 7) * 7 + 7, ");
        sb.append(nextDayId);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(To_date tree) {
        // No CONVERT style is given here, unlike the string-to-timestamp branch of visit(OpCast).
        sb.append("CAST (");
        tree.getOperand(0).visit(this);
        sb.append(" AS DATE)");
        return false;
    }

    @Override
    public boolean visit(Weekofyear t) {
        // ISO weeks, as Weekofyear: they start on Monday, and week 1 holds the year's first Thursday.
        sb.append("DATEPART(isowk,");
        castFieldAs(t.getOperand(0), "DATE");
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(Hour t) {
        // hh yields the hour in the range 0 to 23.
        sb.append("DATEPART(hh,");
        castFieldAs(t.getOperand(0), "DATETIME");
        sb.append(")");
        return false;
    }

    /**
     * BIGINT maps to BIGINT, the other integer types and BOOLEAN to INTEGER; DOUBLE becomes FLOAT,
     * which is double precision; strings longer than 255 characters are cut by the cast; unlisted
     * types use the enum name.
     */
    private String opCastSQLServerType(Field.Type type){
        switch (type){
            case BIGINT:
                return "BIGINT";
            case INT:
            case SMALLINT:
            case TINYINT:
            // SQL Server has no boolean column type, so booleans become INTEGER, which matches the
            // 1/0 values from the CASE wrapping.
            case BOOLEAN:
                return "INTEGER";
            case DOUBLE:
                return "FLOAT";
            case STRING:
                return "VARCHAR(255)";
            case TIMESTAMP:
                return "DATETIME";
            default:
                return type.toString();
        }
    }
}
