/*
 * Limits how many big-index partitions are active at once using two fair semaphores. One is sized
 * by BIG_INDEX_MAX_ACTIVE_PARTITIONS and serves queries; the other is half that size, but at least
 * 1, and serves add-index requests. The request-id overloads pick the pool by looking up the
 * request's SQL operation.
 */
package io.lornelix;

import io.lornelix.conf.ConfStorageOptions;
import io.lornelix.server.Master;
import io.lornelix.server.Request;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BigIndexSemaphore {

  private static final Logger LOGGER = LogManager.getLogger(BigIndexSemaphore.class);

  /**
   * With 5 partitions this gives 2 slots; with 1 partition it still gives 1.
   */
  private static final int MAX_SLOT_FOR_ADD_INDEX = Math.max(1, ConfStorageOptions.BIG_INDEX_MAX_ACTIVE_PARTITIONS.getInt() / 2);

  private final Semaphore maxQueryActivePartitions = new Semaphore(ConfStorageOptions.BIG_INDEX_MAX_ACTIVE_PARTITIONS.getInt(), true);
  private final Semaphore maxAddIndexAcivePartitions = new Semaphore(MAX_SLOT_FOR_ADD_INDEX, true);

  // add index requests use their own, smaller pool of slots, separate from the query slots

  public void acquireBigIndexSlot() {
    // Blocks until a permit is free and keeps waiting even if the thread is interrupted.
    maxQueryActivePartitions.acquireUninterruptibly();
  }

  public void releaseBigIndexSlot() {
    maxQueryActivePartitions.release();
  }

  public void acquireBigIndexAddSlot() {
    maxAddIndexAcivePartitions.acquireUninterruptibly();
  }

  public void releaseBigIndexAddSlot() {
    maxAddIndexAcivePartitions.release();
  }

  public void acquireBigIndexSlot(int requestId) {
    if (isAddIndexRequest(requestId)) {
      maxAddIndexAcivePartitions.acquireUninterruptibly();
    } else {
      acquireBigIndexSlot();
    }
  }

  /**
   * The id must resolve to the same pool it did at acquire time. If the request can no longer be
   * found, the permit goes back to the query pool.
   */
  public void releaseBigIndexSlot(int requestId) {
    if (isAddIndexRequest(requestId)) {
      maxAddIndexAcivePartitions.release();
    } else {
      releaseBigIndexSlot();
    }
  }

  public int getBigIndexSlotAvailableSlot() {
    return maxQueryActivePartitions.availablePermits();
  }

  public int getBigIndexAddIndexAvailableSlot() {
    return maxAddIndexAcivePartitions.availablePermits();
  }

  private static boolean isAddIndexRequest(int requestId) {
    // An id of -1 is not looked up and counts as a query.
    if (requestId == -1) {
      return false;
    }
    try {
      Master.get();
      Request request = Master.getRequest(requestId);
      if (request == null || request.getSql().getOperation() != SQL.Operation.ADD_INDEX) {
        return false;
      }
      return true;
    } catch (IOException e) {
      // A failed lookup is logged and treated as a query.
      LOGGER.error("Unable to get master instance", e);
    }
    return false;
  }
}
