/*
 * Routes SQL work on external tables to a per-database JDBCDelegation and builds table field lists
 * from a source's column metadata. The delegation is picked from a static registry shared by every
 * instance, keyed by the JDBC URI text before its second colon. Instance methods look up the
 * delegation for their vtable or source name and call it. They catch failures and store a message
 * that callers read through hasError and getError, rather than throwing. createFrom reads columns
 * from Hive's desc output or from a zero-row query's metadata, mapping JDBC types to Field types.
 * Connection helpers use a pooled connection unless a driver version is given, and executeQuery
 * applies a configured timeout.
 */
package io.lornelix;

import com.foundationdb.sql.StandardException;

import io.lornelix.Field.Type;
import io.lornelix.conf.ConfJdbcOptions;
import io.lornelix.conf.ConfSecurityOptions;
import io.lornelix.file.HadoopFile;
import io.lornelix.jdbc.Drivers;
import io.lornelix.jdbc.JDBCConnect;
import io.lornelix.jdbc.JDBCConnectionPools;
import io.lornelix.jdbc.JDBCDelegation;
import io.lornelix.jdbc.external.ExternalShowTable;
import io.lornelix.jdbc.external.bigquery.BigQueryDelegation;
import io.lornelix.jdbc.external.denodo.DenodoDelegation;
import io.lornelix.jdbc.external.h2.H2Delegation;
import io.lornelix.jdbc.external.hive.HiveDelegation;
import io.lornelix.jdbc.external.impala.ImpalaDelegation;
import io.lornelix.jdbc.external.oracle.OracleDelegation;
import io.lornelix.jdbc.external.postgresql.PostgresDelegation;
import io.lornelix.jdbc.external.redshift.RedshiftDelegation;
import io.lornelix.jdbc.external.sap.hana.SapHanaDelegation;
import io.lornelix.jdbc.external.snowflake.SnowflakeDelegation;
import io.lornelix.jdbc.external.sqlserver.SQLServerDelegation;
import io.lornelix.server.events.QueryExternalInformation;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.result.ResultSink;
import io.lornelix.tree.SParse;
import io.lornelix.tree.SQL;

import java.lang.reflect.UndeclaredThrowableException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Convert a SQL request into a JDBC delegation calling a JDBC driver.
 */
public class Delegate
{

	private final static Logger LOGGER = LogManager.getLogger(Delegate.class);

	/**
	 * Operations that may be delegated; isDelegatedOperation further rejects a SELECT whose limit
	 * is 0.
	 */
	private static final Set<SQL.Operation> DELEGATED_OPERATIONS =
        EnumSet.of(SQL.Operation.CREATE, SQL.Operation.SELECT, SQL.Operation.UNION, SQL.Operation.ADD_INDEX, SQL.Operation.SYNCHRONIZE);
	
	/**
	 * Cached pool used only by executeQueryTimeOut, which runs a query on another thread so the
	 * caller can wait with a timeout; threads are created on demand.
	 */
	private static final ExecutorService POOL = Executors.newCachedThreadPool();

	private static final Map<String, JDBCDelegation> DELEGATORS = new HashMap<String, JDBCDelegation>();

	static
	{
		DELEGATORS.put("jdbc:hive2", new HiveDelegation());
		DELEGATORS.put("jdbc:h2", new H2Delegation());
		DELEGATORS.put("jdbc:postgresql", new PostgresDelegation());
		DELEGATORS.put("jdbc:snowflake", new SnowflakeDelegation());
		DELEGATORS.put("jdbc:bigquery", new BigQueryDelegation());
		DELEGATORS.put("jdbc:oracle", new OracleDelegation());
		DELEGATORS.put("jdbc:sqlserver", new SQLServerDelegation());
		DELEGATORS.put("jdbc:redshift", new RedshiftDelegation());
		DELEGATORS.put("jdbc:impala", new ImpalaDelegation());
		DELEGATORS.put("jdbc:sap", new SapHanaDelegation());
		DELEGATORS.put("jdbc:vdb", new DenodoDelegation());
	}
	
	public static Map<String, JDBCDelegation> getDelegators()
	{
	  // Callers get a copy of the map, so changing it does not touch the registry; the delegation
	  // objects inside are shared, not copied.
	  return new HashMap<String, JDBCDelegation>(DELEGATORS);
	}

    public static boolean isDelegatedOperation(SQL sql)
    {
    	boolean isDelegatedOperation = DELEGATED_OPERATIONS.contains(sql.operation);
    	if (!isDelegatedOperation)
    		return false;
    	// A SELECT with limit 0 is not delegated; any other listed operation is, whatever its
    	// limit. For example, CREATE gives true, and SELECT with limit 0 gives false.
    	return sql.operation!=SQL.Operation.SELECT || sql.limit!=0;
    }

