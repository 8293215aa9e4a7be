/*
 * Behaves exactly as Rand but dispatches visitors to their Random overload.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

public class Random extends Rand {
    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }
}
