/*
 * Fills the parser's shared SQL object for SHOW statements. Each method reads words from an SParse
 * cursor split on whitespace, sets the result columns and records the variant in showOp, plus a
 * filter in showOpLike, the schema or vtable. parseShowViews reuses the handling of parseShowTable
 * and then only changes showOp.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.conf.ConfDatavizOptions;
import io.lornelix.tree.Parser;
import io.lornelix.tree.SParse;
import io.lornelix.tree.SQL;

import org.apache.commons.lang3.StringUtils;

/**
 * Parse show SQL queries
 */
public class ParseShow {
    /**
     * Names stored in sql.showOp to tell SHOW variants apart.
     */
    public static final String TABLES = "tables", GRANT = "grant", OLD_INDEXES = "indexesOld", INDEXES = "indexes",
            MASTERS = "masters", VIEWS = "views", ALIAS = "alias", CONFIG = "config";
    public enum IndexKeys {MAIN, COUNT, SIZE, KEY, VALUE, AGGREGATE, PREJOIN, ON_ERROR}
    /**
     * The delimiter set used for every next call: space, CR, LF and tab.
     */
    private static final String SEP = " \r\n\t";
    private static final String[][] SHOW_CONFIG_SCHEMA = {{"node", "STRING"}, {"key", "STRING"}, {"value", "STRING"}};

    private final Parser owner;
    private final SQL sql;

    public ParseShow(Parser owner) {
        this.owner = owner;
        this.sql = owner.getSql();
    }

    /**
     * SHOW TABLES IN <schema>
     * SHOW TABLES IN <schema> LIKE 'gpu*'
     * SHOW TABLES in <schema> "gpu*"
     * SHOW TABLES

     *
     * @throws StandardException
     */
    public void parseShowTable(SParse src) throws StandardException {
        sql.setResultSchema(new String[][]{{"name", "STRING"}});
        // The session's current schema is the default; later branches may replace it.
        sql.setSchema(owner.getCurrentSchema().getName());

        // IN Schema
        String in = src.next(SEP);

        String tableOrDatabaseName = null;
        // The first word is consumed even when it is not IN. In SHOW TABLES LIKE 'gpu*', for
        // example, the first word is LIKE, so the next word 'gpu*' is read as the pattern
        // directly.
        if (in != null && in.equalsIgnoreCase("in")) {
            tableOrDatabaseName = src.next(SEP);
        }

        // Special result when schema is all
        if (sql.getSchema().equals("%")) {
            // This check runs before any IN name is applied, so it fires only when the current
            // schema itself is %.
            sql.setResultSchema(new String[][]{{"schema", "STRING"}, {"table", "STRING"}});
        }

        String like = src.next(SEP);

        // Keyword Like is passed
        if (like != null) {
            // The LIKE keyword is optional: without it, the word itself is the pattern.
            if (like.equalsIgnoreCase("like")) {
                like = src.next(SEP);
            }
            sql.showOpLike = Parser.parseLikeSyntax(like);
            // When a pattern is given, the IN name is parsed as a schema, and a % schema switches
            // the results to two columns.
            if (!StringUtils.isEmpty(tableOrDatabaseName)) {
                sql.setSchema(ParserUtils.parseSchemaName(tableOrDatabaseName));
            }
            if (sql.getSchema().equals("%")) {
                sql.setResultSchema(new String[][]{{"schema", "STRING"}, {"table", "STRING"}});
            }
            return;
        } else if (ConfDatavizOptions.COGNOS_BUG_SHOW.getBoolean() && !StringUtils.isEmpty(tableOrDatabaseName)) {
            // Table is used in IN keyword
            // Needed for connection with Cognos.
            sql.vtable = owner.parseTableName(tableOrDatabaseName);
            // In this compatibility mode, with no pattern, the IN word is read as a table name,
            // and that table's name becomes the filter while the schema stays the current one.
            sql.showOpLike = sql.vtable.getName();
            return;
        } else if (StringUtils.isNotEmpty(tableOrDatabaseName)) {
            // A bare % lists every schema, with two-column results and no filter.
            if (tableOrDatabaseName.equals("%")) {
                sql.setSchema(tableOrDatabaseName);
                sql.setResultSchema(new String[][]{{"schema", "STRING"}, {"table", "STRING"}});
                sql.showOpLike = null;
                return;
            }
            // A name that contains % as part of a longer word, e.g. "sales%", becomes the filter
            // while the schema stays the current one.
            if (tableOrDatabaseName.contains("%")) {
                // direct name of database with wildcard is work as LIKE
                sql.showOpLike = tableOrDatabaseName;
                return;
            }
            // direct name of database
            sql.setSchema(ParserUtils.parseSchemaName(tableOrDatabaseName));
        }
    }

