/*
 * Builds a string of as many spaces as the first operand's integer value, using commons-lang
 * StringUtils.repeat.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

import org.apache.commons.lang3.StringUtils;

public class Space extends FuncTree {
    @Override
    public long evalLong(Line line) {
        return 0L;
    }

    @Override
    public SQL.Type getType() {
        return SQL.Type.STRING;
    }

    @Override
    public Str evalStr(Line line) {
        long l = ops[0].evalLong(line);
        // A zero or negative count yields an empty string, as StringUtils.repeat does for counts
        // below one.
        String blanks = StringUtils.repeat(' ', (int) l);
        return new Str(blanks);
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }

}