  	/**
  	 * Adds a delegation or replaces an existing one; getDelegator only finds it if the name has
  	 * the prefix form, such as "jdbc:xyz".
  	 */
  	public static void addDelegation(String name, JDBCDelegation delegation)
	{
	    DELEGATORS.put(name, delegation);
	}

    public static boolean hasDelegation(String name)
	{
	    return DELEGATORS.containsKey(name);
	}

    public static boolean loadDriver(String name)
    {
        return loadDriver(name, true);
    }

    /**
     * Class.forName loads the named class so that its static initializer runs. Any Exception,
     * including ClassNotFoundException, yields false, and is logged only when logError is true.
     */
    public static boolean loadDriver(String name, boolean logError)
    {
        try
        {
            Class.forName(name);
            return true;
        }
        catch (Exception e)
        {
            if (logError)
                LOGGER.error("Fail loading driver '" + name + "'.", e);
            return false;
        }
    }

    /**
     * Set only by the constructors; the vtable's JDBC URI selects the delegation in getDelegator.
     */
    private final VTable vtable;
	private final SQL sql;
	/**
	 * Null until a method fails; the same instance keeps the last message written.
	 */
	private String error;

    /**
     * Leaves vtable and sql null, so only methods that look up by source name (generateJDBCURL,
     * showTables, getDelegatorByType) can be used.
     */
    public Delegate()
	{
		sql = null;
		vtable = null;
	}

	public Delegate(SQL sql)
	{
		this.sql = sql;
        // The vtable comes from the statement, so sql must be non-null here.
        this.vtable = sql.vtable;
	}

	public Delegate(VTable vtable)
	{
		this.vtable = vtable;
		this.sql = null;
	}

	public String getError()
	{
		return this.error;
	}

	/**
	 * Returns null for a null URI or one not starting with "jdbc:", and leaves error untouched.
	 */
	public static JDBCDelegation getDelegator(VTable vt)
	{
		String uri = vt.getJdbcUri();
		
		if (uri!=null && uri.startsWith("jdbc:"))
		{
            // The search starts at index 5, just past "jdbc:". The URI needs a second colon,
            // otherwise substring gets -1. For example, "jdbc:oracle:thin:@h" gives the key
            // "jdbc:oracle".
            int cut = uri.indexOf(':', 5);
            String jdbcDriver = uri.substring(0, cut);
            return DELEGATORS.get(jdbcDriver);
		}
		return null;
	}
	
	 /**
	  * externalSource must equal the part after "jdbc:" of a registered key, e.g. "postgresql" or
	  * "hive2"; "hive" alone finds nothing.
	  */
	 public JDBCDelegation getDelegatorByType(String externalSource) 
	 {
    	String key = "jdbc:" + externalSource;
        
    	JDBCDelegation delegation = DELEGATORS.get(key);
    	if (delegation == null)
    	{
    	  // On a miss the caller gets null and the reason is kept in error.
    	  error = "No JDBC delegation found for '" + externalSource + "'";
        }
    	return delegation;
    }

	/**
	 * Same prefix rule as the static getDelegator, but it records an error on a miss. The vtable
	 * and its URI must be non-null here.
	 */
	private JDBCDelegation getDelegator()
	{
		String uri = vtable.getJdbcUri();
        JDBCDelegation delegation = null;
        if (uri.startsWith("jdbc:"))
        {
            int cut = uri.indexOf(':', 5);
            delegation = DELEGATORS.get(uri.substring(0, cut));
		}
        if (delegation == null)
	      error = "No JDBC delegation found for '" + uri + "'";

        return delegation;
	}
	
	/**
	 * If no delegation matches, it returns with error already set and sends nothing to resultSink.
	 * On success, the row count returned by the delegation is stored on the query's external
	 * information.
	 */
	public void execute(ResultSink resultSink, QueryInfo info)
	{
		try
		{
            JDBCDelegation delegation = getDelegator();
            if (delegation == null)
                return;

            long fetchedRows = delegation.execute(sql, delegation.getConsumer(sql, resultSink), info);
            info.getExternal().setNbRowsFetched(fetchedRows);
        }
		catch (Exception e)
		{
			LOGGER.error("Fail executing request by delegation.", e);
			// The message is unwrapped from an UndeclaredThrowableException when one wraps the
			// real cause; "Unknown error" covers a null message so that hasError still reports the
			// failure.
			this.error = getExceptionMessage(e);
			if (this.error==null)
				this.error="Unknown error";
		}
	}

