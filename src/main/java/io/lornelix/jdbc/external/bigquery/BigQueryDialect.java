/*
 * Describes BigQuery's SQL dialect to the JDBC layer. getConverter builds a BigQueryConverter for
 * expressions. The boolean switches declare back-quoted identifiers, no duplicate or nested select
 * fields, and no schema prefix on fields. showDatabases and showTables reset position and write
 * INFORMATION_SCHEMA queries into the inherited sb buffer, and formatShowTable reads back the
 * three columns that showTables selects. Because needAliasInGroupBy returns true,
 * addExpressionInGroupBy extends GROUP BY with the column references of Percentile and
 * window-function select fields and records their names in aliases.
 */
package io.lornelix.jdbc.external.bigquery;

import io.lornelix.Field;
import io.lornelix.jdbc.external.AbstractConverter;
import io.lornelix.jdbc.external.Dialect;
import io.lornelix.jdbc.external.ExternalShowTable;
import io.lornelix.jdbc.external.ExternalTable;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.Tree;
import io.lornelix.tree.func.Percentile;
import io.lornelix.tree.func.delegation.WindowFunctionTree;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BigQueryDialect extends Dialect {


    @Override
    public AbstractConverter getConverter(final ExternalTable t) {
        return  new BigQueryConverter(this, t );
    }

    @Override
    public String getName() {
        return "BIGQUERY";
    }

    @Override
    public boolean useBackQuote() {
        return true;
    }

    @Override
    public boolean supportDuplicateFieldInSelect() {
        return false;
    }

    @Override
    public boolean supportNestedField() {
        return false;
    }

    @Override
    public Dialect newInstance() {
        return new BigQueryDialect();
    }

    @Override
    public boolean shouldAddSchemaOnField() {
        return false;
    }

    @Override
    public boolean shouldShowDatabases() {
        return true;
    }

    @Override
    public Dialect showDatabases() {
        position = 0;
        // Each result row joins the catalog and schema names with a dot.
        sb.append("SELECT DISTINCT CONCAT(catalog_name, '.', schema_name) FROM INFORMATION_SCHEMA.SCHEMATA");
        return this;
    }

    @Override
    public ExternalShowTable formatShowTable(final String databaseOrSchema, final ResultSet resultSet) throws SQLException {
        // Columns 1 to 3 match the order showTables selects them: catalog, schema, table.
        final String dataset = resultSet.getString(1);
        final String schema = resultSet.getString(2);
        final String table = resultSet.getString(3);
        return new ExternalShowTable(dataset,schema,table);
    }

    @Override
    public Dialect showTables(final String database) {
        position = 0;
        sb.append("SELECT table_catalog, table_schema, table_name FROM ");
        // The database text is inserted as given, so a project.dataset value yields
        // project.dataset.INFORMATION_SCHEMA.TABLES.
        sb.append(database);
        sb.append(".INFORMATION_SCHEMA.TABLES");
        return this;
    }

    @Override
    protected void doTruncTimeStamp(final AbstractConverter converter,
                                    final String fieldTimestampPrecision,
                                    final StringBuilder sb,
                                    final String evalFieldName) {
        // The precision string passes through the converter's formatDate and serves as the
        // DATETIME_TRUNC part; the truncated value is then cast to DATETIME.
        sb.append("CAST(DATETIME_TRUNC(DATETIME(");
        sb.append(evalFieldName);
        sb.append("), ").append(converter.formatDate(fieldTimestampPrecision)).append(") AS DATETIME)");
    }

    @Override
    public boolean needAliasInGroupBy() {
        return true;
    }
    
    @Override
    public Tree[] addExpressionInGroupBy(final Tree[] selectFields, final Tree[] groups) {
         // With no GROUP BY there is nothing to extend, so null is returned unchanged.
         if (groups == null) {
             return null;
         } 
    
        final ArrayList<Tree> results = new ArrayList<Tree>();
               
         // The existing group entries come first, and references from the select fields are
         // appended after them in select order.
         results.addAll(Arrays.asList(groups));
         
         for (final Tree selectField : selectFields) {
             if (selectField instanceof Percentile) {
                 addAlias(selectField, results);            
             } else if (selectField instanceof WindowFunctionTree) {
                 final WindowFunctionTree w = (WindowFunctionTree) selectField;
                 // For a window function, the column references of both its ORDER BY and PARTITION
                 // BY lists are grouped.
                 for (final Tree orderByColumn : w.getOrderByColumns()) {
                     addAlias(orderByColumn, results);
                 }
                 for (final Tree partitionByColumn : w.getPartitionByColumns()) {
                     addAlias(partitionByColumn, results);
                 }
             }
         }
         return results.toArray(new Tree[0]);         
     }
    
    /**
     * Collects every column reference under the tree, maps each one to its field name in aliases,
     * and appends all of them to the group list.
     */
    private void addAlias(Tree tree, List<Tree> groupBy) {
         final List<RefTree> lst = new ArrayList<RefTree>();
         tree.getReferences(lst, null);
         for (Tree tmp : lst) {
             Field field = tmp.getField();
             aliases.put(tmp, field.getName());
         }
         groupBy.addAll(lst);
     }
}
