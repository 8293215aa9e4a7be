/*
 * Inherits everything from Var_pop but dispatches visitors to their Variance overload.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;

public class Variance extends Var_pop {
    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }
}