    /**
     * Same flow as execute, but each row goes to runner, and the fetched-row count is neither
     * recorded nor returned.
     */
    public void executeSubQuery(Consumer<Object[]> runner, QueryInfo info)
    {
        try
        {
            JDBCDelegation delegation = getDelegator();
            if (delegation == null)
                return;

            delegation.execute(sql, row -> runner.accept(row), info);
        }
        catch (Exception e)
        {
            LOGGER.error("Fail executing request by delegation.", e);
            // Unlike execute, this takes the message directly from the exception, without
            // unwrapping.
            this.error = e.getMessage();
            if (this.error==null)
                this.error="Unknown error";
        }
    }

	/**
	 * Passes its arguments through to the delegation together with this instance's vtable. It
	 * returns silently when there is no delegation, leaving error set.
	 */
	public void fetchLines(JDBCDelegation.SQLBuilder builder, String[] insLine, Object[] aggLine, Object[] countLine, QueryExternalInformation infos, JDBCDelegation.LineFetcher line, String user)
	{
		try
		{
			JDBCDelegation delegation = getDelegator();
			if (delegation == null)
				return;

            delegation.fetchLines(vtable, builder, insLine, aggLine, countLine, infos, line, user);
        }
		catch (Exception e)
		{
			LOGGER.error("Fail executing fetchLines by delegation.", e);
			this.error = e.getMessage();
			if (this.error==null)
				this.error="Unknown error";
		}
	}
	
	/**
	 * Same pattern as fetchLines, for the delegation's sampling path. The failure log text names
	 * fetchLines.
	 */
	public void fetchSampling(Field[] fields, String[] insLine, JDBCDelegation.LineFetcher line, boolean disableSamplingCondition, String user)
	{
		try
		{
			JDBCDelegation delegation = getDelegator();
			if (delegation == null)
				return;

            delegation.fetchSampling(vtable, fields, insLine, line, disableSamplingCondition, user);
        }
		catch (Exception e)
		{
			LOGGER.error("Fail executing fetchLines by delegation.", e);
			this.error = e.getMessage();
			if (this.error==null)
				this.error="Unknown error";
		}
	}
	
	/**
	 * Returns null when externalSource has no delegation, and error holds the reason.
	 */
	public String generateJDBCURL(String url, String externalSource, String database, Map<String, String> parameters)
    {
		JDBCDelegation delegation = getDelegatorByType(externalSource);
        if (delegation == null)
          return null;

    	return delegation.generateJDBCUrl(url, externalSource, database, parameters);
    }
	
	 /**
	  * Always returns a list: empty when the source is unknown or the call fails, with error set
	  * in both cases.
	  */
	 public List<ExternalShowTable> showTables(String url, String externalSource, String database, String user) {
	    List<ExternalShowTable> tables =  new ArrayList<ExternalShowTable>() ;	
		try 
		{
	      JDBCDelegation delegation = getDelegatorByType(externalSource);
	      if (delegation == null)
	          return tables;
	      tables = delegation.showTables(url, database, user);
	      LOGGER.info("Retrieving " +  tables.size() + " tables from " + externalSource);
	      return tables;
		}
		catch (Exception e) 
		{			
			// The message stored in error passes through Drivers.maskPassword, so a connection
			// string inside it is masked before callers see it.
			this.error =  maskAndDisplayStackTraceWithoutPassword("Fail executing show tables by delegation.", e);
			if (this.error==null)
				this.error="Unknown error";
		}
		return tables ;
	}

	private String maskAndDisplayStackTraceWithoutPassword(String message, Exception e)
    {
	    LOGGER.error(message);
	    // ExceptionUtils.getMessage prefixes the exception's short class name to its message; only
	    // this text is masked and returned.
	    String errorMessage = Drivers.maskPassword(ExceptionUtils.getMessage(e));
	    String stackTrace = ExceptionUtils.getStackTrace(ExceptionUtils.getRootCause(e)) ;
	    LOGGER.error(errorMessage + " " + stackTrace);
	    return errorMessage;
    }
	
	/**
	 * Returns 0 both when no delegation matches and when the count fails. Callers must check
	 * hasError to tell a failure from an empty table.
	 */
	public long countLines(String user) 
	{
		try
		{
			JDBCDelegation delegation = getDelegator();
			if (delegation == null)
				return 0l;

            return delegation.countLines(vtable, user);
        }
		catch (Exception e)
		{
			LOGGER.error("Fail executing countLines by delegation.", e);
			this.error = e.getMessage();
			if (this.error==null)
				this.error="Unknown error";
		}
		return 0l;
	}
	
