/*
 * Extracts one capture group of the first regex match in the first operand's text. The pattern is
 * supplied beforehand through setPattern and the group number comes from the third operand. Having
 * no match, or a group number beyond the pattern's groups, yields ValStr.NULL.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.ValStr;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Regexp_extract extends FuncTree {

    private Pattern pattern;

    /**
     * Must be called before evalStr, which reads the compiled pattern without checking it.
     */
    public void setPattern(String regex) {
        pattern = Pattern.compile(regex);
    }

    @Override
    public Str evalStr(Line line) {
        String input = ops[0].evalStr(line).toString();
        final Matcher m = pattern.matcher(input);
        if (m.find()) {
            int position = (int) ops[2].evalLong(line);
            // Group 0 is the whole match; e.g. pattern (a)(b) has groupCount 2, so position 3
            // returns NULL while position 2 returns the text matched by (b).
            if (m.groupCount() < position) {
                return ValStr.NULL;
            }
            return new Str(m.group(position));
        }
        return ValStr.NULL;
    }

    @Override
    public SQL.Type getType() {
        return SQL.Type.STRING;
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