    /**
     * SHOW GRANT ON dbname
     * SHOW GRANT ON table_name
     * SHOW GRANT ON warehouse
     *
     * @throws StandardException
     */
    public void parseShowGrant(SParse src) throws StandardException {
        // remove ON
        src.testNext(SEP, "on");

        String grantName = src.next(SEP);
        if (grantName == null) {
            throw new StandardException("Expected a name after SHOW GRANT ON");
        }
        // The name is lower-cased and looked up as a schema before the WAREHOUSE test, but
        // WAREHOUSE is tested first, so that word always gets the warehouse layout.
        String schemaOrTable = grantName.toLowerCase();
        Schema grantSchema = Schemas.get(schemaOrTable);
        if (schemaOrTable.equalsIgnoreCase("WAREHOUSE")) {
            sql.setResultSchema(new String[][]{
                    {"principal_name", "STRING"},
                    {"principal_type", "STRING"},
                    {"privilege", "STRING"},
            });
        } else if (grantSchema != null) {
            sql.setSchema(grantSchema.getName());
            sql.setResultSchema(new String[][]{
                    {"principal_name", "STRING"},
                    {"principal_type", "STRING"},
                    {"privilege", "STRING"},
            });
        } else {
            // Any name that is not WAREHOUSE and not an existing schema is resolved as a table;
            // table results add a fourth column, columns.
            sql.vtable = owner.parseTableName(schemaOrTable);

            sql.setResultSchema(new String[][]{
                    {"principal_name", "STRING"},
                    {"principal_type", "STRING"},
                    {"privilege", "STRING"},
                    {"columns", "STRING"}
            });
        }
    }

    public void parseShowIndexes(SParse src) throws StandardException {
        src.testNext(SEP, "in");

        // The word after the optional IN is the table. OLD_FORMAT after it selects the older
        // seven-column layout; anything else, or nothing, gives the three-column layout.
        sql.vtable = owner.parseTableName(src.next(SEP));

        String after  = src.next(SEP);
        if (after != null && after.equalsIgnoreCase("OLD_FORMAT")) {
            sql.showOp = OLD_INDEXES;
            String[][] schema = {
                    {"name",        "STRING"},
                    {"count",       "BIGINT"},
                    {"size",        "BIGINT"},
                    {"keys",        "STRING"},
                    {"values",      "STRING"},
                    {"aggregates",  "STRING"},
                    {"prejoins",    "STRING"},
            };
            sql.setResultSchema(schema);
        }
        else {
            sql.showOp = INDEXES;
            String[][] schema = {
                    {"name",    "STRING"},
                    {"key",     "STRING"},
                    {"value",   "STRING"},
            };
            sql.setResultSchema(schema);
        }
    }

    /*
        SHOW MASTERS
     */
    public void parseShowMasterNodes() {
        sql.setResultSchema(new String[][]{
                {"hostname", "STRING"},
                {"monitor_port", "INT"}
        });
        sql.showOp = MASTERS;
    }

    /*
        SHOW VIEWS in schema
                          ^--- optional
     */
    public void parseShowViews(SParse src) throws StandardException {
        // Table parsing sets the result columns, schema and filter; only showOp is replaced
        // afterwards.
        parseShowTable(src);
        sql.showOp = VIEWS;
    }

    /*
            SHOW ALIAS
     */

    public void parseShowAlias(SParse src) throws StandardException {
        sql.setResultSchema(new String[][]{
                {"alias", "STRING"},
                {"schema", "STRING"},
                {"table", "STRING"}
        });
        sql.showOp = ALIAS;
        // The remaining words go to the owner, which sets the target table for the SHOW operation.
        owner.setVTableFromSParse(src, SQL.Operation.SHOW);
    }

    public void parseShowConfig(SParse src) {
        sql.setOperation(SQL.Operation.SHOW_CONFIG);
        sql.setResultSchema(SHOW_CONFIG_SCHEMA);
        sql.showOp = CONFIG;

        // Only the word ALL, in any case, gives "all"; any other word, or none, gives "0".
        String all = src.next(SEP);
        if ("all".equalsIgnoreCase(all)) {
            sql.showOpLike = "all";
        } else {
            sql.showOpLike = "0";
        }
    }
}
