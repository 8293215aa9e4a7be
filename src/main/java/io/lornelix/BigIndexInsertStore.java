/*
 * Buffers insert rows in an in-memory block and spills each full block to a swap file named
 * <name>_insert_<indexNumber>_<blkId>. Spilled blocks form a first-in, first-out queue that starts
 * at firstBlkIndex and holds totalBlkIndex entries, while lastBlkIndex is the id of the block
 * being filled. Consumers dequeue ids through get or getBlockIdsToInsert and read them with
 * getBlock, which deletes the file. The current block is taken last, through get(true) or
 * getCurrent. store, get, getBlockIdsToInsert and getCurrent hold the write lock.
 */
package io.lornelix;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BigIndexInsertStore {

  private static final Logger LOGGER = LogManager.getLogger(BigIndexInsertStore.class);

  private static final int[] ZERO_INT_ARRAY = new int[0];

  private final int indexNumber;

  /**
   * The block being filled. It becomes null once it is taken by get(true) or getCurrent.
   */
  private BigIndexInsertDataBlock current = new BigIndexInsertDataBlock(0);

  private ReentrantReadWriteLock locks = new ReentrantReadWriteLock();

  private int firstBlkIndex;
  private int lastBlkIndex;
  private int totalBlkIndex;
  private int maxLinesPerBlock;
  private int maxLinesBetweenInsert;
  private boolean modified;
  private String name;


  public BigIndexInsertStore(String name, int indexNumber, int maxLinesPerBlock, int maxLinesBetweenInsert) {
    this.name = name;
    this.maxLinesPerBlock = maxLinesPerBlock;
    this.maxLinesBetweenInsert = maxLinesBetweenInsert;
    this.indexNumber = indexNumber;
  }

  public void store(Object[] dims, Object[] values, Object[] aggregates, Object[] countDistinct) {
    locks.writeLock().lock();
    try {
      final BigIndexInsertDataBlock data = current;
      // Once current has been taken, rows passed here are discarded.
      if (data == null) {
        return;
      }
      modified = true;
      data.add(dims, values, aggregates, countDistinct);
      // With maxLinesPerBlock 1000, the 1000th line spills the block. A failed save is logged
      // and the block stays current, so the save is tried again with the next line.
      if (data.getSize() >= maxLinesPerBlock) {
        // Starting from block 0, the full block is saved under id 0, the new current block gets id
        // 1, and the queue then holds one block.
        lastBlkIndex++;
        current = new BigIndexInsertDataBlock(lastBlkIndex);
        totalBlkIndex++;
        saveBlock(data, data.getBlkId());
      }
    } finally {
      locks.writeLock().unlock();
    }
  }

  /**
   * With nothing spilled, the current block is handed out and detached only when asked for.
   * Otherwise the oldest block is read, and the queue advances even if that read fails.
   */
  public BigIndexInsertDataBlock get(boolean current) {
    locks.writeLock().lock();
    try {
      if (totalBlkIndex == 0) {
        if (!current) {
          return null;
        }
        final BigIndexInsertDataBlock result = this.current;
        this.current = null;
        return result;
      }
      final int blkId = firstBlkIndex;
      final BigIndexInsertDataBlock result = getBlock(blkId);
      firstBlkIndex++;
      totalBlkIndex--;
      return result;
    } finally {
      locks.writeLock().unlock();
    }
  }

  public int getNumberOfBlockToInsert() {
    // Enough blocks to cover the lines between inserts, plus one: 10000 lines at 1000 per block
    // gives 11. maxLinesPerBlock must be non-zero.
    return maxLinesBetweenInsert / maxLinesPerBlock + 1;
  }

  public int[] getBlockIdsToInsert(boolean includeCurrent) {
    locks.writeLock().lock();
    try {
      // When nothing has been spilled, an empty array means only the current block is left to
      // read, and null means there is nothing at all.
      if (totalBlkIndex == 0) {
        if (includeCurrent && current != null) {
          return ZERO_INT_ARRAY;
        }
        return null;
      }
      final ArrayList<Integer> result = new ArrayList<>();
      int numBlockToInsert = getNumberOfBlockToInsert();
      // Dequeues at most the computed count: with 3 blocks queued and a limit of 11, all 3 ids are
      // returned and the queue empties. Each returned file must then be read with getBlock.
      for (int i = 0; i < numBlockToInsert; i++) {
        if (totalBlkIndex == 0) {
          break;
        }
        result.add(firstBlkIndex);
        firstBlkIndex++;
        totalBlkIndex--;
      }

      return result.stream().mapToInt(i -> i).toArray();
    } finally {
      locks.writeLock().unlock();
    }
  }

  public boolean insertNeeded() {
    // Counts spilled lines as full blocks, so 2 blocks of 1000 plus 500 current lines is 2500,
    // which is above a limit of 2000. This reads without the lock and needs current to be
    // non-null.
    long numberOfBlocks = totalBlkIndex;
    int currentLineNumber = current.getSize();
    long totalLines = numberOfBlocks * maxLinesPerBlock + currentLineNumber;
    return totalLines > maxLinesBetweenInsert;
  }

  public void clean() {
    File dir = new File(Swap.getPath());
    File[] files = dir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String filename) {
        // Matches only this store's files: <name>_insert_<indexNumber>_<blkId>.
        return filename.startsWith(name + "_insert_" + indexNumber + "_");
      }
    });
    // Deletes only the files; the queue counters are left unchanged.
    for (File f : files) {
      if (f != null) {
        f.delete();
      }
    }
  }

  public boolean isModified() {
    return modified;
  }

  public void setAsModified() {
    modified = true;
  }

  private void saveBlock(BigIndexInsertDataBlock data, int blkId) {
    String filename = getFilename(blkId);
    try (ObjectOutputStream fos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(filename)))) {
      fos.writeObject(data);
    } catch (IOException e) {
      LOGGER.error("Unable to save block on disk (" + name + ")", e);
      // Rolls the counters back so the queue holds no id whose file was not written, and restores
      // the full block as current.
      lastBlkIndex--;
      totalBlkIndex--;
      current = data;
    }
  }

  public BigIndexInsertDataBlock getBlock(int blkId) {
    BigIndexInsertDataBlock result = null;
    File file = new File(getFilename(blkId));
    try (ObjectInputStream fis = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
      result = (BigIndexInsertDataBlock) fis.readObject();
    } catch (Exception e) {
      LOGGER.error("Unable to read block from disk (" + name + ")", e);
    }
    // The file is deleted even when reading it failed, so each block is read at most once.
    file.delete();
    return result;
  }

  public BigIndexInsertDataBlock getCurrent() {
    locks.writeLock().lock();
    try {
      BigIndexInsertDataBlock result = current;
      current = null;
      return result;
    } finally {
      locks.writeLock().unlock();
    }
  }

  public boolean hasCurrent() {
    return current != null;
  }

  private String getFilename(int blkId) {
    return Swap.getPath() + "/" + name + "_insert_" + indexNumber + "_" + blkId;
  }
}
