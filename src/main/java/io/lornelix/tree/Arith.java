/*
 * Base for binary arithmetic nodes: type and field type are derived from both operands through
 * OpTree helpers, and source is rendered infix in parentheses, e.g. (a+b), with getName supplying
 * the operator.
 */
package io.lornelix.tree;

import io.lornelix.Field;

public abstract class Arith extends OpTree {
    @Override
    public SQL.Type getType() {
        return getType(op1, op2);
    }

    @Override
    public Field.Type getFieldType() {
        return getFieldType(op1, op2);
    }

    @Override
    public void getSource(StringBuilder sb, SourceGeneration generation) {
        sb.append('(');
        if (op1 != null) op1.getSource(sb, generation);
        sb.append(getName());
        if (op2 != null) op2.getSource(sb, generation);
        sb.append(')');
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }

}
