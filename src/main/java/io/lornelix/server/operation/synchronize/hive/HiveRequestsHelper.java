/*
 * Lets synchronization obtain a source table's description through whichever implementation the
 * factory currently holds.
 */
package io.lornelix.server.operation.synchronize.hive;

import com.foundationdb.sql.StandardException;

import io.lornelix.file.PartFile;

import java.util.List;

public interface HiveRequestsHelper {

  HiveTableInfo getHiveTableInfo(String jdbcUri, String driverVersion, String fullJdbcTableName, String user,
                                        List<PartFile.KeyValue> dataPartition) throws StandardException;
}