	public boolean hasError()
	{
		// An empty message counts as no error.
		return error!=null && error.length()>0;
	}

    public static Type getSQLInputType(int sqlType, String typeName, int precision, int scale)
    {
        return getSQLInputType(sqlType, typeName, precision, scale, false);
    }

	/**
	 * Maps a JDBC type code to a Field type. For NUMERIC with scale 0, precision picks an integer
	 * type unless forceDouble is set; for example, NUMERIC(10,0) gives BIGINT and NUMERIC(10,2)
	 * gives DOUBLE. BIT is BOOLEAN only when the type name starts with "bool", case-insensitively.
	 * Binary, character and unlisted codes fall through to a lookup by type name.
	 */
	public static Type getSQLInputType(int sqlType, String typeName, int precision, int scale, boolean forceDoubleForNumericWithScale0)
	{
		switch (sqlType)
		{
		case Types.BIT:
			if (typeName != null && StringUtils.startsWithIgnoreCase(typeName, "bool"))
				return Type.BOOLEAN;
			return Type.TINYINT;
		case Types.BOOLEAN:
			return Type.BOOLEAN;
		case Types.INTEGER:
			return Type.INT;
		case Types.NUMERIC:
            // There is no break, so a NUMERIC that does not return here falls into the DECIMAL
            // case and becomes DOUBLE.
            if (scale == 0 && !forceDoubleForNumericWithScale0)
                return getIntTypeFromPrecision(precision);
		case Types.DECIMAL:
		case Types.DOUBLE:
		case Types.REAL:
			return Type.DOUBLE;
		case Types.FLOAT:
			return Type.FLOAT;
		case Types.BIGINT:
            return Type.BIGINT;
		case Types.DATE:
			return Type.DATE;
		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return Type.TIMESTAMP;
		case Types.SMALLINT:
			return Type.SMALLINT;
		case Types.TINYINT:
			return Type.TINYINT;
		case Types.BINARY:
			break;
		case Types.VARBINARY:
		case Types.LONGNVARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.VARCHAR:
			break;
		default:
			break;
		}
		return getByTypeName(typeName);
	}

	/**
	 * Fallback by vendor type name, ignoring case. Only three names are recognised; anything else,
	 * including null or empty, is STRING.
	 */
	private static Type getByTypeName(String typeName)
	{
		if (StringUtils.isEmpty(typeName))
			return Type.STRING;

		if (typeName.equalsIgnoreCase("BINARY_FLOAT"))
			return Type.FLOAT ;
		
		if (typeName.equalsIgnoreCase("BINARY_DOUBLE"))
			return Type.DOUBLE ;
		
		if (typeName.equalsIgnoreCase("datetimeoffset"))
			return Type.TIMESTAMP ;
		
		return Type.STRING;
	}

    /**
     * Picks the smallest integer type that holds that many decimal digits: for example 2 gives
     * TINYINT, 3 gives SMALLINT, 9 gives INT and 10 gives BIGINT. A precision of 0 or less is
     * treated as unknown and gives BIGINT.
     */
    private static Type getIntTypeFromPrecision(int precision)
    {
        if (precision <= 0)
            return Type.BIGINT;
        if (precision <= 2)
            return Type.TINYINT;
        if (precision <= 4)
            return Type.SMALLINT;
        if (precision <= 9)
            return Type.INT;
        return Type.BIGINT;
    }

	/**
	 * Fills vfields and hfields with the columns of fromTable. When a Hadoop user context exists,
	 * the work runs inside its doAs. Any failure is logged and rethrown as a StandardException.
	 * That message has its whitespace normalized and the password masked in the URL.
	 */
	public void createFrom(String jdbc, VTable destination, String fromTable, String user, ArrayList<Field> vfields, HashMap<String, Field> hfields, String driverVersion) throws StandardException
	{
		try
		{
			UserGroupInformation ugi = HadoopFile.getUGI();
			
			if (ugi!=null)
				ugi.doAs((PrivilegedExceptionAction<Void>) () -> {
                        try
                        {
                            doCreateFrom(jdbc, destination, fromTable, user, vfields, hfields, driverVersion);
                        }
                        catch (Exception ex)
                        {
                            // The exception is logged inside the privileged block before being
                            // rethrown, so the outer catch logs it a second time.
                            LOGGER.error(ex);
                            throw ex;
                        }
                        return null;
                        });
			else
				doCreateFrom(jdbc, destination, fromTable, user, vfields, hfields, driverVersion);

		}
		catch (Exception e)
		{
			LOGGER.error("Fail creating from table delegate.", e);
			throw new StandardException("Fail creating the table from JDBC. Error is : " + StringUtils.normalizeSpace(getExceptionMessage(e)) + " for JDBC URL : " + Drivers.maskPassword(jdbc));
		}
	}

