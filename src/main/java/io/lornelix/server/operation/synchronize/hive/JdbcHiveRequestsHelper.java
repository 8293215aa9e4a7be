/*
 * Reads Hive table metadata over JDBC and turns it into a HiveTableInfo holding storage locations
 * grouped by partition, input format, field delimiter, serialization format and column types.
 * getHiveTableInfo runs the work under the Hadoop UGI when one is set, and turns any failure into
 * a StandardException. doGetHiveTableInfo opens one connection and parses the table's 'describe
 * formatted' output. For a partitioned table it then lists partitions with SHOW PARTITIONS and
 * finds each partition's location with a further 'describe formatted ... partition(...)' query on
 * the same connection.
 */
package io.lornelix.server.operation.synchronize.hive;

import com.foundationdb.sql.StandardException;

import io.lornelix.Delegate;
import io.lornelix.file.HadoopFile;
import io.lornelix.file.PartFile;

import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class JdbcHiveRequestsHelper implements HiveRequestsHelper {

  private static final Logger LOGGER = LogManager.getLogger(JdbcHiveRequestsHelper.class);

  /**
   * Fetch size of 32768 rows, passed to every statement created here.
   */
  private static final int FETCH_SIZE = 1024 * 32;

  @Override
  public HiveTableInfo getHiveTableInfo(String jdbc, String driverVersion, String table, String user, List<PartFile.KeyValue> selectedPartitions) throws StandardException {
    try {
      final UserGroupInformation ugi = HadoopFile.getUGI();
      // When a UGI is present, the metadata are read inside its doAs so the JDBC connection is
      // opened under that Hadoop identity; otherwise they are read in the current context.
      if (ugi != null) {
        return ugi.doAs((PrivilegedExceptionAction<HiveTableInfo>) () -> {
          try {
            return doGetHiveTableInfo(jdbc, driverVersion, table, user, selectedPartitions);
          } catch (Exception e) {
            LOGGER.error(e);
            throw e;
          }
        });
      } else {
        return doGetHiveTableInfo(jdbc, driverVersion, table, user, selectedPartitions);
      }
    } catch (Exception e) {
      // Every failure, SQL or from doAs, becomes a StandardException with only this message; the
      // cause is logged but not attached.
      String message = "Fail synchronizing the table from JDBC, metadata are not reachable : " + jdbc;
      LOGGER.error(message, e);
      throw new StandardException(message);
    }
  }

  private static HiveTableInfo doGetHiveTableInfo(String jdbc, String driverVersion, String table, String user, List<PartFile.KeyValue> selectedPartitions) throws SQLException {
    // Maps each partition spec as returned by SHOW PARTITIONS to its locations; an unpartitioned
    // table uses the empty string as its single key.
    Map<String, Set<String>> partitions = new HashMap<>();

    try (Connection con = Delegate.getConnection(jdbc, user, driverVersion)) {

      DescribeTable describeTable = describeTable(con, table);

      if (describeTable.isPartition()) {
        try {
          try (final Statement statement = Delegate.createStatement(con, FETCH_SIZE);
               final ResultSet resultSet = Delegate.executeQuery(statement, buildShowPartition(table, selectedPartitions), true)) {
            while (resultSet.next()) {
              final String partition = resultSet.getString(1);
              // A partition whose describe output has no 'Location:' row is left out of the map.
              findPartitionLocation(con, table, partition)
                  .ifPresent(location -> partitions.computeIfAbsent(partition, key -> new HashSet<>()).add(location));
            }
          }
        } catch (SQLException e) {
          // partitions that cannot be listed fail the synchronization
          throw e;
        }
      } else {
        partitions.computeIfAbsent("", key -> new HashSet<>()).add(describeTable.location());
      }
      return new HiveTableInfo(partitions, describeTable.inputFormat(), describeTable.delimiter(), describeTable.serializationFormat(), describeTable.columns());
    }
  }

  /**
   * Parses the 'describe formatted' rows in one pass, with section headers switching state. Before
   * '# Detailed', non-blank rows not starting with '#' are columns. They go to partitionedColumns
   * once '# Partition' has been seen. After '# Detailed', only labelled properties are read.
   */
  private static DescribeTable describeTable(Connection connection, String table) throws SQLException {
    String location = null;
    String inputFormat = null;
    String delimiter = null;
    boolean isPartition = false;
    boolean isStorage = false;
    String serializationFormat = null;

    Map<String, String> columns = new LinkedHashMap<>();
    Map<String, String> partitionedColumns = new LinkedHashMap<>();
    boolean allColumns = false; //second set of columns - more details
    try (Statement statement = Delegate.createStatement(connection, FETCH_SIZE)) {
      try (ResultSet resultSet = Delegate.executeQuery(statement, "describe formatted " + table, true)) {
        while (resultSet.next()) {
          String col = resultSet.getString(1);
          String val = resultSet.getString(2);

          if (!allColumns) {
            if (StringUtils.isBlank(col) || col.equalsIgnoreCase("NULL")) {
              continue;
            }

            if (!col.startsWith("#")) {
              if (isPartition)
                partitionedColumns.put(col, val);
              else
                columns.put(col, val);
            }
          }

          String comment = resultSet.getString(3);

          // Labels are matched by prefix: 'Location:' and 'InputFormat:' take the second column,
          // and the '#' headers change how the following rows are read.
          if (col.startsWith("Location:"))
            location = val;
          else if (col.startsWith("InputFormat:"))
            inputFormat = val;
          else if (col.startsWith("# Detailed"))
            allColumns = true;
          else if (col.startsWith("# Partition"))
            isPartition = true;
          else if (col.startsWith("# Storage"))
            isStorage = true;
          else if (isStorage && val != null && val.startsWith("field.delim"))
            delimiter = comment;

          // Storage properties carry the key in the second column and the value in the third, so
          // both delimiter and serialization format come from the comment column; field.delim only
          // counts after '# Storage'.
          if (val != null)
            if (val.startsWith("field.delim") && isStorage)
              delimiter = comment;
            else if (val.startsWith("serialization.format"))
              serializationFormat = comment;

          LOGGER.info("describe : {}|{}|{}", col, val, comment);
        }
      }
    }
    // Data columns are appended after the partition columns, so the LinkedHashMap lists partition
    // columns first; a name present in both keeps its first position but takes the data-column
    // value.
    partitionedColumns.putAll(columns);
    return new DescribeTable(location, inputFormat, delimiter, serializationFormat, isPartition, isStorage, partitionedColumns);
  }

  /**
   * Returns the second column of the first row whose first column starts with 'Location:', or
   * empty when no row matches.
   */
  private static Optional<String> findPartitionLocation(Connection connection, String table, String partition) throws SQLException {
    LOGGER.info("Find partition '{}' for '{}'", partition, table);
    String sql = "describe formatted " + table + " partition(" + getPartition(partition) + ")";
    try (Statement statement = Delegate.createStatement(connection, FETCH_SIZE);
         ResultSet resultSet = Delegate.executeQuery(statement, sql, true)) {
      while (resultSet.next()) {
        if (resultSet.getString(1).startsWith("Location:"))
          return Optional.ofNullable(resultSet.getString(2));
      }
    } catch (SQLException e) {
      // a partition that cannot be described fails the synchronization
      LOGGER.error("Cannot describe partition '{}' for '{}'", partition, table, e);
      throw e;
    }
    return Optional.empty();
  }

  /**
   * Turns a spec 'k1=v1/k2=v2' into the comma-separated form used by PARTITION(...). A value is
   * quoted unless every character is a digit or '.', and a part without '=' is copied as is;
   * 'ds=3.5/c=x1' gives ds=3.5,c='x1'.
   */
  private static String getPartition(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    String[] parts = s.split("/");
    for (int n = 0; n < parts.length; n++) {
      if (n > 0)
        sb.append(",");
      int i = parts[n].indexOf('=');
      if (i == -1) {
        sb.append(parts[n]);
      } else {
        sb.append(parts[n], 0, i + 1);
        String val = parts[n].substring(i + 1);
        boolean isStr = false;
        for (int m = 0; m < val.length(); ++m)
          if (!Character.isDigit(val.charAt(m)) && val.charAt(m) != '.')
            isStr = true;
        if (isStr)
          sb.append("'" + val + "'");
        else
          sb.append(val);
      }
    }
    return sb.toString();
  }

  /**
   * With no selected partitions, all partitions are listed. Otherwise every pair is quoted and
   * joined into one clause: [a=1, b=x] on t gives SHOW PARTITIONS t PARTITION (`a`='1', `b`='x').
   */
  private static String buildShowPartition(String table, List<PartFile.KeyValue> keyValues) {
    String showPartitions = "SHOW PARTITIONS " + table;
    if (keyValues.isEmpty()) {
      return showPartitions;
    }
    String partitionsFilter = keyValues.stream()
        .map(entry -> quoteIdentifier(entry.getField()) + "=" + quoteLiteral(entry.getValue()))
        .collect(Collectors.joining(", ", " PARTITION (", ")"));
    return showPartitions + partitionsFilter;
  }

  private static String quoteIdentifier(String identifier) {
    // Backticks inside the name are doubled; a null name becomes `null` through String.valueOf.
    return "`" + String.valueOf(identifier).replace("`", "``") + "`";
  }

  private static String quoteLiteral(String value) {
    // Backslashes are escaped before quotes, so the backslash added in front of a quote is not
    // doubled again.
    return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'") + "'";
  }
}
