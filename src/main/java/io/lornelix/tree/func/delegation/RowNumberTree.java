/*
 * ROW_NUMBER window function; partitioning and ordering come from WindowFunctionTree.
 */
package io.lornelix.tree.func.delegation;

import io.lornelix.tree.ConverterVisitor;

public class RowNumberTree extends WindowFunctionTree {

  @Override
  public String getName() {
    return "ROW_NUMBER";
  }

  @Override
  public void visit(ConverterVisitor converterVisitor) {
    converterVisitor.visit(this);
  }
}
