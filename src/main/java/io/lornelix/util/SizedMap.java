package io.lornelix.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map bounded to a maximum number of entries: adding beyond it evicts the entry added first.
 * Reads don't change the order, but the map is not thread-safe.
 */
public class SizedMap<K, V> extends LinkedHashMap<K, V> {

  private static final long serialVersionUID = 1L;

  private final int maxSize;

  /**
   * @param maxSize number of entries kept; 0 or less keeps none
   */
  public SizedMap(int maxSize) {
    this.maxSize = maxSize;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
    return size() > maxSize;
  }
}