	/**
	 * Chooses how to find columns from the URI prefix. Hive uses desc output. Impala first fetches
	 * its partition columns so they can be placed first. Every other source uses query metadata
	 * with no partition columns.
	 */
	private static void doCreateFrom(String jdbc, VTable destination, String fromTable, String user, List<Field> vfields, Map<String, Field> hfields, String driverVersion) throws SQLException, ClassNotFoundException
	{
		if (jdbc.startsWith("jdbc:hive"))
        {
            createFromHive(jdbc, destination, fromTable, user, vfields, hfields, driverVersion);
        }
        else if (jdbc.startsWith("jdbc:impala"))
        {
            ImpalaGetPartitions createImpala = new ImpalaGetPartitions(jdbc, fromTable);
            Set<String> partitionedColumns = createImpala.execute();
            createFromSql(jdbc, destination, fromTable, vfields, hfields, partitionedColumns);
        }
		else
        {
            createFromSql(jdbc, destination, fromTable, vfields, hfields, Collections.emptySet());
        }
	}

	/**
	 * Checks that the vtable's fields match the source table column by column: same count, same
	 * name at each position, same JDBC type code. It throws IllegalArgumentException at the first
	 * mismatch. It runs a zero-row query under the query timeout.
	 */
	public static void checkColumnsFromSource(VTable vtable) throws SQLException
	{
		String jdbcUri = vtable.getJdbcUri();
        String discoverSourceColumns = getQueryDiscoverTableStructure(jdbcUri, vtable.getJdbcTableFullName());
        // A null driver version makes getCustomConnection hand back a pooled connection.
        try (Connection con = getCustomConnection(jdbcUri, null);
             Statement st = con.createStatement(); 
             ResultSet res = executeQuery(st, discoverSourceColumns, true) )
        {
            ResultSetMetaData meta = res.getMetaData();

            int columnCount = meta.getColumnCount();
            // If the counts differ, the check stops here, before any name is compared.
            if (vtable.getFields().length != columnCount)
                throw new IllegalArgumentException("Table " + vtable.getQuotedFullName() + " has " + vtable.getFields().length + " columns but source table has " + columnCount + " columns.");
            for (int n = 1; n <= columnCount; n++)
            {
                String extName = meta.getColumnName(n);
                String typeName = meta.getColumnTypeName(n);
                String name = extName.toLowerCase();

                Field tableField = vtable.getFields()[n - 1];
                String tableFieldName = tableField.getName();

                // Accepts either the lowercased source name or its filtered form, so fields
                // created with or without FIELD_RESTRICTION both match.
                if (!tableFieldName.equalsIgnoreCase(name) && !tableFieldName.equalsIgnoreCase(filterColumnName(name)))
                    throw new IllegalArgumentException("Column in indexima '" + tableFieldName + "' isn't at the same position as source column '" + name + "'");

                int columnType = meta.getColumnType(n);
                // Compares the java.sql.Types code that createFromSql stored on the field with the
                // one the source reports now.
                if (tableField.getJdbcColumnType() != columnType)
                    throw new IllegalArgumentException("Column in indexima '" + tableFieldName + "' " + "doesn't have the same type as source column '" + name + "' " + "with type '" + typeName + "'");
            }
        }
    }

	private static boolean forceDoubleForNumericWithScale(String jdbc)
    {
        // For these sources, NUMERIC columns with scale 0 become DOUBLE instead of an integer
        // type.
        return jdbc.startsWith("jdbc:redshift") || jdbc.startsWith("jdbc:postgres");
    }

    /**
     * Upper-cases the name and applies the same renames as createFromHive. For example,
     * "decimal(10,2)" gives "DOUBLE", "varchar(20)" gives "STRING", "array<int>" gives "STRING",
     * and "int" gives "INT".
     */
    public static String getHiveTypeFromSource(String typeName)
	{
		typeName = typeName.toUpperCase();
		
		if (typeName.startsWith("DECIMAL")) 
			return "DOUBLE";
		
		if (typeName.startsWith("VARCHAR") || typeName.startsWith("CHAR"))
			return "STRING";
		
		if (typeName.startsWith("ARRAY") || typeName.startsWith("MAP") || typeName.startsWith("STRUCT") || typeName.startsWith("UNIONTYPE"))
			return "STRING" ;
		
		return typeName;
	}

