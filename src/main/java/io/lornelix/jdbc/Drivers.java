/*
 * Maps each JDBC scheme prefix to its URL syntax: the parameter separator, whether the first
 * parameter follows a '?', and whether a '/database' segment is written. createJDBCURL builds a
 * URL from a host part, a database and a parameter map, create and parse pull user and password
 * back out into a JDBCConnect, and mask hides the password. The static lookups try constants in
 * declaration order and take the first match, so in find, parse and maskPassword the empty-scheme
 * DEFAULT, declared last, catches anything unmatched.
 */
package io.lornelix.jdbc;

import io.lornelix.tree.SQL;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public enum Drivers {
    TERADATA("jdbc:teradata", ','),
    DENODO("jdbc:vdb", '&'),
    SQLSERVER("jdbc:sqlserver", ';', false, false) {
        @Override
        public String createJDBCURL(String url, String database, Map<String, String> parameters) {
            String finalURL = super.createJDBCURL(url, database, parameters);
            if (!StringUtils.containsIgnoreCase(finalURL, "databaseName")) {
                finalURL = finalURL + "databaseName=" + database;
            }
            return finalURL;
        }
    },
    HIVE2("jdbc:hive2", ';', false, true),
    DB2("jdbc:db2", ';'),
    H2("jdbc:h2", ';'),
    POSTGRESQL("jdbc:postgresql", '&'),
    SNOWFLAKE("jdbc:snowflake", '&', true, false) {
        @Override
        public String createJDBCURL(String url, String database, Map<String, String> parameters) {
            // Keys and values are URL-encoded except the raw jdbc_parameters entry, and the
            // database argument becomes the warehouse, e.g. "WH 1" gives
            // "...?user=u&warehouse=WH+1".
            String finalURL = super.createJDBCURL(url, database, encode(parameters));
            if (!StringUtils.containsIgnoreCase(finalURL, "warehouse")) {
                finalURL = finalURL + "warehouse=" + JDBCUtils.encodeSilent(database);
            }
            return finalURL;
        }
    },
    BIGQUERY("jdbc:bigquery", ';', false, false),
    REDSHIFT("jdbc:redshift", ';', false, true) {
        @Override
        public JDBCConnect create(String url, String driverVersion) {
            // Same as the base create but with the UID and PWD names that createJDBCURL writes for
            // this driver.
            JDBCUrlInfo param = JDBCUtils.extractAndRemoveParameter(url, "UID", this);
            String user = param.getParameterValue();
            param = JDBCUtils.extractAndRemoveParameter(param.getModifiedUrl(), "PWD", this);
            String password = param.getParameterValue();
            String modifiedUrl = param.getModifiedUrl();
            return new JDBCConnect(modifiedUrl, user, password, driverVersion);
        }

        @Override
        public String createJDBCURL(String url, String database, Map<String, String> parameters) {
            String jdbcurl = super.createJDBCURL(url, database, parameters);
            // Plain text substitution over the whole URL, so "...;user=u;password=p;" becomes
            // "...;UID=u;PWD=p;".
            return jdbcurl.replace("user=", "UID=").replace("password=", "PWD=");
        }
    },
    MYSQL("jdbc:mysql", '&'),
    ORACLE("jdbc:oracle", '/') {
        @Override
        public JDBCConnect create(String url, String driverVersion) {
            // Example: for "jdbc:oracle:thin:scott/pw@h:1521/x", skipping "jdbc:oracle:" (12
            // chars) up to '@' gives "thin:scott/pw". Dropping up to the first ':' then leaves
            // "scott/pw". Without '@' and a '/' between user and password, no credentials are
            // extracted.
            int hostPosition = url.indexOf('@');
            // indexOf gives -1 without an '@', and an '@' inside "jdbc:oracle:" cannot start the
            // host; both yield null credentials.
            if (hostPosition < getScheme().length() + 1) {
                return new JDBCConnect(url, null, null, driverVersion);
            }

            //this remove "jdbc:oracle" and we are ending up with the part that has logon/password
            String subUrl = url.substring(getScheme().length() + 1, hostPosition);
            subUrl = subUrl.substring(subUrl.indexOf(':') + 1);
            String[] coupleLogonPwd = subUrl.split("/");
            if (coupleLogonPwd.length < 2) {
                return new JDBCConnect(url, null, null, driverVersion);
            }
            // The URL is kept whole, credentials included, unlike the base create which strips
            // them.
            return new JDBCConnect(url, coupleLogonPwd[0], coupleLogonPwd[1], driverVersion);
        }

        @Override
        public String mask(String url) {
            JDBCConnect connect = create(url);
            if (connect.getPassword() == null) {
                return url;
            }
            String toHideRegex = connect.getUser() + getSeparator() + connect.getPassword();
            return url.replace(toHideRegex, connect.getUser() + getSeparator() + "***");
        }

        @Override
        public String createJDBCURL(String url, String database, Map<String, String> parameters) {
            StringBuilder sb = new StringBuilder();
            sb.append("jdbc:oracle:thin:");
            // remove takes both entries out of the caller's map, so they are not repeated as
            // parameters and the map lacks them afterwards; the database argument is not used.
            String user = parameters.remove("user");
            String password = parameters.remove("password");
            sb.append(user).append("/").append(password).append("@").append(url);
            // Parameters follow the host part directly, each ending with '/', e.g.
            // "jdbc:oracle:thin:scott/pw@h:1521/x" for an otherwise empty map.
            appendParameters(sb, parameters);
            return sb.toString();
        }
    },
    IMPALA("jdbc:impala", ';'),
    HANA("jdbc:sap", '&', true, true),
    DEFAULT("", '&');

    private static final Set<SQL.Operation> MASK_PASSWORD_OPS = EnumSet.of(SQL.Operation.CREATE, SQL.Operation.LOAD, SQL.Operation.NONE);
    /**
     * The key used to differentiate jdbc_parameter parameter
     */
    public static final String SKIP_KEY_PARAMETER = "jdbc_parameters";
    private final String scheme;
    private final char separator;

    /**
     * To know if URL contains only for the first parameter question mark instead of the separator character
     */
    private final boolean questionMark;

    /**
     * To know if URL contains a database or schema parameter
     */
    private final boolean databaseInURL;

    /**
     * Defaults to a '?' before the first parameter and a '/database' segment.
     */
    Drivers(String scheme, char c) {
        this(scheme, c, true, true);
    }

    Drivers(String scheme, char c, boolean questionMark, boolean databaseInURL) {
        this.scheme = scheme;
        this.separator = c;
        this.questionMark = questionMark;
        this.databaseInURL = databaseInURL;
    }

    public String getScheme() {
        return scheme;
    }

    public boolean hasQuestionMark() {
        return questionMark;
    }

    public boolean hasDatabaseInURL() {
        return databaseInURL;
    }

    public char getSeparator() {
        return separator;
    }


    /**
     * To be overridden for specific implementation
     */
    public String createJDBCURL(String url, String database, Map<String, String> parameters) {
        StringBuilder sb = new StringBuilder();
        sb.append(scheme).append("://").append(url);
        if (hasDatabaseInURL()) {
            sb.append("/").append(database);
        }
        char firstSeparator = hasQuestionMark() ? '?' : getSeparator();
        sb.append(firstSeparator);
        appendParameters(sb, parameters);
        return sb.toString();
    }

    /**
     * URL-encode keys and values of the parameters, except the custom jdbc_parameters entry which is kept as is
     *
     * @param parameters parameters to encode
     *
     * @return encoded parameters
     */
    protected final Map<String, String> encode(Map<String, String> parameters) {
        // Builds a new map, leaving the input unchanged; the custom entry stays unencoded so its
        // own '=' and separators survive.
        Map<String, String> encoded = new HashMap<String, String>();
        parameters.entrySet().stream().filter(entry -> !SKIP_KEY_PARAMETER.equals(entry.getKey())).forEach(entry -> {
            encoded.put(JDBCUtils.encodeSilent(entry.getKey()), JDBCUtils.encodeSilent(entry.getValue()));
        });
        if (parameters.containsKey(SKIP_KEY_PARAMETER)) {
            encoded.put(SKIP_KEY_PARAMETER, parameters.getOrDefault(SKIP_KEY_PARAMETER, ""));
        }
        return encoded;
    }

    protected final void appendParameters(StringBuilder sb, Map<String, String> parameters) {
        // Entries go out in the map's iteration order as key=value plus separator; the custom
        // entry, matched ignoring case here, is appended raw at the end.
        for (Map.Entry entry : parameters.entrySet()) {
            String key = entry.getKey().toString();
            if (SKIP_KEY_PARAMETER.equalsIgnoreCase(key)) {
                continue;
            }
            sb.append(key).append("=").append(entry.getValue()).append(getSeparator());
        }
        String customParameters = parameters.get(SKIP_KEY_PARAMETER);
        if (customParameters != null) {
            sb.append(customParameters).append(getSeparator());
        }
    }

    public JDBCConnect create(String url, String driverVersion) {
        JDBCUrlInfo param = JDBCUtils.extractAndRemoveParameter(url, "user", this);
        String user = param.getParameterValue();
        param = JDBCUtils.extractAndRemoveParameter(param.getModifiedUrl(), "password", this);
        String password = param.getParameterValue();
        String modifiedUrl = param.getModifiedUrl();
        return new JDBCConnect(modifiedUrl, user, password, driverVersion);
    }

    public JDBCConnect create(String url) {
        return create(url, null);
    }

    public String mask(String url) {
        // Replaces the value after "password=" or "PWD=", matched ignoring case, with "***" up to
        // the next separator or quote.
        return JDBCUtils.maskPassword(url, this);
    }

    public static Drivers find(String url) {
        for (Drivers driver : values()) {
            if (url.startsWith(driver.scheme)) {
                return driver;
            }
        }
        return DEFAULT;
    }

    /**
     * Decided whether we should mask the password in the JDBC URL relative to the query
     *
     * @param sql query
     *
     * @return true if password should be encoded or masked, false otherwise
     */
    public static boolean shouldMaskPassword(SQL sql) {
        // A query with no operation is never masked; otherwise only CREATE, LOAD and NONE are.
        if (sql.operation == null) {
            return false;
        }
        return MASK_PASSWORD_OPS.contains(sql.operation);
    }

    public static Optional<Drivers> findFromDriverClass(String driverClass) {
        // Matches each lowercased constant name anywhere in the class name, e.g.
        // "org.postgresql.Driver" gives POSTGRESQL; no match gives an empty Optional.
        driverClass = driverClass.toLowerCase();
        for (Drivers driver : values()) {
            if (driverClass.contains(driver.name().toLowerCase())) {
                return Optional.of(driver);
            }
        }
        return Optional.empty();
    }

    /**
     * Create a {@link JDBCConnect} from JDBC URL
     *
     * @param url           JDBC URL
     * @param driverVersion jdbc driver version
     *
     * @return Jdbc connect
     */
    public static JDBCConnect parse(String url, String driverVersion) {
        // Same prefix search as find, so REDSHIFT and ORACLE apply their own credential
        // extraction.
        for (Drivers driver : values()) {
            if (url.startsWith(driver.scheme)) {
                return driver.create(url, driverVersion);
            }
        }
        return DEFAULT.create(url, driverVersion);
    }

    /**
     * Create a {@link JDBCConnect} from JDBC URL
     *
     * @param url JDBC URL
     *
     * @return Jdbc connect
     */
    public static JDBCConnect parse(String url) {
        return parse(url, null);
    }

    /**
     * Replace password URL by ***
     *
     * @param url Url
     *
     * @return Url with hidden password
     */
    public static String maskPassword(String url) {
        if (url == null) {
            return null;
        }
        for (Drivers driver : Drivers.values()) {
            // Uses contains rather than startsWith, so a scheme anywhere in the string selects the
            // driver.
            if (url.contains(driver.scheme)) {
                return driver.mask(url);
            }
        }
        return DEFAULT.mask(url);
    }
}
