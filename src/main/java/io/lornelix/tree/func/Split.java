/*
 * Splits the first operand's text on a regex given by the second operand and returns one piece,
 * chosen by an optional third operand. Any failure yields an empty string.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.ValStr;

public class Split extends FuncTree {
    @Override
    public SQL.Type getType() {
        return SQL.Type.STRING;
    }

    @Override
    public Str evalStr(Line line) {
        try {
            String str = ops[0].evalStr(line).toString();
            String token = ops[1].evalStr(line).toString();
            int position = 0;
            if (ops.length == 3) {
                position = (int) ops[2].evalLong(line);
            }
            // The -1 limit keeps trailing empty pieces so they can be indexed. The delimiter is a
            // regular expression, so characters such as . or | must be escaped.
            String[] tab = str.split(token, -1);
            int index = 0;
            // Position is zero-based and defaults to 0, while negative values count from the end.
            // E.g. 'a,b,c' on ',' gives a for 0, c for 2 and c for -1. An index out of range
            // throws and is caught.
            if (position < 0) {
                index = tab.length + position;
            } else if (position > 0) {
                index = position;
            }
            return new Str(tab[index]);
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