	/**
	 * Reads the rows of "desc fromTable" in order. Once a row with an empty, null or "#"-prefixed
	 * name appears, every later named row is treated as a partition column. Partition columns are
	 * moved to the front of vfields in the order they are met. columnId values are then shifted to
	 * match.
	 */
	private static void createFromHive(String jdbc, VTable destination, String fromTable, String user, List<Field> vfields, Map<String, Field> hfields, String driverVersion) throws SQLException
	{
		boolean isPartition = false;
		int partition = 0;
        try (Connection con = getConnection(jdbc, user, driverVersion); Statement st = con.createStatement(); ResultSet res = executeQuery(st, "desc " + fromTable, true))
        {
            while (res.next())
            {
                String colName = res.getString(1);
                String typeName = res.getString(2);
                // Header and separator rows are not columns. Their only effect is to switch later
                // rows into partition mode.
                if (colName == null || colName.length() == 0 || colName.startsWith("#"))
                    isPartition = true;
                else
                {
                    colName = colName.toLowerCase();

                    typeName = typeName.toUpperCase();

                    // -1 marks precision and scale as unknown for non-decimal types.
                    int precision = -1;
                    int scale = -1;

                    // "DECIMAL(10,2)" gives precision 10 and scale 2, "DECIMAL(5)" gives 5 and 0,
                    // and a bare "DECIMAL" gives 10 and 0. The type still becomes DOUBLE, but
                    // precision and scale stay on the field.
                    if (typeName.startsWith("DECIMAL"))
                    {
                        if (typeName.contains("("))
                        {
                            SParse stype = new SParse(typeName);
                            stype.next("(");

                            if (typeName.contains(","))
                            {
                                precision = Integer.parseInt(stype.nextTrim(","));
                                scale = Integer.parseInt(stype.nextTrim(")"));
                            }
                            else
                            {
                                precision = Integer.parseInt(stype.nextTrim(")"));
                                scale = 0;
                            }
                        }
                        else
                        {
                            precision = 10;
                            scale = 0;
                        }
                        typeName = "DOUBLE";
                    }
                    else if (typeName.startsWith("VARCHAR") || typeName.startsWith("CHAR"))
                        typeName = "STRING";

                    else if (typeName.startsWith("ARRAY") || typeName.startsWith("MAP") || typeName.startsWith("STRUCT")
                            || typeName.startsWith("UNIONTYPE"))
                        typeName = "STRING" ;
                    
                    // Type.valueOf throws IllegalArgumentException when the upper-cased Hive type
                    // name is not a Type constant.
                    Field field = new Field().init(colName, Type.valueOf(typeName), false, false);
                    field.setTable(destination);
                    field.precision = precision;
                    field.scale = scale;
                    
                    if (isPartition)
                    {
                        // remove partition in non partition columns
                        for (int n = 0; n < vfields.size(); n++)
                            if (vfields.get(n).name.equals(colName))
                            {
                                // Removes the earlier non-partition entry with the same name, so
                                // each partition column appears once in vfields.
                                vfields.remove(n);
                                break;
                            }
                        // Partition columns take positions 0, 1, 2 and so on at the front. For
                        // example, regular columns a (id 0), b (id 1) and p (id 2), with p then
                        // listed as a partition, become [p, a, b]. p gets id 0, and the loop below
                        // shifts a and b to 1 and 2.
                        field.columnId = partition;
                        vfields.add(partition, field);
                        partition++;
                    }
                    else
                    {
                        // The id is the current position. It is only final for tables without
                        // partitions; otherwise the closing loop adds the partition count.
                        field.columnId = vfields.size();
                        vfields.add(field);
                    }
                    // Keyed by the lowercased name, so the later partition entry replaces the
                    // earlier regular one with the same name.
                    hfields.put(colName, field);
                }
            }
        }

		// reorganize field after partition
		for (int n = partition; n < vfields.size(); n++)
			vfields.get(n).columnId += partition;
	}
	
	/**
	 * Builds a query that returns column metadata while reading no rows, or at most one for db2,
	 * using each dialect's row-limit syntax chosen by URI prefix. The default is "select * from T
	 * limit 0". fromTable is inserted as given.
	 */
	public static  String getQueryDiscoverTableStructure(String jdbc, String fromTable)
	{
		String select = "select * from " + fromTable + " limit 0";

        if (jdbc.startsWith("jdbc:sqlserver"))
          select = "select top 0 * from " + fromTable;
        else if (jdbc.startsWith("jdbc:oracle"))
          select = "select * from " + fromTable + " WHERE ROWNUM <= 0";
        else if (jdbc.startsWith("jdbc:db2"))
          select = "select * from " + fromTable + " FETCH FIRST 1 ROWS ONLY";
        else if (jdbc.startsWith("jdbc:ingres") || jdbc.startsWith("jdbc:informix-sqli"))
          select = "select first 0 * from " + fromTable;
        else if (jdbc.startsWith("jdbc:teradata") || jdbc.startsWith("jdbc:sybase:Tds") || jdbc.startsWith("jdbc:jtds"))
          select = "select * from " + fromTable + " where 1=0";
        else if (jdbc.startsWith("jdbc:sap"))
          select = "select * from " + fromTable + " where 1 = 0 limit 0";
        return select;
	}

