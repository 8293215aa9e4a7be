/*
 * Serializable batch of insert rows tagged with a block id. It is the unit that
 * BigIndexInsertStore spills to swap files and reads back.
 */
package io.lornelix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BigIndexInsertDataBlock implements Serializable {

  private final int blkId;

  private final List<BigIndexInsertDataLine> data = new ArrayList<>();

  public BigIndexInsertDataBlock(int index) {
    this.blkId = index;
  }

  public int getSize() {
    return data.size();
  }

  public int getBlkId() {
    return blkId;
  }

  /**
   * Returns the backing list itself, so changes made through it alter the block.
   */
  public Collection<BigIndexInsertDataLine> getData() {
    return data;
  }

  public void add(Object[] dims, Object[] values, Object[] aggregates, Object[] countDistinct) {
    data.add(new BigIndexInsertDataLine(dims, values, aggregates, countDistinct));
  }
}
