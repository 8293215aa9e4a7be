/*
 * Returns part of the first operand's text from a 1-based start for an optional length, where a
 * negative start counts from the end. The end is clamped to the text. An empty range or any
 * failure yields an empty string.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.ValStr;

public class Substring extends FuncTree {
    @Override
    public SQL.Type getType() {
        return SQL.Type.STRING;
    }

    @Override
    public Str evalStr(Line line) {
        try {
            String str = ops[0].evalStr(line).toString();
            int start = (int) ops[1].evalLong(line);
            // Start becomes 0-based, with 1 and 0 both meaning the first character. E.g. 'hello',
            // 2, 3 gives start 1 and end 4, so 'ell'; 'hello', -3 gives start 2, so 'llo'.
            if (start < 0) {
                start = str.length() + start;
            } else if (start > 0) {
                start--;
            }
            // Without a third operand the length runs to the end of the text.
            int len = ops.length > 2 && ops[2] != null ? (int) ops[2].evalLong(line) : str.length() - start;
            if (len < 1) {
                return ValStr.EMPTY;
            }
            int end = start + len > str.length() ? str.length() : start + len;
            // A negative start that reaches past the beginning, e.g. -9 on 'hello' giving -4,
            // returns an empty string instead of a clipped one.
            if (start < 0) {
                return ValStr.EMPTY;
            }
            return new Str(str.substring(start, end));
        } catch (Exception e) {
            return ValStr.EMPTY;
        }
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
