/*
 * Renders query trees as Impala SQL by overriding the HiveConverter visitors where Impala syntax
 * or typing differs. Each override appends text to the shared builder sb, and cases it does not
 * handle fall back to the Hive parent. Operands are rendered by visiting them recursively with
 * this converter, so nested expressions get the same Impala rules. Date operands go through
 * castDateAsTimestamp, and type mismatches in CONCAT, COALESCE and UNIX_TIMESTAMP are settled with
 * explicit CASTs.
 */
package io.lornelix.jdbc.external.impala;

import io.lornelix.Field;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;
import io.lornelix.jdbc.external.hive.HiveConverter;
import io.lornelix.tree.OpCast;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.tree.ValInstant;
import io.lornelix.tree.ValStr;
import io.lornelix.tree.func.Add_months;
import io.lornelix.tree.func.Ceil;
import io.lornelix.tree.func.Ceiling;
import io.lornelix.tree.func.Coalesce;
import io.lornelix.tree.func.Concat;
import io.lornelix.tree.func.Current_date;
import io.lornelix.tree.func.Date_format;
import io.lornelix.tree.func.Date_trunc;
import io.lornelix.tree.func.Floor;
import io.lornelix.tree.func.Host;
import io.lornelix.tree.func.Is_not_null;
import io.lornelix.tree.func.Is_null;
import io.lornelix.tree.func.Isnotnull;
import io.lornelix.tree.func.Isnull;
import io.lornelix.tree.func.Split;
import io.lornelix.tree.func.Trunc;
import io.lornelix.tree.func.Unix_timestamp;

public class ImpalaConverter extends HiveConverter {

    public ImpalaConverter(Dialect dialect, ExternalTable table) {
        super(dialect, table);
    }

    @Override
    public boolean visit(Concat c) {
        Tree[] ops = c.getOperands();
        sb.append("CONCAT(");
        // Any operand whose type is not STRING is wrapped in CAST(... AS STRING), so CONCAT of a
        // string and the number 3 emits CAST(3 AS STRING) for the second argument. Separators are
        // written only between operands.
        for (int i = 0; i < ops.length; i++) {
            Tree op = c.getOperand(i);
            if (!SQL.Type.STRING.equals(op.getType())) {
                sb.append("CAST(");
                op.visit(this);
                sb.append(" AS STRING)");
            } else {
                op.visit(this);
            }
            if (i < ops.length - 1) sb.append(", ");
        }
        sb.append(')');
        return false;
    }

    @Override
    public boolean visit(Date_format t) {
        sb.append("FROM_TIMESTAMP (");
        // The first operand is routed through castDateAsTimestamp so that FROM_TIMESTAMP receives
        // a timestamp. The second operand is rendered as given.
        castDateAsTimestamp(t.getOperand(0));
        sb.append(", ");
        t.getOperand(1).visit(this);
        sb.append(")");

        return false;
    }

    @Override
    public boolean visit(Add_months t) {
        // With two or fewer operands, the parent's rendering is used. With a third operand, the
        // MONTHS_ADD result is passed to FROM_TIMESTAMP along with that operand.
        if (t.getOperands().length <= 2) {
            return super.visit(t);
        }
        sb.append("FROM_TIMESTAMP(MONTHS_ADD(");
        castDateAsTimestamp(t.getOperand(0));
        sb.append(", ");
        t.getOperand(1).visit(this);
        sb.append("),");
        t.getOperand(2).visit(this);
        sb.append(")");
        return false;
    }

    @Override
    public boolean visit(OpCast t) {
        // Only casts to DATE are special-cased. They emit just the operand converted by
        // castDateAsTimestamp, with no CAST ... AS DATE wrapper, and every other target type
        // defers to the parent.
        if (t.getFieldType() != Field.Type.DATE) return super.visit(t);
        castDateAsTimestamp(t.getOperand1());
        return false;
    }

    @Override
    public boolean visit(ValInstant t) {
        Str s = t.castToString();
        sb.append("CAST (");
        // A null instant emits Constants.NULL_VALUE unquoted inside the cast. Any other value is
        // emitted as its quoted string form.
        if (Constants.isNullValue(s)) {
            sb.append(Constants.NULL_VALUE);
        } else {
            sb.append("'").append(s.toString()).append("'");
        }
        sb.append(" AS ").append("TIMESTAMP").append(")");
        return false;
    }

    @Override
    public boolean visit(Ceiling t) {
        // CEILING reuses the CEIL rendering through the cast to Ceil.
        return visit((Ceil) t);
    }

    @Override
    public boolean visit(Ceil t) {
        // The CEIL result is cast to BIGINT, so the emitted expression has an integer type.
        sb.append("CAST(CEIL(");
        Tree operand = t.getOperand(0);
        operand.visit(this);
        sb.append(") AS BIGINT)");
        return false;
    }

    @Override
    public boolean visit(Floor t) {
        // FLOOR gets the same BIGINT cast as CEIL.
        sb.append("CAST(FLOOR(");
        Tree operand = t.getOperand(0);
        operand.visit(this);
        sb.append(") AS BIGINT)");
        return false;
    }