	/**
	 * Reads the zero-row query's metadata and builds one Field per column, keeping the source name
	 * and its JDBC type code for checkColumnsFromSource. Columns whose exact source name is in
	 * partitionedColumnsSet are placed first. columnIds are then numbered 0 upward in that order.
	 * It always uses a pooled connection, whatever the driver version.
	 */
	private static void createFromSql(String jdbc, VTable destination, String fromTable, List<Field> vfields, Map<String, Field> hfields, Set<String> partitionedColumnsSet) throws SQLException
	{
		ResultSetMetaData meta;

		boolean forceDoubleForNumericWithScale0 = false;
        String select = getQueryDiscoverTableStructure(jdbc, fromTable);
        forceDoubleForNumericWithScale0 = forceDoubleForNumericWithScale(jdbc);
		boolean restrictName = ConfJdbcOptions.FIELD_RESTRICTION.getBoolean();

        List<Field> partitionedColumns = new ArrayList<Field>();
        List<Field> notPartitionedColumns = new ArrayList<Field>();
        
        try (Connection con = JDBCConnectionPools.getInstance().getOrCreate(jdbc);
             Statement st = createStatement(con);
             ResultSet rs = executeQuery(st, select, true))
        {
            meta = rs.getMetaData();
            for (int n = 1; n <= meta.getColumnCount(); n++)
            {
                String extName = meta.getColumnName(n);
                String typeName = meta.getColumnTypeName(n);
                String name = extName.toLowerCase();
                // With FIELD_RESTRICTION on, for example, "unit price (usd)" becomes
                // "unit_price_usd".
                String colName = restrictName ? filterColumnName(name) : name;
                int columnType = meta.getColumnType(n);
                Type sqlType = getSQLInputType(columnType, typeName, meta.getPrecision(n), meta.getScale(n), forceDoubleForNumericWithScale0);
                Field field = new Field().init(colName, sqlType, false, false);
                field.setExternalName(extName);
                field.setJdbcColumnType(columnType);

                field.setTable(destination);
                if (partitionedColumnsSet.contains(extName))
                    partitionedColumns.add(field);
                else
                    notPartitionedColumns.add(field);
                LOGGER.info("Jdbc column: " + colName + " with type " + sqlType.name());
            }
        }
        // Appending the remaining columns after the partition ones fixes the final column order.
        partitionedColumns.addAll(notPartitionedColumns);
        int fieldIdx=0;
        for (Field f: partitionedColumns) {
            f.columnId = fieldIdx;
            vfields.add(f);
            hfields.put(f.name, f);
            fieldIdx++;
        }

	}

	/**
	 * Applies the replacements in order. For example, "a.b c/d(e)" becomes "a.b_c/d(e)", then
	 * "ab_c/d(e)", then "ab_c-d(e)", and finally "ab_c-de". Quotes become underscores and commas
	 * are dropped.
	 */
	public static String filterColumnName(String colName)
	{
		return colName.replaceAll(" ", "_").replaceAll("'", "_").replaceAll("\\.", "").replaceAll(",", "").replaceAll("/", "-").replaceAll("\\(", "").replaceAll("\\)", "");
	}

	public static Connection getConnection(String jdbc, String user, String driverVersion) throws SQLException
	{
        // When impersonation is on, a Hive URI without "user=" is given a proxy-user parameter
        // naming the caller.
        if (ConfSecurityOptions.IMPERSONATION.getBoolean() && jdbc.startsWith("jdbc:hive") && !jdbc.contains("user="))
            jdbc = jdbc + ";hive.server2.proxy.user=" + user;

        // DriverManager.setLoginTimeout is a JVM-wide setting; it is reset from configuration on
        // each call.
        DriverManager.setLoginTimeout(ConfJdbcOptions.TIMEOUT.getInt());

        return getCustomConnection(jdbc, driverVersion);
	}

	public static Connection getConnection(String jdbc, String user) throws SQLException
	{
		return getConnection(jdbc, user, null);
	}

