/*
 * Carries what fetchSynchronizationParameters decided: where each partition's files live, and the
 * separator and load format to read them with.
 */
package io.lornelix.server.operation.synchronize.hive;

import io.lornelix.server.load.LoadContext;

import java.util.Map;
import java.util.Set;

/** Locations of the partitions to load, and how to read them */
class HiveSynchronizationParameters {

  /**
   * Keys are partition strings such as "k1=v1/k2=v2", split on "/"; values are locations, which
   * may start with "file:".
   */
  private final Map<String, Set<String>> partitionLocations;
  private final String separator;
  private final LoadContext.Format format;

  /**
   * Used for ORC and Parquet, where no separator is read from the source; "#" fills the slot so
   * separator() is not null.
   */
  HiveSynchronizationParameters(Map<String, Set<String>> partitionLocations, LoadContext.Format format) {
    this(partitionLocations, "#", format);
  }

  HiveSynchronizationParameters(Map<String, Set<String>> partitionLocations, String separator, LoadContext.Format format) {
    this.partitionLocations = partitionLocations;
    this.separator = separator;
    this.format = format;
  }

  Map<String, Set<String>> partitions() {
    return partitionLocations;
  }

  String separator() {
    return separator;
  }

  LoadContext.Format format() {
    return format;
  }

}