    @Override
    public boolean visit(Current_date c) {
        // CURRENT_DATE is emitted as NOW().
        sb.append("NOW()");
        return false;
    }

    @Override
    public boolean visit(Isnull c) {
        // Isnull and Is_null both become a postfix IS NULL test on the first operand only.
        Tree op = c.getOperand(0);
        op.visit(this);
        sb.append(" IS NULL");
        return false;
    }

    @Override
    public boolean visit(Is_null c) {
        Tree op = c.getOperand(0);
        op.visit(this);
        sb.append(" IS NULL");
        return false;
    }

    @Override
    public boolean visit(Isnotnull c) {
        // Isnotnull and Is_not_null both become a postfix IS NOT NULL test on the first operand
        // only.
        Tree op = c.getOperand(0);
        op.visit(this);
        sb.append(" IS NOT NULL");
        return false;
    }

    @Override
    public boolean visit(Is_not_null c) {
        Tree op = c.getOperand(0);
        op.visit(this);
        sb.append(" IS NOT NULL");
        return false;
    }

    /**
     * The first operand of UNIX_TIMESTAMP is explicitly cast to STRING,
     * e.g UNIX_TIMESTAMP(CAST((`b`.`col2`) AS STRING), 'yyyy-MM-dd HH:mm:ss')
     */
    @Override
    public boolean visit(Unix_timestamp c) {
        Tree op = c.getOperand(0);
        sb.append("UNIX_TIMESTAMP(CAST(");
        op.visit(this);
        sb.append(" AS STRING)");
        // The second operand is optional. Without it, only the cast first argument appears inside
        // the parentheses.
        if (c.getOperands().length > 1) {
            sb.append(", ");
            c.getOperand(1).visit(this);
        }
        sb.append(')');
        return false;
    }

    @Override
    public boolean visit(Coalesce c) {
        // The first operand's type is the target type. Later operands of a different type are cast
        // to it, so a LONG followed by a DOUBLE renders the second as CAST(x AS BIGINT).
        SQL.Type initialType = c.getOperand(0).getType();

        sb.append("COALESCE(");
        Tree[] ops = c.getOperands();
        
        for (int i = 0; i < ops.length; i++) {
            Tree op = c.getOperand(i);
            // i < 1 selects the first operand, which is never cast.
            if (i < 1 || op.getType().equals(initialType)) {
                op.visit(this);
            } else {
                sb.append("CAST(");
                op.visit(this);
                sb.append(" AS ").append(converIndeximaTypeToImpalaType(initialType)).append(")");
            }

            if (i < ops.length - 1) sb.append(", ");
        }
        sb.append(")");
        return false;
    }
    
    /**
     * Maps LONG to BIGINT, STRING to CHAR and DOUBLE to DECIMAL. Any other type is emitted as its
     * enum name verbatim.
     */
    private String converIndeximaTypeToImpalaType(SQL.Type type) {
        switch (type) {
            case LONG:
                return "BIGINT";
            case STRING:
                return "CHAR";
            case DOUBLE:
                return "DECIMAL";
            default:
                return type.name();
        }
    }

    /**
     * SPLIT is rendered as SPLIT_PART, which uses 1-based indexing.
     * Non-negative indexes are shifted by one; negative indexes are passed unchanged.
     **/
    @Override
    public boolean visit(Split c) {
        sb.append("SPLIT_PART(");

        Tree[] ops = c.getOperands();

        ops[0].visit(this);

        sb.append(", ");

        ops[1].visit(this);

        sb.append(", ");
        // Without a third operand, the index defaults to 1. The index is evaluated once through
        // evalLong(null) and written as a literal number: 0 becomes 1, 2 becomes 3, and -1 stays
        // -1.
        long index = 1;
        if (ops.length > 2) {
            index = ops[2].evalLong(null);
            if (index >= 0) {
                index = index + 1;
            }
        }
        sb.append(index);

        sb.append(')');
        return false;
    }

    @Override
    public boolean visit(Date_trunc t) {

        Tree[] ops = t.getOperands();
        // Only a literal string unit exactly equal to "QUARTER" becomes TRUNC(x, 'Q'). Any other
        // unit, or a non-literal unit, is handled by the parent.
        if (ops[0] instanceof ValStr && "QUARTER".equals(((ValStr) ops[0]).getValue())) {
            sb.append("TRUNC(");
            ops[1].visit(this);
            sb.append(", 'Q' ");
            sb.append(")");
        } else {
            super.visit(t);
        }
        return false;
    }

    @Override
    public boolean visit(Trunc t) {
        Tree[] ops = t.getOperands();
        // Same QUARTER special case as DATE_TRUNC, but here the unit is the second operand and the
        // value is the first.
        if (ops[1] instanceof ValStr && "QUARTER".equals(((ValStr) ops[1]).getValue())) {
            sb.append("TRUNC(");
            ops[0].visit(this);
            sb.append(", 'Q' ");
            sb.append(")");
        } else {
            super.visit(t);
        }

        return false;
    }

    @Override
    public boolean visit(Host t) {
        // HOST is emitted as a constant string literal instead of a function call.
        sb.append("'HOST_NOT_SUPPORTED'");
        return false;
    }
}
