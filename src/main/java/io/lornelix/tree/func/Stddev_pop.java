/*
 * Adds only visitor dispatch to the Stddev_pop overload; all other behavior comes from
 * AggregateFunctionTree.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.func.delegation.AggregateFunctionTree;

public class Stddev_pop extends AggregateFunctionTree {
    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }
}
