package io.lornelix.jdbc.external;

import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Tree;

/**
 * Builds function trees and renders them with a dialect's converter, for the dialect tests.
 */
public final class ConverterTests {

  private ConverterTests() {
  }

  /**
   * Operands are set from the last, since setOperand sizes the array on its first call.
   */
  public static FuncTree func(FuncTree f, Tree... ops) {
    for (int i = ops.length - 1; i >= 0; i--) {
      f.setOperand(i, ops[i]);
    }
    return f;
  }

  public static String render(AbstractConverter converter, Tree tree) {
    converter.reset();
    tree.visit(converter);
    return converter.getResult();
  }
}
