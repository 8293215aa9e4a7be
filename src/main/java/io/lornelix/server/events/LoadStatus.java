/*
 * Tracks the progress of a file load: insert and error counts per path in LoadInfo records,
 * running totals of inserts and errors, and bytes processed against the total bytes registered.
 * add registers each file's size, createLoadInfo folds every file event into the per-path record
 * and the totals, and an end event advances the processed bytes by that file's registered size.
 * save and load handle only the four counters, in the same order, while both maps are transient
 * and stay empty after deserialization.
 */
package io.lornelix.server.events;

import io.lornelix.file.IO;
import io.lornelix.server.Request;
import io.lornelix.server.load.FileLoadStatus;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoadStatus implements Serializable {
  private static final Logger LOGGER = LogManager.getLogger(LoadStatus.class);

  private final transient Map<String, Request.LoadInfo> loadInfos = new HashMap<>();
  private final AtomicLong currentFileSizeProcessed = new AtomicLong(0);
  /**
   * -1 means no file has been registered yet; add replaces it with 0 before adding the first size.
   */
  private final AtomicLong totalFileSize = new AtomicLong(-1);
  private final AtomicLong totalInsert = new AtomicLong(0);
  private final AtomicLong totalError = new AtomicLong(0);
  private final transient Map<String, Long> filesSize = new HashMap<>();

  public LoadStatus() {
  }

  public LoadStatus(long currentFileSizeProcessed, long totalFileSize, long totalInsert, long totalError) {
    this.currentFileSizeProcessed.set(currentFileSizeProcessed);
    this.totalFileSize.set(totalFileSize);
    this.totalInsert.set(totalInsert);
    this.totalError.set(totalError);
  }

  public long getLoadProgression() {
    return currentFileSizeProcessed.get();
  }

  public long getTotalLoadProgression() {
    return totalFileSize.get();
  }

  public long getTotalInsert() {
    return totalInsert.get();
  }

  public long getTotalError() {
    return totalError.get();
  }

  public void save(final PrintWriter out) {
    IO.save(out, currentFileSizeProcessed.get());
    IO.save(out, totalFileSize.get());
    IO.save(out, totalInsert.get());
    IO.save(out, totalError.get());
  }

  /**
   * Reads four columns starting at next, in the order save writes them, and returns the index just
   * past them so the caller can keep parsing the same row.
   */
  public int load(String[] cols, int next) {
    currentFileSizeProcessed.set(Long.parseLong(cols[next++]));
    totalFileSize.set(Long.parseLong(cols[next++]));
    totalInsert.set(Long.parseLong(cols[next++]));
    totalError.set(Long.parseLong(cols[next++]));
    return next;
  }

  /**
   * A path added twice overwrites its stored size but still adds to the total, so the total grows
   * by both sizes.
   */
  void add(String file, long size) {
    filesSize.put(file, size);
    if (totalFileSize.get() == -1) {
      totalFileSize.set(0);
    }
    totalFileSize.addAndGet(size);
  }

  public Collection<Request.LoadInfo> getLoadInfos() {
    return loadInfos.values();
  }

  protected void createLoadInfo(boolean isEnd, String path, FileLoadStatus status) {
    // An error count of Long.MAX_VALUE is counted as a single error
    long error = status.getNbError() == Long.MAX_VALUE ? 1 : status.getNbError();
    /*
     * We can receive several file events. Check if we already created one for this path
     */
    Request.LoadInfo lf = loadInfos.get(path);
    // A path may get several events, so one record is kept per path and updated in place.
    if (lf == null) {
      lf = new Request.LoadInfo();
      loadInfos.put(path, lf);
    }
    else if (!status.isAdditive()) {
      totalInsert.getAndAdd(-lf.getNbInsert());
      totalError.getAndAdd(-lf.getNbError());
    }
    lf.setPath(path);
    if (status.isAdditive()) {
      lf.setNbInsert(lf.getNbInsert() + status.getNbInsert());
      lf.setNbError(lf.getNbError() + error);
    }
    else {
      lf.setNbInsert(status.getNbInsert());
      lf.setNbError(error);
    }
    lf.setError(status.getError());
    totalInsert.getAndAdd(status.getNbInsert());
    totalError.getAndAdd(error);

    if (!isEnd) {
      return;
    }

    // Files never registered through add don't move the progression forward.
    Long filesize = filesSize.get(path);
    if (filesize == null) {
      return;
    }
    // curSize is the value before this file is added, so the debug percentage shows the progress
    // before this file.
    long curSize = currentFileSizeProcessed.getAndAdd(filesize);
    if (LOGGER.isDebugEnabled()) {
      long total = totalFileSize.get();
      LOGGER.debug("Progression " + (total == 0 ? 100 : curSize * 100 / total) + "% with " + filesSize.size()
        + " files. File size " + filesize + " - Current file size processed " + curSize
        + " - Total file size to process " + total);
    }
  }

}
