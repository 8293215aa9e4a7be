/*
 * Right-pads the first operand's text with repeats of the third operand's text up to the length
 * given by the second, or cuts it to that length when it is longer.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

public class Rpad extends FuncTree {
    @Override
    public SQL.Type getType() {
        return SQL.Type.STRING;
    }

    @Override
    public Str evalStr(Line line) {
        String str = ops[0].evalStr(line).toString();
        int len = (int) ops[1].evalLong(line);
        // A longer input is truncated, and the pad operand is never evaluated.
        if (str.length() > len) {
            return new Str(str.substring(0, len));
        }
        String pad = ops[2].evalStr(line).toString();
        StringBuilder sb = new StringBuilder(len);
        sb.append(str);
        // An empty pad leaves a short input unpadded because appending it could never grow the
        // builder. E.g. 'ab', 5, 'xy' builds 'abxyxy', which is cut to 'abxyx'.
        if (pad.length() > 0) {
            while (sb.length() < len) {
                sb.append(pad);
            }
            // a multi-char pad may overshoot the requested length
            sb.setLength(len);
        }
        return new Str(sb);
    }

    @Override
    public long evalLong(Line line) {
        return 0L;
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }
}
