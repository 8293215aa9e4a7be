/*
 * Detects whether an Impala table is partitioned and, if it is, returns the column names of its
 * SHOW PARTITIONS result. execute borrows a pooled connection, runs SHOW CREATE TABLE and scans
 * each returned line for "PARTITIONED BY", then reuses the same statement for SHOW PARTITIONS. A
 * table that is not partitioned yields an empty set. Try-with-resources closes the connection and
 * statement on every path.
 */
package io.lornelix;

import io.lornelix.jdbc.JDBCConnectionPools;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Find the partitions of an impala table:
 *
 * - SHOW CREATE TABLE verifies for PARTITIONED BY
 * - SHOW PARTITIONS table
 *
 */
public class ImpalaGetPartitions {

    private final String jdbc;
    private final String fromTable;

    public ImpalaGetPartitions(String jdbc, String fromTable) {
        this.jdbc = jdbc;
        this.fromTable = fromTable;
    }

    public Set<String> execute() throws SQLException {

        // The jdbc string is the key handed to the shared connection pool.
        try (Connection con = JDBCConnectionPools.getInstance().getOrCreate(jdbc);
                Statement st = Delegate.createStatement(con)) {

                if (isPartitioned(st)) {
                    return getPartitions(st);
                }
        }
        return Collections.emptySet();
    }

    private boolean isPartitioned(Statement st) throws SQLException {

        try (ResultSet res = Delegate.executeQuery(st, "SHOW CREATE TABLE " + fromTable, true)) {

            while (res.next()) {
                String line = res.getString(1);
                if (line.contains("PARTITIONED BY")) {
                    return true;
                }
            }
        }
        return false;
    }

    private Set<String> getPartitions(Statement st) throws SQLException {

        final Set<String> result = new HashSet<>();
        try (ResultSet res = Delegate.executeQuery(st, "SHOW PARTITIONS " + fromTable, true)) {
            ResultSetMetaData metadata = res.getMetaData();

            // JDBC columns are 1-based; reading stops at the first name starting with "#", or
            // otherwise before the index equal to getColumnCount(). The HashSet keeps no column
            // order.
            for (int i = 1; i < metadata.getColumnCount(); i++) {
                final String name = metadata.getColumnName(i);
                if (name.startsWith("#")) {
                    break;
                }
                result.add(name);
            }
        }

        return result;
    }
}
