/*
 * Adapts the Hive translation to H2 by overriding four node types. IF becomes a CASE WHEN
 * expression, PMOD becomes nested MOD calls, and string literals and LIKE patterns are quoted by
 * doubling single quotes instead of using Hive's backslash escaping. Every other node falls
 * through to HiveConverter, writing into the same inherited sb.
 */
package io.lornelix.jdbc.external.h2;

import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalTable;
import io.lornelix.jdbc.external.hive.HiveConverter;
import io.lornelix.tree.Tree;
import io.lornelix.tree.ValStr;
import io.lornelix.tree.func.If;
import io.lornelix.tree.func.Like;
import io.lornelix.tree.func.Pmod;

public class H2DialectConverter extends HiveConverter {

    public H2DialectConverter(Dialect dialect, ExternalTable table) {
        super(dialect, table);
    }

    @Override
    public boolean visit(If t) {
        //CASE WHEN {expr1} THEN { expr2} ELSE { expr3 } END
        Tree[] ops = t.getOperands();
        sb.append("CASE WHEN (");
        ops[0].visit(this);
        sb.append(") THEN (");
        ops[1].visit(this);
        // A null third operand writes no ELSE branch, so the CASE yields NULL when the condition
        // is false; the final parenthesis then closes the THEN branch.
        if (ops[2] != null) {
            sb.append(") ELSE (");
            ops[2].visit(this);
        }
        sb.append(") END");
        return false;
    }

    @Override
    public boolean visit(Pmod t) {
        Tree[] ops = t.getOperands();
        // Builds MOD(MOD(a, b) + b, b), which gives a non-negative result for a positive divisor:
        // with a = -7 and b = 3, MOD(-7, 3) is -1, adding 3 gives 2, and MOD(2, 3) is 2. The
        // divisor's SQL is written three times.
        sb.append("MOD(MOD (");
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
    public boolean visit(ValStr tree) {
        Str s = tree.castToString();
        if (Constants.isNullValue(s)) {
            sb.append("NULL");
            return true;
        }
        sb.append("'");
        sb.append(quoteLiteral(s.toString()));
        sb.append("'");
        return true;
    }

    @Override
    public boolean visit(Like t) {
        sb.append('(');
        Tree[] ops = t.getOperands();

        ops[0].visit(this);

        sb.append(" LIKE ");

        if (ops.length > 1) {
            ops[1].visit(this);
        } else {
            sb.append("'").append(quoteLiteral(String.valueOf(t.getPattern()))).append("'");
        }
        sb.append(")");

        return false;
    }

    /**
     * Doubles each single quote, so it's becomes it''s; backslashes are left as they are.
     */
    private static String quoteLiteral(String s) {
        return s.replace("'", "''");
    }
}
