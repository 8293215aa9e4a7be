/*
 * One buffered insert row made of dimension, value, aggregate and count-distinct arrays,
 * serialized as part of a BigIndexInsertDataBlock.
 */
package io.lornelix;

import java.io.Serializable;

public class BigIndexInsertDataLine implements Serializable {

  private final Object[] dims;

  private final Object[] values;

  private final Object[] aggregates;

  private final Object[] countDistinct;

  /**
   * The arrays are kept as passed and are not copied, so later changes by the caller show up here.
   */
  public BigIndexInsertDataLine(Object[] dims, Object[] values, Object[] aggregates, Object[] countDistinct) {
    this.dims = dims;
    this.values = values;
    this.aggregates = aggregates;
    this.countDistinct = countDistinct;
  }

  public Object[] getDims() {
    return dims;
  }

  public Object[] getValues() {
    return values;
  }

  public Object[] getAggregates() {
    return aggregates;
  }

  public Object[] getCountDistinct() {
    return countDistinct;
  }
}
