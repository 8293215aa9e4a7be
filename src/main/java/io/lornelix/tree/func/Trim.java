/*
 * Strips leading and trailing characters up to U+0020 from the first operand's text with
 * String.trim.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Str;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

public class Trim extends FuncTree {
    @Override
    public SQL.Type getType() {
        return SQL.Type.STRING;
    }

    @Override
    public Str evalStr(Line line) {
        return new Str(ops[0].evalStr(line).toString().trim());
    }

    @Override
    public long evalLong(Line line) {
        return 0L;
    }
}
