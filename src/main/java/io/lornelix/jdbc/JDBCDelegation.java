/*
 * Generates SQL for an external database through a Dialect, runs it over JDBC and passes each
 * result row, converted by JDBC2TypeConverter, to a caller-supplied consumer or fetcher. Delegated
 * queries, line fetching and sampling run under the Hadoop UserGroupInformation when
 * HadoopFile.getUGI() returns one. Each statement is built by making Dialect calls in clause order
 * (select, fields, from, where, group by, having, order, limit) and reading the text back with
 * getSQL(). An AbstractConverter carries the table aliases and the current clause state while the
 * statement is built. Connections, statements and result sets are opened through Delegate and
 * closed by try-with-resources, and failures reach callers as SQLException.
 */
package io.lornelix.jdbc;

import io.lornelix.Delegate;
import io.lornelix.Field;
import io.lornelix.KillQueryManager;
import io.lornelix.LineConsumer;
import io.lornelix.VTable;
import io.lornelix.conf.ConfAnalyserOptions;
import io.lornelix.exec.Executor;
import io.lornelix.file.HadoopFile;
import io.lornelix.file.PartFile;
import io.lornelix.jdbc.external.AbstractConverter;
import io.lornelix.jdbc.external.ConverterContext;
import io.lornelix.jdbc.external.DelegateGroupBy;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalShowTable;
import io.lornelix.jdbc.external.ExternalTable;
import io.lornelix.server.Client;
import io.lornelix.server.events.QueryExternalInformation;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.result.ResultSink;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.Join;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Subclasses supply the Dialect. Every builder and query method calls getDialect() again, so the
 * dialect decides what SQL text is produced.
 */
public abstract class JDBCDelegation {

	private static final Logger LOGGER = LogManager.getLogger(JDBCDelegation.class);

	// Check if the query has been killed  every KILL_ROWS_MODULO iterations
	private static final int KILL_ROWS_MODULO = 10_000;

	/**
	 * Upper bound used in place of the external table's real row count when the sampling
	 * percentage is computed.
	 */
	private static final long MAX_SAMP = ConfAnalyserOptions.SAMPLING_EXTERNAL_MAX.getInt();

	public abstract Dialect getDialect();

	/**
	 * Looks up the driver by the "jdbc:" prefix plus the lower-cased source name, so "MySQL" and
	 * "mysql" find the same Drivers entry.
	 */
	public String generateJDBCUrl(String url, String externalSource, String database, Map<String, String> parameters) {
		Drivers drivers = Drivers.find("jdbc:" + externalSource.toLowerCase());
		return drivers.createJDBCURL(url, database, parameters);
	}