	/**
	 * With Hive impersonation, the JDBCConnect's user and password are not passed on; the
	 * proxy-user parameter takes their place. Every other case connects with the stored
	 * credentials.
	 */
	public static Connection getConnection(JDBCConnect jdbc, String user) throws SQLException
	{
        String url = jdbc.getUrl();
        DriverManager.setLoginTimeout(ConfJdbcOptions.TIMEOUT.getInt());

        if (ConfSecurityOptions.IMPERSONATION.getBoolean() && url.startsWith("jdbc:hive") && !url.contains("user="))
        {
            url = url + ";hive.server2.proxy.user=" + user;
            return getCustomConnection(url, jdbc.getDriverVersion());
        }

        return getCustomConnection(url, jdbc.getUser(), jdbc.getPassword(), jdbc.getDriverVersion());
	}

	/**
	 * A null or empty driverVersion uses the shared pool. Otherwise the driver comes from
	 * CustomDriverLoader, and connect opens a new connection outside the pool, with empty
	 * properties.
	 */
	private static Connection getCustomConnection(String url, String driverVersion) throws SQLException
    {
        if (!needsCustomDriver(driverVersion))
            return JDBCConnectionPools.getInstance().getOrCreate(url);

        Driver driver = CustomDriverLoader.getDriver(url, driverVersion);
        return driver.connect(url, new Properties());
	}

    private static Connection getCustomConnection(String url, String user, String password, String driverVersion) throws SQLException
    {
        if (!needsCustomDriver(driverVersion))
            return JDBCConnectionPools.getInstance().getOrCreate(url, user, password);

        Driver driver = CustomDriverLoader.getDriver(url, driverVersion);
        Properties props = new Properties();
        // Properties.put rejects null values, so user and password must be non-null on the
        // custom-driver path.
        props.put("user", user);
        props.put("password", password);
        return driver.connect(url, props);
    }

	private static boolean needsCustomDriver(String driverVersion)
    {
        return driverVersion != null && !driverVersion.isEmpty();
    }

	public static Statement createStatement(Connection c) throws SQLException
	{
		return createStatement(c, -1);
	}

	/**
	 * A fetch size of 0 or less keeps the driver's default.
	 */
	public static Statement createStatement(Connection c, int fetchSize) throws SQLException
	{
		Statement s = c.createStatement();
        if (fetchSize > 0)
            s.setFetchSize(fetchSize);
        return s;
	}

	public static ResultSet executeQuery(Statement s, String sql) throws SQLException
	{
		return executeQuery(s, sql, false);
	}
	
	public static void runQuery(Statement s, String sql, boolean timeOut) throws SQLException
    {
    	// the result set is only opened to run the query, then closed
    	try ( ResultSet rs =executeQuery(s, sql, timeOut) )
    	{
    		
    	}
    }

	/**
	 * With timeOut set, it tries the driver's own timeout, in seconds. If setQueryTimeout throws
	 * SQLException, the query runs through executeQueryTimeOut instead, with the same limit.
	 */
	public static ResultSet executeQuery(Statement s, String sql, boolean timeOut) throws SQLException
	{
		if (timeOut)
		{
			try
			{
				s.setQueryTimeout(ConfJdbcOptions.QUERY_TIMEOUT.getInt());
			}
			catch (SQLException exc)
			{
				return executeQueryTimeOut(s, sql);
			}
		}
		return s.executeQuery(sql);
	}
	
	/**
	 * Submits the query to POOL and waits QUERY_TIMEOUT seconds. On timeout, the future is
	 * cancelled with interruption and an SQLException is thrown. Execution failures and interrupts
	 * are wrapped in SQLException with the original as cause. The messages say Hive whatever the
	 * driver.
	 */
	private static ResultSet executeQueryTimeOut(Statement s, String sql) throws SQLException
	{
		Future<ResultSet> future = POOL.submit(() -> s.executeQuery(sql));
        try
        {
            return future.get(ConfJdbcOptions.QUERY_TIMEOUT.getInt(), TimeUnit.SECONDS);
        }
        catch (TimeoutException e)
        {
            future.cancel(true);
            throw new SQLException("Time out during Hive query execution");
        }
        catch (ExecutionException | InterruptedException ex)
        {
        	throw new SQLException("Hive query execution failure.", ex);
        }
	}

	/**
	 * Uses the message of the throwable wrapped in an UndeclaredThrowableException when there is
	 * one; otherwise the exception's own message, which may be null.
	 */
	private static String getExceptionMessage(Exception e)
	{
		if (e instanceof UndeclaredThrowableException)
		{
			UndeclaredThrowableException ut = (UndeclaredThrowableException) e;
			if (ut.getUndeclaredThrowable() != null)
				return ut.getUndeclaredThrowable().getMessage();
		}
		return e.getMessage();
	}

}
