package io.lornelix.jdbc;

import io.lornelix.conf.ConfPreviewOptions;
import io.lornelix.file.IO;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.DriverManagerConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDataSource;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Connection pool to JDBC
 */
public class JDBCConnectionPools implements Closeable {
    /**
     * Singleton. It holds one pool per exact URL string, so URLs differing only in parameter order
     * get separate pools.
     */
    private static final Logger LOGGER = LogManager.getLogger(JDBCConnectionPools.class);

    private static final JDBCConnectionPools INSTANCE = new JDBCConnectionPools();

    /**
     * Get the unique instance of this class
     *
     * @return singleton connection pool
     */
    public static JDBCConnectionPools getInstance() {
        return INSTANCE;
    }

    private final Map<String, PoolingDataSource> datasources = new ConcurrentHashMap<>();

    private JDBCConnectionPools() {
    }

    /**
     * Return a connection for a jdbc URL.
     * The connection may comes from a pool.
     *
     * @param jdbcURL JDBC URL
     *
     * @return a connection
     *
     * @throws SQLException in case of SQL errors
     */
    public Connection getOrCreate(String jdbcURL) throws SQLException {
        // The flag is read on every call. When it is off, each call opens a fresh, unpooled
        // DriverManager connection.
        if (ConfPreviewOptions.USE_JDBC_POOL.getBoolean()) {
            return datasources.computeIfAbsent(jdbcURL, this::setup).getConnection();
        } else {
            return DriverManager.getConnection(jdbcURL);
        }
    }

    /**
     * Return a connection for a jdbc URL, username, and password.
     * The connection does not come from a pool.
     *
     * @param jdbcURL  JDBC URL
     * @param user     JDBC userName
     * @param password JDBC password
     *
     * @return a connection
     *
     * @throws SQLException in case of SQL errors
     */
    public synchronized Connection getOrCreate(String jdbcURL, String user, String password) throws SQLException {
        // Connections with explicit credentials are never pooled.
        return DriverManager.getConnection(jdbcURL, user, password);
    }

    @Override
    public synchronized void close() {
        // Closes every pool and forgets it; a later getOrCreate builds new pools.
        datasources.values().forEach(IO::close);
        datasources.clear();
    }

    private PoolingDataSource setup(String jdbcURL) {
        // The properties are null, so credentials must already be in the URL.
        ConnectionFactory factory = new DriverManagerConnectionFactory(jdbcURL, null);

        PoolableConnectionFactory poolableConnectionFactory =
                new PoolableConnectionFactory(factory, null);
        // Validation times out after 10 seconds. Connections older than one hour (3,600,000 ms)
        // are destroyed rather than reused.
        poolableConnectionFactory.setValidationQueryTimeout(10);
        poolableConnectionFactory.setDefaultAutoCommit(Boolean.TRUE);
        poolableConnectionFactory.setMaxConnLifetimeMillis(1000 * 60 * 60); // 1 hour

        GenericObjectPool<PoolableConnection> connectionPool =
                new GenericObjectPool<>(poolableConnectionFactory);
        connectionPool.setTestWhileIdle(true);
        // The evictor runs every 10 seconds and validates idle connections.
        connectionPool.setTimeBetweenEvictionRuns(Duration.ofSeconds(10));

        // The factory and pool reference each other; this link must exist before the pool creates
        // connections.
        poolableConnectionFactory.setPool(connectionPool);

        // The URL is masked before logging because it may carry a password.
        LOGGER.info("Creating a new datasource connection to " + Drivers.maskPassword(jdbcURL));

        return new PoolingDataSource<>(connectionPool);
    }
}