	/**
	 * A limit of zero or less leaves out the LIMIT clause. For example, ("t", 5) gives "SELECT *
	 * FROM t LIMIT 5" and ("t", 0) gives "SELECT * FROM t".
	 */
	public String createSelectStar(String tablename, int limit) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM ").append(tablename);
		if (limit > 0) {
			sb.append(" LIMIT ").append(limit);
		}
		return sb.toString();
	}

	/**
	 * Returns the number of rows passed to lines. When a Hadoop UGI is present, the query runs
	 * inside doAs, and any failure is logged before it is rethrown.
	 */
	public long execute(SQL sql, LineConsumer lines, QueryInfo info) throws SQLException, IOException, InterruptedException {
		UserGroupInformation ugi = HadoopFile.getUGI();
		if (ugi != null) {
			return ugi.doAs((PrivilegedExceptionAction<Long>) () -> {
				try {
					return doExecute(sql, lines, info);
				} catch (Exception e) {
					LOGGER.error(e);
					throw e;
				}
			});
		} else {
			return doExecute(sql, lines, info);
		}
	}

	/**
	 * Default consumer that forwards each converted row to the result sink.
	 */
	public LineConsumer getConsumer(SQL sql, ResultSink resultSink) {
		return resultSink::acceptResult;
	}

	/**
	 * Factory hook so that subclasses can change how JDBC values become engine values.
	 */
	protected JDBC2TypeConverter getJDBC2TypeConverter() {
		return new JDBC2TypeConverter();
	}

	/**
	 * Registers the new statement on the SQL object so that a kill request can cancel it while it
	 * runs. doExecute clears it in its finally block.
	 */
	private Statement createStatement(Connection con, SQL sql) throws SQLException {
		Statement st = Delegate.createStatement(con);
		sql.setDelegatedStatementToKill(st);
		return st;
	}

	/**
	 * A query that already carries an error, or one killed before connecting, returns 0 rows
	 * without contacting the source. In the killed case a duration of 0 is recorded.
	 */
	private long doExecute(SQL sql, LineConsumer lines, QueryInfo info) throws SQLException {
		if (sql.error != null) {
			return 0;
		}
		long processedRows = 0;
		Dialect dialect = getDialect();
		String sqlStatement = buildStatement(dialect, sql);
		// The dialect may rewrite aliases after the statement is built, for example to fit the
		// source's naming rules.
		sqlStatement = dialect.rewriteAliasesIfNeeded(sqlStatement, sql);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("sending delegated sql request (" + sqlStatement + ")");
		}

		long start = System.nanoTime();
		QueryExternalInformation extInfo = info.createExternalExecution(sql.vtable.getJdbcTableFullName());
		extInfo.setDialect(dialect.getName());
		JDBC2TypeConverter typeConverter = getJDBC2TypeConverter();
		if (info.isKilled()) {
			extInfo.setDuration(0);
			return 0;
		}
		try (Connection con = Delegate.getConnection(sql.vtable.getJdbcUri(), sql.user)) {
			try (Statement st = createStatement(con, sql)) {
				try (ResultSet res = Delegate.executeQuery(st, sqlStatement, false)) {
					// Durations are measured from the same start and converted from nanoseconds to
					// milliseconds. This one covers only query submission, while setDuration below
					// also covers reading the rows.
					extInfo.setQueryExecutionDuration((System.nanoTime() - start) / 1_000_000);
					ResultSetMetaData meta = res.getMetaData();
					JDBCColumInformation[] columnInfos = readColumnMetadata(meta);
					// The kill flag is checked only when processedRows is a multiple of
					// KILL_ROWS_MODULO (0, 10000, 20000, ...), which keeps the check cost low on
					// large results.
					while (res.next() && !(processedRows % KILL_ROWS_MODULO == 0 && info.isKilled())) {
						Object[] row = typeConverter.convertForIndexima(res, columnInfos, sql);
						lines.accept(row);
						processedRows++;
					}
					extInfo.setDuration((System.nanoTime() - start) / 1_000_000);
				}
			}
		} catch (Exception e) {
			// The error is recorded on the external-execution info before it is wrapped, so the
			// query events show why the delegation failed.
			extInfo.setError(e.getMessage());
			LOGGER.error("Fail delegating request to (" + dialect.getName() + ")", e);
			throw new SQLException(e);
		} finally {
			// Runs on success and on failure, so a later kill does not reach a closed statement.
			sql.clearDelegatedStatementToKill();
		}
		return processedRows;
	}

	/**
	 * Same UGI handling as execute. The statement comes from the SQLBuilder instead of a parsed
	 * SQL tree, and rows go to a LineFetcher.
	 */
	public void fetchLines(VTable vtable, SQLBuilder builder, String[] insLine, Object[] aggLine, Object[] countLine, QueryExternalInformation infos, LineFetcher line, String user)
			throws SQLException, IOException, InterruptedException {

		UserGroupInformation ugi = HadoopFile.getUGI();
		if (ugi != null) {
			ugi.doAs((PrivilegedExceptionAction<Void>) () -> {
				try {
					doFetchLines(vtable, builder, insLine, aggLine, countLine, infos, line, user);
					return null;
				} catch (Exception e) {
					LOGGER.error(e);
					throw e;
				}
			});
		} else {
			doFetchLines(vtable, builder, insLine, aggLine, countLine, infos, line, user);
		}
	}

	/**
	 * Builds the converter for the main table and registers each join table under its alias. Joins
	 * whose VTable reference is empty are skipped. Aliases from a parent converter are copied in,
	 * so names known to the enclosing query resolve in this one.
	 */
	private static AbstractConverter createConverter(Dialect dialect, ExternalTable table, Join[] joins, AbstractConverter parent) {
		AbstractConverter converter = dialect.getConverter(table);
		for (Join j : joins) {
			VTable vTable = j.getVTable().get();
			if (vTable != null) {
				ExternalTable jt = new ExternalTable(vTable);
				jt.setAlias(j.getAlias());
				converter.addAlias(jt);
			}
		}
		if (parent != null) {
			parent.getAliases().values().forEach(converter::addAlias);
		}
		return converter;
	}

	/**
	 * Builds SELECT fields, aggregates, count-distinct operands, FROM, optional joins, partition
	 * filters and GROUP BY from the builder. The select order (fields, then non-DISTINCT
	 * aggregates, then count-distinct columns) is the column order that the converter in
	 * doFetchLines relies on.
	 */
	protected String buildStatement(Dialect dialect, VTable vtable, SQLBuilder builder) {
		dialect.select();
		// aggregation needs both aggregate operations and grouping fields
		boolean aggregation = ((builder.getOps().length > 0) && (builder.getFields().length > 0));
		boolean countDistincts = !builder.getCountDistincts().isEmpty();
		ExternalTable table = new ExternalTable(vtable);
		if (builder.getSql() != null) {
			table.setAlias(builder.getSql().getFromAlias());
		}
		AbstractConverter converter = createConverter(dialect, table, builder.getJoins(), null);

		boolean supportDuplicate = dialect.supportDuplicateFieldInSelect();
		// Filled only when the dialect cannot repeat a column in SELECT. It maps each selected
		// field's full name to its select position so that count distincts on an already selected
		// field can reuse it.
		Map<String, Integer> countDistinctPossibleOperand = supportDuplicate ? null : new HashMap<>();
		int idx = 0;
		// Join keys are left out of the select list and do not advance idx, so idx matches the
		// real select position.
		for (Field f : builder.getFields()) {
			if (f.isJoinKey()) {
				continue;
			}
			if (f.isExpression() || f.isCalculatedField()) {
				dialect.addField(converter, f.getCalculationTree(), Dialect.Status.SELECT_CLAUSE);
			} else {
				dialect.addField(converter, f);
			}
			if (countDistinctPossibleOperand != null) {
				countDistinctPossibleOperand.put(f.getFullName(), idx);
			}
			idx++;
		}
		// DISTINCT operations add no select column here. Count distincts are handled from
		// getCountDistincts below.
		for (AggregateOp agg : builder.getOps()) {
			if (agg.is(AggregateOp.Funct.DISTINCT)) {
				continue;
			}
			dialect.addField(converter, agg, Dialect.Status.SELECT_CLAUSE);
		}
		int cdIndex = 0;
		// Example: with fields a, b and a count distinct on b, when duplicates are not allowed,
		// pos is 1, skipCountDistinct(0, 1) is recorded and a constant placeholder column is
		// selected instead. doFetchLines later copies select column 1 into count-distinct slot 0.
		for (AggregateOp agg : builder.getCountDistincts()) {
			Integer pos = countDistinctPossibleOperand != null ?
					countDistinctPossibleOperand.get(agg.getOperand1().getFullName()) : null;
			if (pos != null) {
				builder.skipCountDistinct(cdIndex, pos);
				// The placeholder keeps the number and order of result columns the same as when
				// the operand is selected.
				dialect.addField("'skippedCD'"); // fake column to add
			} else {
				dialect.addField(converter, agg.getOperand1(), Dialect.Status.SELECT_CLAUSE);
			}
			cdIndex++;
		}

		dialect.addFrom(table);

		// Joins are rendered in SQL only for external VTables.
		if ((builder.getJoins().length > 0) && vtable.isExternal()) {
			dialect.addJoins(converter, table, builder.getJoins());
		}

		//process partitions
		List<PartFile.KeyValue> partitions = builder.getPartitions();
		// Each partition key/value adds one condition under a single WHERE, resolved to the
		// VTable's field.
		if (partitions != null && !partitions.isEmpty()) {
			converter.setState(ConverterContext.State.WHERE);
			dialect.where();
			for (PartFile.KeyValue p : partitions) {
				dialect.addWhereClause(table, vtable.getField(p.getField()), p.getValue());
			}
		}
		// then emit a group by if we have agregation or count distinct
		if (aggregation || countDistincts) {
			converter.setState(ConverterContext.State.GROUP);
			dialect.groupBy();
			for (Field f : builder.getFields()) {
				if (f.isExpression() || f.isCalculatedField()) {
					dialect.addField(converter, f.getCalculationTree(), Dialect.Status.GROUP_BY);
				} else {
					dialect.addField(converter, f);
				}
			}
			for (AggregateOp agg : builder.getCountDistincts()) {
				Integer pos = countDistinctPossibleOperand != null ?
						countDistinctPossibleOperand.get(agg.getOperand1().getFullName()) : null;
				// Skipped operands already appear in GROUP BY as ordinary fields, so they are not
				// added again.
				if (pos == null) {
					dialect.addField(converter, agg.getOperand1(), Dialect.Status.GROUP_BY);
				}
			}
		}
		return dialect.getSQL();
	}

	/**
	 * Each root subquery is added in turn. A grouping query uses UNION, otherwise UNION ALL.
	 */
	public static String buildUnionStatement(Dialect dialect, SQL sql) {
		boolean isUnionAll = !sql.isGroup;
		for (SQL sub : sql.getRootSubQueries()) {
			dialect.addUnion(sub, isUnionAll);
		}
		return dialect.getSQL();
	}

	public static String buildStatement(Dialect dialect, SQL sql) {
		return buildStatement(dialect, sql, null);
	}

	/**
	 * parentConverter is non-null when this SQL is built as a subquery of another, so outer
	 * aliases stay resolvable.
	 */
	public static String buildStatement(Dialect dialect, SQL sql, AbstractConverter parentConverter) {

		if (sql.getOperation() == SQL.Operation.UNION) {
			return buildUnionStatement(dialect, sql);
		}
		dialect.select();
		// Integer.MAX_VALUE is treated as no limit here. Dialects that put the limit in the SELECT
		// clause get it now, and addLimit at the end is called for every dialect.
		if (dialect.isLimitInSelectClause() && sql.limit != Integer.MAX_VALUE) {
			dialect.addLimitInSelectClause(sql.limit);
		}

		ExternalTable table = new ExternalTable(sql.vtable);
		table.setAlias(dialect.rewriteTableAliasIfNeeded(sql.getFromAlias()));
		List<Tree> selectNotAggregateFields = new ArrayList<>();
		AbstractConverter converter = createConverter(dialect, table, sql.joins, parentConverter);
		Tree[] groups = sql.getGroupBy();
		SQL.Order[] orders = sql.getOrders();

		List<Tree> aliasNeeded = new ArrayList<>();
		// The dialect may add select expressions to the GROUP BY list before aliases are decided.
		groups = dialect.addExpressionInGroupBy(sql.select, groups);
		if (dialect.needAliasInGroupBy() && groups != null) {
			for (int i = 0; i < groups.length; i++) {
				aliasNeeded.add(groups[i]);
			}
		}
		// Ordered select expressions need aliases only when explicit columns are listed. SELECT *
		// queries (isAll) skip this.
		if (dialect.needAliasInGroupBy() && orders != null && !sql.isAll) {
			for (int i = 0; i < orders.length; i++) {
				aliasNeeded.add(sql.select[orders[i].getId()]);
			}
		}
		dialect.setAliasNeeded(aliasNeeded);

		if (sql.isDistinct()) {
			dialect.addDistinct();
		}
		// Add Fields
		if (sql.isAll && !containsCalculatedField(sql.select) && !converter.sendFieldNameForSelectAll()) {
			dialect.addAllFields();
		} else {
			// Columns masked from GROUP BY and columns rejected by shouldAddSelectField are left
			// out of SELECT.
			HashSet<Integer> maskedColumns = new HashSet<>(sql.getMaskGroupByColumns());
			for (int i = 0; i < sql.select.length; i++) {
				if (shouldAddSelectField(dialect, sql.select[i], groups)) {
					if (!maskedColumns.contains(i)) {
						// addSelectField also collects non-aggregate select trees into
						// selectNotAggregateFields. Whether that list is empty is passed to
						// DelegateGroupBy.
						dialect.addSelectField(converter, sql.select[i], sql.selectName[i], selectNotAggregateFields);
					}
				}
			}
		}

		// Add From
		if (table.isSubQuery()) {
			SQL subQuery = table.getSubQuery();
			dialect.addSubQueryFrom(table, subQuery);
		} else {
			dialect.addFrom(table);
		}
		// The converter state is switched before each clause so that fields render in the form
		// that clause needs.
		dialect.addJoins(converter, table, sql.joins);
		converter.setState(ConverterContext.State.WHERE);
		dialect.addWhereClause(converter, sql.getWhere().getTree(), sql);
		// Add GROUP BY => Add possible alias
		if ((groups != null) && (groups.length > 0)) {
			converter.setState(ConverterContext.State.GROUP);

			DelegateGroupBy delegateGroupBy = new DelegateGroupBy(sql, dialect, selectNotAggregateFields.isEmpty());

			boolean setGroupByClause = false;
			for (int i = 0; i < groups.length; i++) {
				String groupByName = delegateGroupBy.getGroupByName(i);
				int groupByPosition = delegateGroupBy.getGroupBySelectPosition(groups[i], i);
				Tree groupField = delegateGroupBy.getGroupByField(groups[i]);
				if (groupField != null) {
					// The GROUP BY keyword is written only when the first group field resolves to
					// a non-null tree, so no empty GROUP BY clause is produced.
					if (!setGroupByClause) {
						dialect.groupBy();
						setGroupByClause = true;
					}
					dialect.addField(converter, groupField, groupByName, groupByPosition, Dialect.Status.GROUP_BY);
				}
			}
		}

		// Add HAVING
		Tree t = sql.getHaving();
		if (t != null) {
			dialect.having();
			dialect.addField(converter, t, Dialect.Status.HAVING);
		}

		// Add Order
		if (orders != null) {
			converter.setState(ConverterContext.State.ORDER);
			dialect.orderBy();
			for (SQL.Order order : orders) {
				// Order positions are 1-based in SQL, so select index 0 becomes position 1.
				dialect.addField(converter, sql.select[order.isel], order.asName, order.isel + 1, Dialect.Status.ORDER_BY);
				if (order.isAsc) {
					dialect.asc();
				} else {
					dialect.desc();
				}
			}
		}
		dialect.addLimit(sql.limit);
		return dialect.getSQL();
	}

	/**
	 * JDBC metadata columns are 1-based, so array slot n holds column n + 1, with its type, scale
	 * and precision.
	 */
	private JDBCColumInformation[] readColumnMetadata(ResultSetMetaData meta) throws SQLException {
		int columnCount = meta.getColumnCount();
		JDBCColumInformation[] result = new JDBCColumInformation[columnCount];
		for (int n = 0; n < columnCount; n++) {
			result[n] = new JDBCColumInformation(meta.getColumnType(n + 1), meta.getScale(n + 1),meta.getPrecision(n + 1));
		}
		return result;
	}

	/**
	 * Decides whether a select tree can appear next to a GROUP BY on a dialect without
	 * nested-field support. With no grouping, or for constants and aggregates, it is always kept.
	 * A bare reference is kept only if it is itself grouped. For other expressions, every
	 * reference inside must be grouped. Example: GROUP BY a keeps a and SUM(b) but drops a + b.
	 */
	private static boolean shouldAddSelectField(Dialect dialect, Tree select, Tree[] groupBy) {
		if (dialect.supportNestedField()) {
			return true;
		}
		if ((groupBy == null) || (groupBy.length == 0)) {
			return true;
		}
		// should never skip any non-field element
		if (select.isConstant() || select.isAggregate()) {
			return true;
		}
		if (select.isReference()) {
			return ArrayUtils.contains(groupBy, select);
		}
		if (ArrayUtils.contains(groupBy, select)) {
			return true;
		}
		List<Tree> allRefOrAgg = new ArrayList<>();
		select.getReferencesOrAggregates(allRefOrAgg);
		for (Tree tree : allRefOrAgg) {
			if (tree.isReference() && !ArrayUtils.contains(groupBy, tree)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs the builder's statement and passes each converted row to the fetcher with a shared
	 * LineInsertContext. It then waits until the context has counted as many completed inserts as
	 * rows read.
	 */
	private void doFetchLines(VTable vtable, SQLBuilder builder, String[] insLine, Object[] aggLine, Object[] countLine, QueryExternalInformation infos, LineFetcher line, String user) throws SQLException {
		Dialect dialect = getDialect();
		if (infos != null) {
			infos.setDialect(dialect.getName());
		}
		String statement = buildStatement(dialect, vtable, builder);
		long start = System.nanoTime();
		JDBC2TypeConverter typeConverter = getJDBC2TypeConverter();

		try (Connection con = Delegate.getConnection(vtable.getJdbcUri(), user)) {
			try (Statement st = Delegate.createStatement(con)) {
				try (ResultSet res = Delegate.executeQuery(st, statement, false)) {
					if (infos != null) {
						infos.setQueryExecutionDuration((System.nanoTime() - start) / 1_000_000);
					}
					ResultSetMetaData meta = res.getMetaData();
					JDBCColumInformation[] columnInfos = readColumnMetadata(meta);
					boolean doContinue = true;
					Client.LineInsertContext ctx = new Client.LineInsertContext(true, null);
					int sqlCount = 0;
					LOGGER.info("Fetch line, start inserting lines...");
					while (doContinue && res.next() ) {
						sqlCount++;
						// Fresh arrays for each row, because the fetcher may keep them after it
						// returns.
						String[] lineConverted = new String[insLine.length];
						Object[] aggregatesConverted = new Object[aggLine.length];
						Object[] countConverted = new Object[countLine.length];
						typeConverter.convertForIndexima(insLine, aggLine, lineConverted, aggregatesConverted, countConverted, res, columnInfos);
						// Fills count-distinct slots that reused a select column (see
						// buildStatement) from that column's converted value, leaving null values
						// out.
						builder.getCountDistinctSkipped()
								.forEach((cd, select) -> {
									if (lineConverted[select] != null) {
										countConverted[cd] = lineConverted[select];
									}
								});
						// When more than one aggregate is present and the first is numeric, that
						// value is taken as the number of source rows this line stands for. For
						// example, 7 adds 7 to the line count instead of 1.
						if (aggregatesConverted.length > 1 && aggregatesConverted[0] instanceof Number) {
							int nbRowsToInsert = ((Number) aggregatesConverted[0]).intValue();
							ctx.getLineCount().addAndGet(nbRowsToInsert);
						} else {
							ctx.getLineCount().incrementAndGet();
						}

						runInsert(lineConverted, aggregatesConverted, countConverted, ctx, line);
						// check if there is no exception.
						doContinue = ctx.getException() == null;
						// A kill stops fetching at once. The row count is not recorded, and the
						// completion wait and exception checks are skipped.
						if (KillQueryManager.getInstance().isKilled(builder.getQueryId())) {
							if (infos != null) {
								infos.setDuration((System.nanoTime() - start) / 1_000_000);
							}
							LOGGER.info("Fetch line aborted on kill query");
							return;
						}
					}
					handleCtxException(ctx);
					if (infos != null) {
						infos.setNbRowsFetched(ctx.getLineCount().longValue());
						infos.setDuration((System.nanoTime() - start) / 1_000_000);
					}
					LOGGER.info("Fetch line, waiting insertion completion...");
					// ctx.getCount() is incremented by runInsert whether fetch succeeds or fails,
					// so this wait ends once every read row has been handled. The context's
					// exception is checked again afterwards.
					while (ctx.getCount() < sqlCount) {
						Executor.pause(500);
					}

					handleCtxException(ctx);
					LOGGER.info("Fetch line completed, " + ctx.getCount() + " lines inserted.");
				}
			}
		} catch (Exception e) {
			LOGGER.error("Fail fetching lines from External source.", e);
			throw new SQLException(e);
		}
	}

	/**
	 * Turns a failure stored in the context into a SQLException.
	 */
	private void handleCtxException(Client.LineInsertContext ctx) throws SQLException {
		if (ctx.getException() != null) {
			LOGGER.error("Fail fetching lines from External source.", ctx.getException());
			throw new SQLException(ctx.getException());
		}
	}

	/**
	 * The count increment is in finally so that completion tracking stays accurate even when fetch
	 * throws.
	 */
	private void runInsert(String[] insLine, Object[] aggregates, Object[] countDistinct, Client.LineInsertContext ctx, LineFetcher line) {
		try {
			line.fetch(insLine, aggregates, countDistinct, ctx);
		} finally {
			ctx.incrementCount();
		}
	}

	/**
	 * Same UGI handling as execute, for reading a sample of the table through the fetcher.
	 */
	public void fetchSampling(VTable vtable, Field[] fields, String[] insLine, LineFetcher line, boolean disableSamplingCondition, String user)
			throws SQLException, IOException, InterruptedException {

		UserGroupInformation ugi = HadoopFile.getUGI();
		if (ugi != null) {
			ugi.doAs((PrivilegedExceptionAction<Void>) () -> {
				try {
					doFetchSampling(vtable, fields, insLine, line, disableSamplingCondition, user);
					return null;
				} catch (Exception e) {
					LOGGER.error(e);
					throw e;
				}
			});
		} else {
			doFetchSampling(vtable, fields, insLine, line, disableSamplingCondition, user);
		}

	}

	/**
	 * Defaults to false. Subclasses override it when their source has databases.
	 */
	public boolean hasDatabaseSupport() {
		return false;
	}

	public List<ExternalShowTable> showTables(String url, String databaseOrSchema, String user) throws SQLException {
		Dialect dialect = getDialect();
		// With no database or schema given, and when the dialect asks for it, tables and views are
		// listed for every database the source reports. Otherwise only the given one is listed.
		if (dialect.shouldShowDatabases() && !StringUtils.isNotEmpty(databaseOrSchema)) {
			List<String> databases = showDatabases(url, user);
			List<ExternalShowTable> tables = new ArrayList<>();
			for (String database : databases) {
				tables.addAll(executeShowTablesAndViews(url, database, user));
			}
			return tables;
		} else {
			return executeShowTablesAndViews(url, databaseOrSchema, user);
		}
	}

	/**
	 * Opens one connection for the table listing and, when the dialect asks for it, the view
	 * listing as well.
	 */
	private List<ExternalShowTable> executeShowTablesAndViews(String url, String database, String user) throws SQLException {
		Dialect dialect = getDialect();
		List<ExternalShowTable> tables = new ArrayList<>();
		try (Connection con = Delegate.getConnection(url, user)) {
			tables.addAll(executeShowTables(con, database));
			if (dialect.shouldPerformShowViews()) {
				tables.addAll(executeShowViews(con, database));
			}
		} catch (Exception e) {
			throw new SQLException(e);
		}
		return tables;
	}

	private List<ExternalShowTable> executeShowTables(Connection con, String database) throws SQLException {
		Dialect dialect = getDialect();
		dialect.showTables(database);
		String statement = dialect.getSQL();
		List<ExternalShowTable> tables = new ArrayList<>();
		try (Statement st = Delegate.createStatement(con)) {
			try (ResultSet res = Delegate.executeQuery(st, statement, false)) {
				while (res.next()) {
					tables.add(dialect.formatShowTable(database, res));
				}
				return tables;
			}
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	private List<ExternalShowTable> executeShowViews(Connection con, String database) throws SQLException {
		Dialect dialect = getDialect();
		dialect.showViews(database);
		String statement = dialect.getSQL();
		List<ExternalShowTable> tables = new ArrayList<>();
		try (Statement st = Delegate.createStatement(con)) {
			try (ResultSet res = Delegate.executeQuery(st, statement, false)) {
				while (res.next()) {
					tables.add(dialect.formatShowView(database, res));
				}
				return tables;
			}
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	/**
	 * Takes the database names from the first column of the dialect's show-databases result.
	 */
	private List<String> showDatabases(String url, String user) throws SQLException {
		List<String> databases = new ArrayList<>();
		Dialect dialect = getDialect();
		dialect.showDatabases();
		String statement = dialect.getSQL();
		try (Connection con = Delegate.getConnection(url, user)) {
			try (Statement st = Delegate.createStatement(con)) {
				try (ResultSet res = Delegate.executeQuery(st, statement, false)) {
					while (res.next()) {
						databases.add(res.getString(1));
					}
					return databases;
				}
			}
		} catch (Exception e) {
			LOGGER.error("Fail fetching sampling from " + dialect.getName(), e);
			throw new SQLException(e);
		}
	}

	public long countLines(VTable vtable, String user) throws SQLException {
		return countLines(vtable, new ExternalTable(vtable), user);
	}

	/**
	 * Issues SELECT COUNT(*) on the table. An empty result gives 0.
	 */
	private long countLines(VTable vtable, ExternalTable table, String user) throws SQLException {
		Dialect dialect = getDialect();
		dialect.select();
		dialect.addExpression(" COUNT(*) ");
		dialect.addFrom(table);
		String statement = dialect.getSQL();
		try (Connection con = Delegate.getConnection(vtable.getJdbcUri(), user)) {
			try (Statement st = Delegate.createStatement(con)) {
				try (ResultSet res = Delegate.executeQuery(st, statement, false)) {
					long count = 0L;
					if (res.next()) {
						count = res.getLong(1);
					}
					return count;
				}
			}
		} catch (Exception e) {
			LOGGER.error("Fail fetching sampling from " + dialect.getName(), e);
			throw new SQLException(e);
		}
	}

	/**
	 * The sampling percentage is SAMPLING_INTERNAL_MAX divided by the row count (capped at
	 * MAX_SAMP) times 100, rounded, capped at 100, with 10 used when it rounds to 0 or less.
	 * Example: 1000 / 50000 gives 2%, and 1000 / 500 gives 200, capped to 100. A count of 0 gives
	 * Infinity, which rounds to Long.MAX_VALUE and is capped to 100.
	 */
	private void doFetchSampling(VTable vtable, Field[] fields, String[] insLine, LineFetcher line, boolean disableSamplingCondition, String user) throws SQLException {
		ExternalTable table = new ExternalTable(vtable);
		long lineCount = countLines(vtable, table, user);
		if (lineCount > MAX_SAMP) {
			lineCount = MAX_SAMP;
		}
		double percent = (ConfAnalyserOptions.SAMPLING_INTERNAL_MAX.getDouble() / ((double) lineCount)) * 100d;
		long limit = Math.round(percent);
		if (limit > 100) {
			limit = 100;
		} else if (limit <= 0) {
			limit = 10;
		}
		Dialect dialect = getDialect();
		dialect.select();
		AbstractConverter converter = dialect.getConverter(table);
		// Only plain columns are sampled. Expressions and calculated fields are skipped.
		for (Field f : fields) {
			if (f.isExpression() || f.isCalculatedField()) {
				continue;
			}
			dialect.addField(converter, f);
		}
		dialect.addFrom(table);
		// The percentage filter is added only when the caller allows it and the dialect supports
		// it. The LIMIT of SAMPLING_INTERNAL_MAX rows is applied in both cases.
		if (!disableSamplingCondition && dialect.supportSamplingCondition()) {
			dialect.where();
			dialect.addSamplingCondition(limit);
		}
		dialect.limit(ConfAnalyserOptions.SAMPLING_INTERNAL_MAX.getInt());
		JDBC2TypeConverter typeConverter = getJDBC2TypeConverter();
		String statement = dialect.getSQL();

		try (Connection con = Delegate.getConnection(vtable.getJdbcUri(), user)) {
			try (Statement st = Delegate.createStatement(con)) {
				try (ResultSet res = Delegate.executeQuery(st, statement, false)) {
					ResultSetMetaData meta = res.getMetaData();
					JDBCColumInformation[] columnInfos = readColumnMetadata(meta);
					boolean doContinue = true;
					Client.LineInsertContext ctx = new Client.LineInsertContext(true, null);
					while (doContinue && res.next()) {
						// insLine serves as both the input and the output array, so each row
						// overwrites the previous one before the fetcher sees it. Aggregates and
						// count distincts are passed as null.
						typeConverter.convertForIndexima(insLine, null, insLine, null, null, res, columnInfos);
						line.fetch(insLine, null, null, ctx);
						// check if there is no exception.
						doContinue = ctx.getException() == null;
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("Fail fetching sampling from HIVE.", e);
			throw new SQLException(e);
		}
	}

	/**
	 * Checks each tree's field, so every select tree must have one.
	 */
	private static boolean containsCalculatedField(Tree[] trees) {
		for (Tree tree : trees) {
			if (tree.getField().isCalculatedField()) {
				return true;
			}
		}
		return false;
	}

	@FunctionalInterface
	public interface LineFetcher {
		void fetch(String[] insLine, Object[] aggregates, Object[] countDistinct, Client.LineInsertContext ctx);
	}

	/**
	 * Holds the pieces of a fetch query (fields, aggregate ops, joins, partitions, count
	 * distincts) and records which count distincts reuse a select column. The array fields start
	 * empty rather than null, while partitions stays null until it is set.
	 */
	public static class SQLBuilder {
		private Field[] fields = new Field[0];
		private AggregateOp[] ops = new AggregateOp[0];
		private Join[] joins = new Join[0];
		private final SQL sql;
		private int queryId;
		private List<PartFile.KeyValue> partitions;
		private final List<AggregateOp> countDistincts = new ArrayList<>();
		/**
		 * Keys are count-distinct indexes and values are select column positions. Filled by
		 * buildStatement and read by doFetchLines.
		 */
		private final Map<Integer, Integer> countDistinctSkipped = new HashMap<>();

		public SQLBuilder(SQL sql) {
			this.sql = sql;
		}

		public SQL getSql() {
			return sql;
		}

		public Field[] getFields() {
			return fields;
		}

		public AggregateOp[] getOps() {
			return ops;
		}

		public Join[] getJoins() {
			return joins;
		}

		public void setFields(Field[] fields) {
			this.fields = fields;
		}

		public void setOps(AggregateOp[] ops) {
			this.ops = ops;
		}

		public void setJoins(Join[] joins) {
			this.joins = joins;
		}

		public int getQueryId() {
			return queryId;
		}

		public void setQueryId(int queryId) {
			this.queryId = queryId;
		}

		public List<PartFile.KeyValue> getPartitions() {
			return partitions;
		}

		public void setPartitions(List<PartFile.KeyValue> partitions) {
			this.partitions = partitions;
		}

		public List<AggregateOp> getCountDistincts() {
			return countDistincts;
		}

		/**
		 * Appends to the existing list instead of replacing it, so calling it twice accumulates
		 * entries.
		 */
		public void setCountDistincts(List<AggregateOp> countDistincts) {
			this.countDistincts.addAll(countDistincts);
		}

		public Map<Integer, Integer> getCountDistinctSkipped() {
			return countDistinctSkipped;
		}

		public void skipCountDistinct(int countDistinct, int selectIdx) {
			countDistinctSkipped.put(countDistinct, selectIdx);
		}
	}
}
