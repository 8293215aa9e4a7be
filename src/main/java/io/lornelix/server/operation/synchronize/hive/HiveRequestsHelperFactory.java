/*
 * Keeps one process-wide HiveRequestsHelper in an atomic reference that starts as a JDBC-backed
 * default. A helper set here is returned to every later caller until reset restores that default.
 */
package io.lornelix.server.operation.synchronize.hive;

import java.util.concurrent.atomic.AtomicReference;

public class HiveRequestsHelperFactory {

  private static final HiveRequestsHelper DEFAULT_HIVE_REQUESTS_HELPER = new JdbcHiveRequestsHelper();

  private static final AtomicReference<HiveRequestsHelper> REFERENCE = new AtomicReference<>(DEFAULT_HIVE_REQUESTS_HELPER);

  public static void resetDefaultHiveRequestsHelper() {
    setHiveRequestsHelper(DEFAULT_HIVE_REQUESTS_HELPER);
  }

  public static HiveRequestsHelper getHiveRequestsHelper() {
    return REFERENCE.get();
  }

  public static void setHiveRequestsHelper(HiveRequestsHelper hiveRequestsHelper) {
    REFERENCE.set(hiveRequestsHelper);
  }

}
