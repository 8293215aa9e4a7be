package io.lornelix.util;

import io.lornelix.conf.WarehouseConfiguration;

/**
 * Locations inside the warehouse.
 */
public final class WarehouseUtils {

  private WarehouseUtils() {
  }

  /**
   * Path of a file or folder relative to the warehouse root: "lornelix_ext.conf" gives
   * "/home/lornelix/warehouse/lornelix_ext.conf" for that warehouse (the key under the bucket for
   * S3).
   */
  public static String getWarehousePath(String relativePath) {
    return WarehouseConfiguration.getInstance().getPath(relativePath);
  }
}
