package io.lornelix.jdbc;

/**
 * Represent a connect to a SQL database via JDBC
 * Containing information to connect to the JDBC driver
 */
public class JDBCConnect {
    private final String url;
    private final String user;
    private final String password;

    private final String driverVersion;

    public JDBCConnect(String url, String user, String password, String driverVersion) {
        this.url = url;
        this.user = user;
        this.password = password;
        this.driverVersion = driverVersion;
    }

    public JDBCConnect(String url, String user, String password) {
        this(url, user, password, null);
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getDriverVersion() {
        return driverVersion;
    }
}
