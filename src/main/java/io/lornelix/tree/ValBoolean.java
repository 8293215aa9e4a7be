/*
 * Numeric constant that stores a boolean as the integer 1 or 0 on top of ValNum.
 */
package io.lornelix.tree;

public class ValBoolean extends ValNum {
    private static final int BOOLEAN_TRUE = 1;
    private static final int BOOLEAN_FALSE = 0;

    public ValBoolean(boolean val) {
        // The int boxes to an Integer, so ValNum types it LONG.
        super((val ? ValBoolean.BOOLEAN_TRUE : ValBoolean.BOOLEAN_FALSE));
    }

    @Override
    public boolean isBoolean() {
        return true;
    }

    /**
     * Only a stored 1 reads as true.
     */
    public String toBooleanString() {
        return Boolean.toString(number.intValue() == ValBoolean.BOOLEAN_TRUE);
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);

    }
}
