/*
 * Shared state for window functions: partition and order-by lists that callers fill through the
 * returned live lists, plus an order-direction array set separately.
 */
package io.lornelix.tree.func.delegation;

import io.lornelix.tree.Tree;

import java.util.ArrayList;
import java.util.List;

/**
 * The data structure that will contain the WINDOW OVER(PARTITION BY x ORDER BY y)
 */
public abstract class WindowFunctionTree extends DelegationTree {
  private final List<Tree> partitionByColumns = new ArrayList<>();
  private final List<Tree> orderByColumns = new ArrayList<>();
  /**
   * One flag per order-by column, index-aligned with orderByColumns; null until set.
   */
  private boolean[] orderByDirection;

  public WindowFunctionTree() {
    // Starting with an empty array lets checks on ops.length see zero instead of null.
    ops = new Tree[0];
  }

  @Override
  public abstract String getName();

  public void setOps(Tree op) {
    // Replaces any existing operand instead of appending.
    ops = new Tree[] { op };
  }

  @Override
  public boolean isWindowFunction() {
    return true;
  }

  public List<Tree> getPartitionByColumns() {
    return partitionByColumns;
  }

  public List<Tree> getOrderByColumns() {
    return orderByColumns;
  }

  public boolean[] getOrderByDirection() {
    return orderByDirection;
  }

  public void setOrderByDirection(boolean[] orderByDirection) {
    this.orderByDirection = orderByDirection;
  }
}
