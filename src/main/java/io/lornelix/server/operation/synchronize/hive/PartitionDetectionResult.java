package io.lornelix.server.operation.synchronize.hive;

import io.lornelix.file.PartFile;

import java.util.List;

/**
 * Used to store partition detection result
 */
class PartitionDetectionResult {
  private final List<PartFile> newPartitions;
  private final List<PartFile> changedPartitions;
  private final List<PartFile> unchangedPartitions;

  /**
   * Constructor
   *
   * @param newPartitions       new partitions
   * @param changedPartitions   changed partitions
   * @param unchangedPartitions unchanged partitions
   */
  PartitionDetectionResult(List<PartFile> newPartitions,
                           List<PartFile> changedPartitions,
                           List<PartFile> unchangedPartitions) {
    this.newPartitions = newPartitions;
    this.changedPartitions = changedPartitions;
    this.unchangedPartitions = unchangedPartitions;
  }

  /**
   * @return new partitions
   */
  List<PartFile> newPartitions() {
    return newPartitions;
  }

  /**
   * @return changed partitions
   */
  List<PartFile> changedPartitions() {
    return changedPartitions;
  }

  /**
   * @return unchanged partitions
   */
  List<PartFile> unchangedPartitions() {
    return unchangedPartitions;
  }
}
