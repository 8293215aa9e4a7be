/*
 * Truncates the first operand's timestamp to a unit named by an optional second operand,
 * defaulting to MONTH. Short unit names are first mapped onto longer ones, then the inherited
 * trunc does the work. Null input or any exception yields Constants.NULL_STR.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;

import java.time.Instant;

public class Trunc extends Date_trunc {
    @Override
    public Str evalStr(Line line) {
        try {
            Instant t = ops[0].evalTimestamp(line);
            if (Constants.isNullValue(t)) {
                return Constants.NULL_STR;
            }
            String fmt = "MONTH";
            if (ops.length > 1) {
                fmt = ops[1].evalStr(line).toString();
            }
            fmt = convertFormat(fmt);
            return trunc(t, fmt);
        } catch (Exception e) {
            return Constants.NULL_STR;
        }
    }

    /**
     * Matching is exact and case-sensitive: MON and MM become MONTH, Q becomes QUARTER, and YYYY
     * and YY become YEAR. Any other text, e.g. 'mm', passes through unchanged.
     */
    private String convertFormat(String fmt) {
        if ("MON".equals(fmt) || "MM".equals(fmt)) {
            return "MONTH";
        } else if ("Q".equals(fmt)) {
            return "QUARTER";
        } else if ("YYYY".equals(fmt) || "YY".equals(fmt)) {
            return "YEAR";
        }
        return fmt;
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }

}
