/*
 * Walks a list of spilled block ids from a BigIndexInsertStore, reading each block, and can
 * optionally finish with the store's current in-memory block.
 */
package io.lornelix;

public class BigIndexInsertDataProvider {

  private final int[] blkIds;
  private final BigIndexInsertStore insertStore;
  private final boolean retrieveCurrentData;

  private int current = 0;

  public BigIndexInsertDataProvider(BigIndexInsertStore insertStore, int[] blkIds, boolean retrieveCurrentData) {
    this.blkIds = blkIds;
    this.insertStore = insertStore;
    this.retrieveCurrentData = retrieveCurrentData;
  }

  public BigIndexInsertDataProvider(BigIndexInsertStore insertStore, int[] blkIds) {
    this(insertStore, blkIds, false);
  }

  public boolean hasNext() {
    return current < blkIds.length || (retrieveCurrentData && insertStore.hasCurrent());
  }

  public BigIndexInsertDataBlock next() {
    // Taking the current block detaches it from the store, so hasNext turns false afterwards. An
    // empty block is returned as null.
    if (retrieveCurrentData && current == blkIds.length) {
      final BigIndexInsertDataBlock data = insertStore.getCurrent();
      if (data != null && data.getData().size() == 0) {
        return null;
      }
      return data;
    }
    final BigIndexInsertDataBlock result = insertStore.getBlock(blkIds[current]);
    if (result == null) {
      // A failed read skips every remaining id: with ids {3,4}, losing block 3 also skips block 4.
      current = blkIds.length;
    } else {
      current++;
    }
    return result;
  }
}
