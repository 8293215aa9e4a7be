/*
 * RANK window function; partitioning and ordering come from WindowFunctionTree.
 */
package io.lornelix.tree.func.delegation;

import io.lornelix.tree.ConverterVisitor;

public class RankTree extends WindowFunctionTree {

  @Override
  public String getName() {
    return "RANK";
  }

  @Override
  public void visit(ConverterVisitor converterVisitor) {
    converterVisitor.visit(this);
  }
}
