/*
 * Builds SQL text for an external database by appending clause keywords, quoted names and rendered
 * expression trees into one shared StringBuilder, with overridable hooks that subclasses change to
 * fit a particular database. Callers open a clause with select, where, groupBy, having or orderBy,
 * which record the clause status and reset the per-clause position counter, then add items that
 * get a comma separator once position is above zero. doAddField links the alias maps: SELECT items
 * record their aliases so that later GROUP BY and ORDER BY items can name them instead of
 * repeating the expression. Subqueries, unions and joined subqueries recurse through
 * JDBCDelegation.buildStatement into this same builder, and getSQL returns the trimmed text.
 */
package io.lornelix.jdbc.external;

import io.lornelix.AliasField;
import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.jdbc.JDBCDelegation;
import io.lornelix.joins.JoinOrdering;
import io.lornelix.tree.Join;
import io.lornelix.tree.SQL;
import io.lornelix.tree.TableAlias;
import io.lornelix.tree.Tree;
import io.lornelix.tree.func.If;
import io.lornelix.tree.func.delegation.WindowFunctionTree;
import io.lornelix.util.SafeCast;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Dialect {

    protected static final char BACK_QUOTE = '`';
    protected static final String DOT = ".";
    /**
     * Marks a field with no place in the select list, so the positional shortcut in doAddField is
     * skipped for it.
     */
    protected static final int NO_SELECT_POSITION = -1;

    // enum to record the field status builder when adding field
    // only in some status, and for some database, we should use alias
    // when referencing fields
    public enum Status {
        SELECT_CLAUSE, WHERE_CLAUSE, GROUP_BY, HAVING, ORDER_BY
    }
    /**
     * Every builder method appends here and nothing in this class clears it, so each statement
     * needs its own Dialect instance.
     */
    protected final StringBuilder sb = new StringBuilder();
    /**
     * Count of items already written in the current clause; zero means the next item gets no
     * leading separator.
     */
    protected int position;
    /**
     * Clause currently being built; limit and the show methods reset position but leave this
     * unchanged.
     */
    protected Status status;

    /**
     * Keyed by tree, holding the alias it received in SELECT or, for window function columns, its
     * field name; needAliasIn checks this first.
     */
    protected final Map<Tree, String> aliases = new HashMap<>();
    /**
     * Keyed by a tree's source text, holding the alias to use for it, whether generated by
     * setAliasNeeded or given in SELECT.
     */
    private final Map<String, String> aliasNeeded = new HashMap<>();
    /**
     * Counter behind createAlias; the first generated alias ends in 1.
     */
    private final AtomicInteger aliasGen = new AtomicInteger(0);
    /**
     * Sources whose generated alias was actually written in SELECT; only these are looked up in
     * aliasNeeded later, so GROUP BY and ORDER BY never name an alias that SELECT did not declare.
     */
    private final Set<String> aliasUsed = new HashSet<>();

    public abstract Dialect newInstance();

    public String getDot() {
        return DOT;
    }

    /**
     * Trimming drops the leading space of clauses such as " ORDER BY " and the trailing space left
     * by FROM and join text.
     */
    public String getSQL() {
        return sb.toString().trim();
    }

    public boolean supportBoolean() {
        return false;
    }

    /**
     * Generates a new alias for each given tree, keyed by its source, so that
     * the GROUP BY / ORDER BY clauses can reference it instead of the
     * original alias.
     *
     * @param aliasNeeded the trees that need a generated alias
     */
    public void setAliasNeeded(List<Tree> aliasNeeded) {
        // Trees with the same source share one key, so a later duplicate overwrites the earlier
        // alias while the counter still advances for each.
        aliasNeeded.stream()
                .forEach(t -> {
                    this.aliasNeeded.put(t.getSource(), createAlias());
                });

    }

    /**
     * Fixed prefix followed by the next counter value, so successive calls end in 1, 2, 3 and
     * names are unique only within this instance.
     */
    protected String createAlias() {
        return "INDXMA" + aliasGen.incrementAndGet();
    }

    public boolean shouldAddSchemaOnField() {
        return true;
    }

    public boolean supportDuplicateFieldInSelect() {
        return true;
    }

    public boolean supportNestedField() {
        return true;
    }

    public String rewriteAliasesIfNeeded(String sqlStatement, SQL sql) {
        return sqlStatement;
    }

    public TableAlias rewriteTableAliasIfNeeded(TableAlias alias) {
        // Renames the alias in place when it exceeds aliasMaxLength; with the default of
        // Integer.MAX_VALUE no rename happens, and a null alias is returned as is.
        if (alias != null && alias.getAlias().length() > aliasMaxLength()) {
            alias.renameAlias(createAlias());
        }
        return alias;
    }

    public int aliasMaxLength() {
        return Integer.MAX_VALUE;
    }

    public boolean shouldShowDatabases() {
        return false;
    }

    public Dialect showDatabases() {
        position = 0;
        sb.append("SHOW DATABASES");
        return this;
    }

    public Dialect showTables(String database) {
        position = 0;
        sb.append("SHOW TABLES");
        return this;
    }

    public Dialect showViews(String database) {
        position = 0;
        sb.append("SHOW VIEWS");
        return this;
    }

    public boolean shouldPerformShowViews() {
        return false;
    }

    /**
     * JDBC columns are 1-based: column 1 is read as the schema and column 2 as the table name.
     */
    public ExternalShowTable formatShowTable(String databaseOrSchema, ResultSet resultSet) throws SQLException {
        String schema = resultSet.getString(1);
        String table = resultSet.getString(2);
        return new ExternalShowTable(databaseOrSchema, schema, table);
    }

    /**
     * Same column layout as formatShowTable, but the result is flagged as a view.
     */
    public ExternalShowTable formatShowView(String databaseOrSchema, ResultSet resultSet) throws SQLException {
        String schema = resultSet.getString(1);
        String table = resultSet.getString(2);
        return new ExternalShowTable(databaseOrSchema, schema, table, true);
    }

    public Dialect select() {
        status = Status.SELECT_CLAUSE;
        position = 0;
        sb.append("SELECT ");
        return this;
    }

    public Dialect where() {
        status = Status.WHERE_CLAUSE;
        position = 0;
        sb.append("WHERE ");
        return this;
    }

    /**
     * Clauses that follow earlier text start with a space; SELECT and WHERE are written without
     * one.
     */
    public Dialect having() {
        status = Status.HAVING;
        position = 0;
        sb.append(" HAVING ");
        return this;
    }

    public Dialect orderBy() {
        status = Status.ORDER_BY;
        position = 0;
        sb.append(" ORDER BY ");
        return this;
    }

    public Dialect asc() {
        sb.append(" ASC ");
        return this;
    }

    public Dialect desc() {
        sb.append(" DESC ");
        return this;
    }

    public Dialect groupBy() {
        status = Status.GROUP_BY;
        position = 0;
        sb.append(" GROUP BY ");
        return this;
    }

    /**
     * Unlike addLimit, this always writes the limit, even Integer.MAX_VALUE.
     */
    public Dialect limit(int x) {
        position = 0;
        sb.append(" LIMIT ").append(String.valueOf(x));
        return this;
    }

    // add extra infos, if needed should use on vtable name etc
    public void addFieldSuffix(Field f, StringBuilder field) {

    }

    /**
     * Writes alias.field when the field is an AliasField with an alias; otherwise
     * db.schema.table.field, where db and schema appear only when present and
     * shouldAddSchemaOnField is true. Example: no db, schema s, table t, column c with backquotes
     * gives `s`.`t`.`c`.
     */
    private void buildFieldName(Field field, StringBuilder sb) {
        AliasField af = SafeCast.as(AliasField.class, field);
        if (af != null && af.getAlias() != null) {
            addName(sb, af.getAlias().getAlias());
            sb.append(DOT);
            addName(sb, field.getExternalName());
            return;
        }

        ExternalTable table = new ExternalTable(field.getVTable());

        if (table.getDb() != null && shouldAddSchemaOnField()) {
            addName(sb, table.getDb());
            sb.append(DOT);
        }
        if (table.getSchema() != null && shouldAddSchemaOnField()) {
            addName(sb, table.getSchema());
            sb.append(DOT);
        }
        addName(sb, table.getTable());
        sb.append(DOT);
        addName(sb, field.getExternalName());
        addFieldSuffix(field, sb);
    }

    /**
     * Called once before and once after a name, so a name is either fully quoted or not quoted at
     * all.
     */
    private void backquote(StringBuilder sb) {
        if (useBackQuote()) {
            sb.append(getQuoteToUse());
        }
    }

    /**
     * Unlike buildFieldName, always includes db and schema when present, ignoring
     * shouldAddSchemaOnField, adds no suffix and writes no separator.
     */
    public Dialect addField(ExternalTable table, Field field) {
        if (table.getDb() != null) {
            addName(sb, table.getDb());
            sb.append(DOT);
        }
        if (table.getSchema() != null) {
            addName(sb, table.getSchema());
            sb.append(DOT);
        }
        addName(sb, table.getTable());
        sb.append(DOT);
        addName(sb, field.getExternalName());
        return this;
    }

    public void addName(StringBuilder sb, String name) {
        backquote(sb);
        sb.append(name);
        backquote(sb);
    }

    public void truncTimeStamp(AbstractConverter converter, Field f, StringBuilder sb, String evalFieldName) {
        // Only TIMESTAMP columns go through truncation; any other type is written unchanged.
        boolean isTs = f.getJdbcColumnType() == Types.TIMESTAMP;
        if (isTs) {
            doTruncTimeStamp(converter, f, sb, evalFieldName);
        } else {
            sb.append(evalFieldName);
        }
    }

    /**
     * Takes the precision directly and skips the column type check, so truncation depends only on
     * the precision.
     */
    public void truncTimeStamp(AbstractConverter converter, String fieldTimestampPrecision, StringBuilder sb, String evalFieldName) {
        doTruncTimeStamp(converter, fieldTimestampPrecision, sb, evalFieldName);
    }

    protected void doTruncTimeStamp(AbstractConverter converter, Field f, StringBuilder sb, String evalFieldName) {
        doTruncTimeStamp(converter, f.getTimestampPrecision().name(), sb, evalFieldName);
    }

    protected void doTruncTimeStamp(AbstractConverter converter, String fieldTimestampPrecision, StringBuilder sb, String evalFieldName) {
        // Second or millisecond precision needs no truncation; otherwise the expression is
        // wrapped, e.g. `t`.`ts` becomes DATE_TRUNC('<unit from converter.formatDate>', `t`.`ts`).
        if (Field.TimeStampPrecision.isSecondOrMS(fieldTimestampPrecision)) {
            sb.append(evalFieldName);
            return;
        }
        sb.append("DATE_TRUNC('").append(converter.formatDate(fieldTimestampPrecision)).append("', ");
        sb.append(evalFieldName);
        sb.append(")");
    }

    /**
     * Builds the qualified name, wraps it if it is a timestamp, then goes through addField(String)
     * so the comma separator and position count apply.
     */
    public void addField(AbstractConverter converter, Field f) {
        StringBuilder field = new StringBuilder();
        StringBuilder fieldName = new StringBuilder();
        buildFieldName(f, fieldName);
        truncTimeStamp(converter, f, field, fieldName.toString());
        addField(field.toString());
    }

    /**
     * Three successive calls with a, b and c produce "a, b, c".
     */
    public Dialect addField(String field) {
        if (position > 0) {
            sb.append(", ");
        }
        position++;
        sb.append(field);
        return this;
    }

    /**
     * Writes nothing when neither db nor schema is set; otherwise " IN SCHEMA " followed by the
     * quoted db and/or schema.
     */
    public Dialect addInSchema(ExternalTable table) {
        if (table.getDb() == null && table.getSchema() == null) {
            return this;
        }
        addExpression(" IN SCHEMA ");
        if (table.getDb() != null) {
            addName(sb, table.getDb());
            sb.append(DOT);
        }
        if (table.getSchema() != null) {
            addName(sb, table.getSchema());
        }
        return this;
    }

    public Dialect addTable(ExternalTable table) {
        if (table.getDb() != null) {
            addName(sb, table.getDb());
            sb.append(DOT);
        }
        if (table.getSchema() != null) {
            addName(sb, table.getSchema());
            sb.append(DOT);
        }
        addName(sb, table.getTable());
        return this;
    }

    /**
     * The nested statement is written into this same builder, and the alias, if any, follows the
     * closing parenthesis.
     */
    public Dialect addSubQueryFrom(ExternalTable table, SQL sub) {
        sb.append(" FROM ( ");
        JDBCDelegation.buildStatement(this, sub);
        sb.append(" ) ");
        if (table.getAlias() != null) {
            backquote(sb);
            sb.append(table.getAlias().getAlias());
            backquote(sb);
            sb.append(" ");
        }
        return this;
    }

    public Dialect addFrom(ExternalTable table) {
        sb.append(" FROM ");
        addTable(table);
        sb.append(" ");
        if (table.getAlias() != null) {
            backquote(sb);
            sb.append(table.getAlias().getAlias());
            backquote(sb);
            sb.append(" ");
        }
        return this;
    }

    public Dialect addUnion(SQL sub, boolean isUnionAll) {
        // The keyword is written only when text already exists, so the first member is written
        // bare; two calls with isUnionAll true give "first UNION ALL second".
        if (sb.length() > 0) {
            sb.append(" UNION ");
            if (isUnionAll) {
                sb.append("ALL ");
            }
        }
        JDBCDelegation.buildStatement(this, sub);
        return this;
    }

    public Dialect addDistinct() {
        sb.append(" DISTINCT ");
        return this;
    }

    public Dialect addAllFields() {
        sb.append(" * ");
        return this;
    }

    public boolean needAliasInGroupBy() {
        return false;
    }

    public boolean needAliasInOrderBy() {
        return true;
    }

    public boolean needPositionInGroupBy() {
        return false;
    }

    /**
     * Only this entry point passes a list, so only SELECT items are collected as non-aggregate
     * candidates.
     */
    public Dialect addSelectField(AbstractConverter converter, Tree t, String alias,
            List<Tree> selectNotAggregateFields) {
        return doAddField(converter, t, alias, NO_SELECT_POSITION, Status.SELECT_CLAUSE, selectNotAggregateFields);
    }

    public Dialect addField(AbstractConverter converter, Tree t, String alias, int selectPosition, Status status) {
        return doAddField(converter, t, alias, selectPosition, status, null);
    }

    public Dialect addField(AbstractConverter converter, Tree t, Status status) {
        return doAddField(converter, t, null, NO_SELECT_POSITION, status, null);
    }

    /**
     * Aggregates count directly; for an If, operands 1 and 2 must each be aggregate or constant,
     * operand 2 may be absent, and operand 0 is not checked. Example: IF(c, SUM(x), 0) qualifies,
     * IF(c, x, 0) does not.
     */
    private boolean isAggregateOrConstantForDelegation(Tree t) {
        if (t.isAggregate()) {
            return true;
        }
        if (t instanceof If) {
            If caseWhen = (If) t;
            if (!(caseWhen.getOperand(1).isAggregate() || caseWhen.getOperand(1).isConstant())) {
                return false;
            }
            if (caseWhen.getOperand(2) == null) {
                return true;
            }
            return caseWhen.getOperand(2).isAggregate() || caseWhen.getOperand(2).isConstant();
        }
        return false;
    }

    /**
     * Writes one item in one of four forms: a GROUP BY alias, a select position, an ORDER BY
     * alias, or the rendered expression with an optional AS alias.
     */
    private Dialect doAddField(AbstractConverter converter, Tree t, String alias, int selectPosition, Status status,
            List<Tree> selectNotAggregateFields) {

        // The converter's root must be set to this tree before any form below renders it.
        converter.getContext()
                .setRoot(t);

        if (selectNotAggregateFields != null && !isAggregateOrConstantForDelegation(t)) {
            selectNotAggregateFields.add(t);
        }

        // The separator is written before the form is chosen, so every form gets the same comma
        // handling.
        if (position > 0) {
            sb.append(", ");
        }
        position++;
        // only if we are in group by
        // and the dialect need the alias in group by
        // get the alias
        if (needAliasIn(converter, t, status, Status.GROUP_BY, needAliasInGroupBy())) {
            return this;
        }
        // Applies to any clause other than SELECT, ORDER BY included, when the dialect wants
        // positions and the caller gave one; the number is written as given.
        if (status != Status.SELECT_CLAUSE && needPositionInGroupBy() && NO_SELECT_POSITION != selectPosition) {
            sb.append(selectPosition);
            return this;
        }
        if (needAliasIn(converter, t, status, Status.ORDER_BY, needAliasInOrderBy())) {
            return this;
        }

        // Resetting clears output left from any earlier render before this tree is visited.
        converter.reset();
        t.visit(converter);
        sb.append(converter.getResult());

        // Window functions get no AS alias; instead their order-by and partition-by columns are
        // registered under their field names for later alias lookups.
        if (t instanceof WindowFunctionTree) {
            WindowFunctionTree tree = (WindowFunctionTree) t;
            addAlias(tree.getOrderByColumns());
            addAlias(tree.getPartitionByColumns());
            return this;
        }

        // With no explicit alias and aliases needed in GROUP BY, the alias generated by
        // setAliasNeeded is used and its source marked as used; otherwise the given alias,
        // possibly null, is stored for this source.
        if (alias == null && needAliasInGroupBy()) {
            String source = t.getSource();
            alias = aliasNeeded.get(source);
            if (alias != null) {
                aliasUsed.add(source);
            }
        } else {
            aliasNeeded.put(t.getSource(), alias);
        }

        // Aliases are written only in SELECT and stored per tree so that GROUP BY and ORDER BY can
        // find them; quoting here follows the converter's addName.
        if (status == Status.SELECT_CLAUSE && alias != null) {
            sb.append(" AS ");
            converter.addName(sb, alias);
            aliases.put(t, alias);
        }

        return this;
    }

    /**
     * Returns true whenever it wrote something, alias or full expression, so the caller stops; the
     * tree's own alias is tried first, then the generated alias for its source, but only if SELECT
     * actually used it.
     */
    private boolean needAliasIn(AbstractConverter converter, Tree t, Status status, Status expectedStatus, boolean needAliasIn) {
        if (status == expectedStatus && needAliasIn) {
            String expAlias = aliases.get(t);
            if (expAlias == null) {
                String source = t.getSource();
                if (aliasUsed.contains(source)) {
                    expAlias = aliasNeeded.get(source);
                }
            }
            if (expAlias != null) {
                backquote(sb);
                sb.append(expAlias);
                backquote(sb);
            } else {
                converter.reset();
                t.visit(converter);
                sb.append(converter.getResult());
            }
            return true;
        }
        return false;
    }

    /**
     * Each column's name serves as both its alias and its aliasNeeded key, so later lookups by
     * tree or by that name resolve to the column name.
     */
    private void addAlias(List<Tree> trees) {
        for (Tree tree : trees) {
            String name = tree.getField().getName();
            aliases.put(tree, name);
            aliasNeeded.put(name, name);
        }
    }

    /**
     * Both tables' aliases are registered on the converter before the ON tree is visited so that
     * its field references can use them.
     */
    private Dialect addJoinClause(AbstractConverter converter, ExternalTable main,
            ExternalTable join, Tree t) {
        converter.addAlias(main);
        converter.addAlias(join);
        t.visit(converter);
        sb.append(converter.getResult());
        return this;
    }

    public Dialect addExpression(String exp) {
        sb.append(exp);
        return this;
    }

    public Dialect addLimit(int limit) {
        // Integer.MAX_VALUE stands for no limit, so nothing is written for it.
        if (Integer.MAX_VALUE != limit) {
            sb.append(" LIMIT ")
                    .append(limit);
        }
        return this;
    }

    /**
     * Successive conditions are joined with AND through the position counter; numeric and boolean
     * values are written raw, while string, date and timestamp values are quoted.
     */
    public Dialect addWhereClause(ExternalTable table, Field f, String value) {
        if (position > 0) {
            sb.append(" AND ");
        }
        position++;
        StringBuilder field = new StringBuilder();
        buildFieldName(f, field);
        sb.append(field);
        sb.append(" = ");
        switch (f.getType()) {
            case TINYINT:
            case BOOLEAN:
            case SMALLINT:
            case INT:
            case FLOAT:
            case BIGINT:
            case DOUBLE:
                sb.append(value);
                break;
            // Example: the value O'Brien is written as 'O''Brien'.
            case STRING:
            case TIMESTAMP:
            case DATE:
                // single quotes inside the literal are doubled
                sb.append("'")
                        .append(value == null ? null : value.replace("'", "''"))
                        .append("'");
                break;
            default:
                break;
        }
        return this;
    }

    public Dialect addWhereClause(AbstractConverter converter, Tree t, SQL sql) {
        boolean hasWhereClause = t != null;
        if (hasWhereClause) {
            converter.reset();
            sb.append(" WHERE ");
            t.visit(converter);
            sb.append(converter.getResult());
        }
        // Dialects that express the limit as a condition add it after WHERE, or after AND when a
        // tree condition is already present; Integer.MAX_VALUE means no limit.
        if (isLimitInWhereClause() && sql.limit != Integer.MAX_VALUE) {
            if (!hasWhereClause) {
                sb.append(" WHERE ");
            } else {
                sb.append(" AND ");
            }
            addLimitInWhereClause(sql.limit);
        }
        return this;

    }

    /**
     * A null joins array leaves the builder unchanged; when JoinOrdering yields no order, the
     * method returns null instead of this.
     */
    public Dialect addJoins(AbstractConverter converter, ExternalTable table, Join[] joins) {
        if (joins == null) {
            return this;
        }
        JoinOrdering order = new JoinOrdering(joins);
        Optional<List<JoinOrdering.TableJoin>> list = order.order();
        if (!list.isPresent()) {
            return null;
        }
        for (JoinOrdering.TableJoin tj : list.get()) {
            Join join = tj.getJoin();
            // The join operation text is appended directly, so it must carry its own join keyword.
            sb.append(join.getJoinOperation());
            VTable vTable = join.getVTable()
                    .get();
            if (vTable.hasFlag(VTable.Flag.SUB_QUERY)) {
                SQL sub = vTable.getSubQuery();
                sb.append(" ( ");
                JDBCDelegation.buildStatement(this, sub);
                sb.append(" ) ");
            } else {
                ExternalShowTable jdbcTableName = vTable.getJDBCTable();
                // Without quoting an empty quote string is passed, so format writes bare names.
                String quoteToUse = useBackQuote() ? Character.toString(getQuoteToUse()) : "";
                sb.append(jdbcTableName.format(quoteToUse));
            }
            if (join.getAlias() != null) {
                sb.append(" ");
                backquote(sb);
                sb.append(join.getAlias().getAlias());
                backquote(sb);
            } else if (!shouldAddSchemaOnField()) {
                sb.append(" ");
                backquote(sb);
                sb.append(vTable.getName());
                backquote(sb);
            }
            if (join.getJoinTree() != null) {
                sb.append(" ON ");
                // A fresh ExternalTable carrying the join's alias lets the ON condition qualify
                // the joined table's fields by that alias.
                ExternalTable jt = new ExternalTable(vTable);
                jt.setAlias(join.getAlias());
                converter.reset();
                addJoinClause(converter, table, jt, join.getJoinTree());
            }
            // Trailing space keeps the next join's operation text separated.
            sb.append(" ");
        }

        return this;
    }

    public boolean supportGroupByOnConstant() {
        return true;
    }

    public boolean useBackQuote() {
        return true;
    }

    public char getQuoteToUse() {
        return BACK_QUOTE;
    }

    public abstract AbstractConverter getConverter(ExternalTable table);

    public abstract String getName();

    public boolean supportSamplingCondition() {
        return true;
    }

    /**
     * Keeps rows where RAND() * 100 is at most limit; with limit 10 and RAND() over [0, 1), about
     * a tenth of rows pass.
     */
    public void addSamplingCondition(long limit) {
        addExpression("RAND() * 100 <= " + String.valueOf(limit));
    }

    public boolean isLimitInWhereClause() {
        return false;
    }

    public void addLimitInWhereClause(int limit) {

    }

    public boolean isLimitInSelectClause() {
        return false;
    }

    public void addLimitInSelectClause(int limit) {

    }

    /**
     * Default leaves the GROUP BY trees unchanged; the select trees are not consulted.
     */
    public Tree[] addExpressionInGroupBy(Tree[] select, Tree[] groups) {
        return groups;
    }
}
