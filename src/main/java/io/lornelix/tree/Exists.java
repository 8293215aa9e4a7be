/*
 * Yields 1 when the table's count is above zero and 0 otherwise, computed on the first evalLong
 * call and cached, so every later line gets that value without recounting.
 */
package io.lornelix.tree;

import io.lornelix.Table;

public class Exists extends SubQueryFuncTree {

  private volatile Long cacheResult;

  public Exists(Table table) {
    super(table);
  }

  @Override
  public long evalLong(Line line) {
    if (cacheResult == null) {
      cacheResult = evaluateForCache();
    }
    return cacheResult;
  }

  /**
   * Evaluate the subquery for cache.
   * @return 1 if it has result else 0
   */
  private long evaluateForCache() {
    return table.getCount() > 0 ? 1 : 0;
  }

  @Override
  public void getSource(StringBuilder sb, SourceGeneration generation) {
  }

  @Override
  public void visit(ConverterVisitor visitor) {
    visitor.visit(this);
  }

}
