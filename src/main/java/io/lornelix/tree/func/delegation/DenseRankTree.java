/*
 * DENSE_RANK window function; partitioning and ordering come from WindowFunctionTree.
 */
package io.lornelix.tree.func.delegation;

import io.lornelix.tree.ConverterVisitor;

public class DenseRankTree extends WindowFunctionTree {

  @Override
  public String getName() {
    return "DENSE_RANK";
  }

  @Override
  public void visit(ConverterVisitor converterVisitor) {
    converterVisitor.visit(this);
  }
}
