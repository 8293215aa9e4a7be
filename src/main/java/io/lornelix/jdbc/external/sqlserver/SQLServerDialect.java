/*
 * Builds SQL Server query text for the external JDBC layer. Catalog queries for databases and
 * tables are appended to the inherited builder `sb`, with `position` reset first. Timestamp
 * truncation is rendered by rebuilding the value with DATETIMEFROMPARTS. Row limits are written as
 * TOP n inside the SELECT clause, so the trailing `addLimit` adds nothing.
 */
package io.lornelix.jdbc.external.sqlserver;

import io.lornelix.jdbc.external.AbstractConverter;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalShowTable;
import io.lornelix.jdbc.external.ExternalTable;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SQLServerDialect extends Dialect {

    @Override
    public String getName() {
        return "SQL Server";
    }


    @Override
    public char getQuoteToUse() {
        // Identifiers are wrapped in double quotes, which SQL Server reads as identifiers when
        // QUOTED_IDENTIFIER is on.
        return '\"';
    }

    @Override
    public AbstractConverter getConverter(ExternalTable table) {
        // Each call creates a new converter tied to this dialect and to the given table.
        return new SQLServerConverter(this, table);
    }

    @Override
    public boolean shouldShowDatabases() {
        return true;
    }

    @Override
    public Dialect showDatabases() {
        this.position = 0;
        // The system databases and the report server databases are left out, so only user
        // databases are listed. The query goes into `sb`, and this dialect is returned so calls
        // can be chained.
        this.sb.append("SELECT name FROM sys.databases WHERE name NOT IN ('master', 'tempdb', 'model', 'msdb'" +
                ", 'ReportServer', 'ReportServerTempDB');");
        return this;
    }

    @Override
    public ExternalShowTable formatShowTable(String databaseOrSchema, ResultSet resultSet) throws SQLException {
        // Columns are read by position and must match the order selected in showTables: catalog,
        // schema, table name. The databaseOrSchema argument is not read.
        String dataset = resultSet.getString(1);
        String schema = resultSet.getString(2);
        String table = resultSet.getString(3);
        return new ExternalShowTable(dataset, schema, table);
    }

    @Override
    public Dialect showTables(String database) {
        this.position = 0;
        this.sb.append("SELECT table_catalog, table_schema, table_name FROM ");
        // The database name is inserted unquoted as a three-part prefix, so
        // `name.INFORMATION_SCHEMA.TABLES` lists the tables of that database, not of the
        // connection's current one.
        this.sb.append(database);
        this.sb.append(".INFORMATION_SCHEMA.TABLES");
        return this;
    }

    @Override
    protected void doTruncTimeStamp(AbstractConverter converter, String fieldTimestampPrecision, StringBuilder sb, String evalFieldName) {
        // Each case keeps the parts down to the requested precision and replaces the rest with
        // their lowest value. For example, MONTH keeps year and month, then sets day 1 and a time
        // of midnight.
        switch (fieldTimestampPrecision) {
            case "YY":
            case "YYYY":
            case "YEAR":
                sb.append("DATETIMEFROMPARTS(YEAR(").append(evalFieldName).append(")").append(", 1, 1, 0, 0, 0, 0)");
                break;
            case "MM":
            case "MONTH":
                sb.append("DATETIMEFROMPARTS(YEAR(").append(evalFieldName).append(")").
                        append(", MONTH(").append(evalFieldName).append(")").append(", 1, 0, 0, 0, 0)");
                break;
            case "DAY":
                sb.append("DATETIMEFROMPARTS(YEAR(").append(evalFieldName).append(")").
                        append(", MONTH(").append(evalFieldName).append(")").
                        append(", DAY(").append(evalFieldName).append(")").
                        append(", 0, 0, 0, 0)");
                break;
            case "HOUR":
                sb.append("DATETIMEFROMPARTS(YEAR(").append(evalFieldName).append(")").
                        append(", MONTH(").append(evalFieldName).append(")").
                        append(", DAY(").append(evalFieldName).append(")").
                        append(", DATEPART(HH, ").append(evalFieldName).append(")").
                        append(", 0, 0, 0)");
                break;
            case "MINUTE":
                sb.append("DATETIMEFROMPARTS(YEAR(").append(evalFieldName).append(")").
                        append(", MONTH(").append(evalFieldName).append(")").
                        append(", DAY(").append(evalFieldName).append(")").
                        append(", DATEPART(HH, ").append(evalFieldName).append(")").
                        append(", DATEPART(MI, ").append(evalFieldName).append(")").
                        append(", 0, 0)");
                break;
            case "SECOND":
                sb.append("DATETIMEFROMPARTS(YEAR(").append(evalFieldName).append(")").
                        append(", MONTH(").append(evalFieldName).append(")").
                        append(", DAY(").append(evalFieldName).append(")").
                        append(", DATEPART(HH, ").append(evalFieldName).append(")").
                        append(", DATEPART(MI, ").append(evalFieldName).append(")").
                        append(", DATEPART(SS, ").append(evalFieldName).append(")").
                        append(", 0)");
                break;
            case "Q":
            case "QUARTER":
                sb.append("DATETIMEFROMPARTS(YEAR(").append(evalFieldName).append(")").
                        append(", 1 + (DATEPART(q,").append(evalFieldName).append(") - 1) * 3").
                        append(", 1, 0, 0, 0, 0)");
                break;
            // The time is first cut to midnight of the day. The day offset then comes from
            // DATEPART(dw) shifted by the session's @@DATEFIRST, so weeks start on Monday, as in
            // Date_trunc, whatever that setting.
            case "WEEK":
                // Worked example with @@DATEFIRST = 7: a Monday has dw = 2, so (2 + 7 - 2) % 7 = 0
                // and nothing is subtracted. A Sunday has dw = 1, so (1 + 7 - 2) % 7 = 6 and the
                // value moves back six days to Monday.
                sb.append("DATEADD(dd,").append("- ((DATEPART(dw, ").append(evalFieldName).append(")").
                        append(" + @@DATEFIRST - 2) % 7)").
                        append(", DATETIMEFROMPARTS(YEAR(").append(evalFieldName).append(")")
                        .append(", MONTH(").append(evalFieldName).append(")")
                        .append(", DAY(").append(evalFieldName).append(")")
                        .append(", 0, 0, 0, 0))");
                break;
            // An unknown precision leaves the field untouched, with no truncation.
            default:
                sb.append(evalFieldName);

        }
    }

    @Override
    public boolean isLimitInSelectClause() {
        return true;
    }

    @Override
    public void addLimitInSelectClause(int limit) {
        // Spaces on both sides keep the fragment apart from SELECT and from the first column. For
        // example, limit 10 appends " TOP 10 ".
        this.sb.append(" TOP ").append(limit).append(" ");
    }

    @Override
    public Dialect addLimit(int limit) { // TOP n is implemented directly in SELECT clause
        // Nothing is appended, because the limit was already written by addLimitInSelectClause; a
        // trailing clause would repeat it.
        return this;
    }

    @Override
    public Dialect newInstance() {
        // Returns a new SQLServerDialect object rather than this instance.
        return new SQLServerDialect();
    }
    
    @Override
    public boolean supportGroupByOnConstant() {
        // False tells callers not to produce GROUP BY on a constant expression for this dialect.
        return false;
    }
}
