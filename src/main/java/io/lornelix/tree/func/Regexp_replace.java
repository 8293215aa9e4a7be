/*
 * Replaces every match of a pattern in the first operand's text with the third operand's text and
 * returns a new Str. The pattern is set ahead of evaluation through setPattern.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

import java.util.regex.Pattern;

public class Regexp_replace extends FuncTree {

    Pattern pattern;
    /**
     * Holds the regex text as passed to setPattern, beside its compiled form.
     */
    String spattern;

    public void setPattern(String regex) {
        spattern = regex;
        pattern = Pattern.compile(regex);
    }

    @Override
    public Str evalStr(Line line) {
        // Matcher.replaceAll treats $n in the replacement as a captured group, so a literal $ or
        // backslash there must be escaped.
        return new Str(pattern.matcher(ops[0].evalStr(line).toString()).replaceAll(ops[2].evalStr(line).toString()));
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
