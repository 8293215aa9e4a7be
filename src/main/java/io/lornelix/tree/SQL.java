package io.lornelix.tree;

import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.View;
import io.lornelix.admin.HiveAuthProvider;
import io.lornelix.server.ExportParameters;
import io.lornelix.server.ImportParameters;
import io.lornelix.server.operation.synchronize.SynchronizeParameters;

import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A parsed statement: its operation, the tables it works on and, for a SELECT, everything the
 * master and the nodes need to compute it (select trees and their types, the index chosen, the
 * dimension and value columns read, the where clause split by {@link SQLWhere}, the group by key,
 * the aggregate results, the order and the limit).
 * <p>
 * Built by {@link Parser}; a syntax or semantic error is never thrown out of {@link #create}: it
 * is kept in {@link #error} (and the exception in {@link #getException()}).
 */
public class SQL {

  private static final Logger LOGGER = LogManager.getLogger(SQL.class);

  /** Statement kinds dispatched by the master and the nodes. */
  public enum Operation {
    NONE, SELECT, UNION, CREATE, CREATE_SCHEMA, CREATE_USER, CREATE_VIEW, DROP, DROP_SCHEMA, DROP_USER,
    DROP_INDEX, DROP_ANALYTICS, ADD_INDEX, ALTER_DDL, LOAD, INSERT, DELETE, TRUNCATE, COMMIT, ROLLBACK,
    COMPACT, USE, SET, DESCRIBE, SHOW, SHOW_CONFIG, SHOW_MEMORY, SHOW_DICTIONARIES, SHOW_TABLECOUNT,
    EXPORT, IMPORT, SYNCHRONIZE, UNLOAD, TABLE_INTEGRITY_CHECK, APPLY_TOPOLOGY, PAUSE, WAIT_INIT
  }

  /** Modifier written after a statement, e.g. {@code COMMIT t FORCE}. */
  public enum OperationModifier {
    NONE, FORCE
  }

  /** Evaluation type of an expression: everything is computed as a long, a double or a string. */
  public enum Type {
    LONG, DOUBLE, STRING
  }

  /**
   * One GROUP BY element: the name it is known by (select alias or column name) and its position
   * in the select list, -1 when it is not selected.
   */
  public record GroupByIndex(String name, int selectIndex) {
  }

  /** One ORDER BY element, resolved on a select column. */
  public static class Order implements Cloneable {
    /** Position of the ordered column in the select list. */
    public int isel;
    /**
     * Position of the value in a result key: among the dimension columns for a grouped query,
     * the select position otherwise.
     */
    public int id;
    public boolean isAsc = true;
    public boolean nullFirst = true;
    public Type type;
    /** Name (alias or expression source) the order was written with. */
    public String asName;

    public int getId() {
      return id;
    }

    @Override
    public Object clone() {
      try {
        return super.clone();
      } catch (CloneNotSupportedException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  // Statement
  public Operation operation = Operation.NONE;
  private OperationModifier modifier = OperationModifier.NONE;
  private String statement;
  public String error;
  private Exception exception;
  public String user;
  private String hiveSessionId;
  private String schema;
  private final LocalDateTime start = LocalDateTime.now();
  private String[][] resultSchema;

  // Tables
  public VTable vtable;
  public Table table;
  public View view;
  private TableAlias fromAlias;
  private Table subTable;

  // Select
  public Tree[] select = new Tree[0];
  public boolean[] selectDim = new boolean[0];
  public Type[] selectType = new Type[0];
  public Field.Type[] selectFieldType = new Field.Type[0];
  public String[] selectName = new String[0];
  public boolean isAll;
  private boolean distinct;
  /** LOAD DATA LOCAL: the file is read by the node the master runs on. */
  public boolean isLocal;

  // Columns read from the chosen index
  public int[] columnIds = new int[0];
  public Field.Type[] columnTypes = new Field.Type[0];
  public int[] dimIds = new int[0];
  public int[] whereDimIds = new int[0];
  public int[] nextDimIds = new int[0];
  public boolean needStore;

  // Where, group, order, limit
  private final SQLWhere where = new SQLWhere();
  private final List<Tree> whereWithoutJoinClauses = new ArrayList<>();
  public boolean isGroup;
  public Tree[] groupBy;
  private GroupBy group = new GroupBy();
  private GroupByIndex[] groups = new GroupByIndex[0];
  private final List<Integer> maskGroupByColumns = new ArrayList<>();
  private Tree having;
  public Order[] orders;
  public int limit = Integer.MAX_VALUE;
  private int limitSubOrderBy = -1;

  // Aggregates
  public Results results;
  /** Trees evaluated per line for the typed results, indexed by result id. */
  private final List<Tree> aggregates = new ArrayList<>();
  /** Aggregate operation of each typed result, indexed by result id. */
  private final List<AggregateOp> typedAggregates = new ArrayList<>();
  /** Every aggregate operation of the statement. */
  private final List<AggregateOp> allAggregates = new ArrayList<>();
  public Map<String, AggregateOp> aggSource = new HashMap<>();
  public Map<String, AggregateOp> aggMultiSource = new HashMap<>();

  // Joins
  public boolean hasJoin;
  public Join[] joins = new Join[0];
  public List<GenericJoin> parsedJoins = new ArrayList<>();
  private boolean oldJoinSyntax;
  private boolean selectFactJoin;
  private boolean subJoin;

  // Sub-queries
  private SQL parent;
  private final List<SQL> rootSubQueries = new ArrayList<>();
  private final List<SQL> mySubQueries = new ArrayList<>();
  private final AtomicInteger subQueryFinished = new AtomicInteger();
  private volatile boolean finished;
  private boolean subQuery;

  // Index choice
  private boolean selectOnIndex;
  private final List<String> chosenIndexes = new ArrayList<>();
  private boolean cachable = true;

  // Other statements
  private String nameInsert;
  private Table tableToInsert;
  private SQL[] deletes;
  private final LoadParameters loadParameters = new LoadParameters();
  private ExportParameters export;
  private ImportParameters importParameters;
  private final SynchronizeParameters synchro = new SynchronizeParameters();
  private HiveAuthProvider.User createUser;
  private Map.Entry<String, String> entryToSet;
  public String showOp;
  public String showOpLike;
  public int pause;

  private volatile Statement delegatedStatementToKill;

  public SQL() {
  }

  /**
   * Parses a statement for the system (the analyser reading the logged queries): no index imposed,
   * no privilege checked.
   *
   * @param statement the statement text
   * @param isMaster  true when parsed on the master (no side effect on the local tables)
   * @return the parsed statement; its error is set when it is invalid
   */
  public static SQL create(String statement, boolean isMaster) {
    return create(statement, null, isMaster, "", true, null, null);
  }

  /**
   * Same as {@link #create(String, List, boolean, String, boolean, String, Operation)} with no
   * expected operation.
   */
  public static SQL create(String statement, List<String> indexesToUse, boolean isMaster, String user,
      boolean bypassPrivileges, String hiveSessionId) {
    return create(statement, indexesToUse, isMaster, user, bypassPrivileges, hiveSessionId, null);
  }

  /**
   * Parses a statement.
   *
   * @param statement         the statement text
   * @param indexesToUse      names of the indexes to use (the ones the master chose, or the name of the
   *                          index an ADD INDEX defines), or null to let the parser choose
   * @param isMaster          true when parsed on the master (no local side effect)
   * @param user              the user the statement runs for
   * @param bypassPrivileges  true to skip every privilege check
   * @param hiveSessionId     session used to resolve the current schema
   * @param expectedOperation the operation the caller expects (a node executing a master order), or
   *                          null; a statement of another kind gets an error
   * @return the parsed statement, never null
   */
  public static SQL create(String statement, List<String> indexesToUse, boolean isMaster, String user,
      boolean bypassPrivileges, String hiveSessionId, Operation expectedOperation) {
    Parser parser = new Parser(statement, indexesToUse, isMaster, user, bypassPrivileges, hiveSessionId);
    parser.expectOperation(expectedOperation);
    parser.parse();
    SQL sql = parser.getSql();
    if (expectedOperation != null && sql.error == null && sql.operation != expectedOperation
        && !(expectedOperation == Operation.ALTER_DDL && sql.operation == Operation.NONE)) {
      sql.setError("Statement is a " + sql.operation.name() + ", " + expectedOperation.name() + " was expected",
          null);
    }
    return sql;
  }

  // ---------------------------------------------------------------- statement

  public Operation getOperation() {
    return operation;
  }

  public void setOperation(Operation operation) {
    this.operation = operation;
  }

  public OperationModifier getModifier() {
    return modifier;
  }

  void setModifier(OperationModifier modifier) {
    this.modifier = modifier;
  }

  public String getStatement() {
    return statement;
  }

  void setStatement(String statement) {
    this.statement = statement;
  }

  public String getError() {
    return error;
  }

  public Exception getException() {
    return exception;
  }

  void setError(String error, Exception exception) {
    this.error = error;
    this.exception = exception;
  }

  public String getUser() {
    return user;
  }

  public String getHiveSessionId() {
    return hiveSessionId;
  }

  void setHiveSessionId(String hiveSessionId) {
    this.hiveSessionId = hiveSessionId;
  }

  public String getSchema() {
    return schema;
  }

  public void setSchema(String schema) {
    this.schema = schema;
  }

  /** @return when the statement was parsed: CURRENT_DATE and CURRENT_TIMESTAMP read it */
  public LocalDateTime getStart() {
    return start;
  }

  /** @return name and type of each result column of a statement that is not a SELECT */
  public String[][] getResultSchema() {
    return resultSchema;
  }

  public void setResultSchema(String[][] resultSchema) {
    this.resultSchema = resultSchema;
  }

  // ---------------------------------------------------------------- tables

  public VTable getVTable() {
    return vtable;
  }

  public void setVTable(VTable vtable) {
    this.vtable = vtable;
  }

  /**
   * @return the table the data really come from: for a sub-query table, the table of the
   * deepest sub-query
   */
  public VTable getRealVTable() {
    VTable vt = vtable;
    while (vt != null && vt.getSubQuery() != null && vt.getSubQuery() != this && vt.getSubQuery().getVTable() != vt) {
      vt = vt.getSubQuery().getVTable();
    }
    return vt;
  }

  public Table getTable() {
    return table;
  }

  public View getView() {
    return view;
  }

  public TableAlias getFromAlias() {
    return fromAlias;
  }

  public void setFromAlias(TableAlias fromAlias) {
    this.fromAlias = fromAlias;
  }

  /** @return the table receiving the rows of this sub-query, or null */
  public Table getSubTable() {
    return subTable;
  }

  public void setSubTable(Table subTable) {
    this.subTable = subTable;
  }

  // ---------------------------------------------------------------- select

  public Tree getSelect(int i) {
    return select[i];
  }

  public int getSelectLength() {
    return select.length;
  }

  public boolean getSelectDim(int i) {
    return selectDim[i];
  }

  public Type getSelectType(int i) {
    return selectType[i];
  }

  public Type[] getSelectType() {
    return selectType;
  }

  public Field.Type getSelectFieldType(int i) {
    return selectFieldType[i];
  }

  public Field.Type[] getSelectFieldType() {
    return selectFieldType;
  }

  /** @return true for SELECT *, that keeps every column of the table */
  public boolean isAll() {
    return isAll;
  }

  public boolean isDistinct() {
    return distinct;
  }

  void setDistinct(boolean distinct) {
    this.distinct = distinct;
  }

  // ---------------------------------------------------------------- where

  public SQLWhere getWhere() {
    return where;
  }

  /** @return the conditions of the where clause that are not join conditions (old join syntax) */
  public List<Tree> getWhereWithoutJoinClauses() {
    return whereWithoutJoinClauses;
  }

  /**
   * Evaluates a condition on a line; a missing condition accepts every line.
   *
   * @return true when the line passes
   */
  public boolean testWhere(Line line, Tree where) {
    if (where == null) {
      return true;
    }
    return where.evalLong(line) != 0;
  }

  // ---------------------------------------------------------------- group, order, limit

  public boolean isGroup() {
    return isGroup;
  }

  /** @return the group key: the dimension columns of the select list, in select order */
  public GroupBy getGroup() {
    return group;
  }

  void setGroup(GroupBy group) {
    this.group = group;
  }

  public Tree[] getGroupBy() {
    return groupBy;
  }

  public GroupByIndex[] getGroups() {
    return groups;
  }

  void setGroups(GroupByIndex[] groups) {
    this.groups = groups;
  }

  /** @return positions of the select columns added only for the group by, removed from the result */
  public List<Integer> getMaskGroupByColumns() {
    return maskGroupByColumns;
  }

  public Tree getHaving() {
    return having;
  }

  public boolean hasHaving() {
    return having != null;
  }

  void setHaving(Tree having) {
    this.having = having;
  }

  public Order[] getOrders() {
    return orders;
  }

  public boolean hasOrderBy() {
    return orders != null && orders.length > 0;
  }

  public int getLimit() {
    return limit;
  }

  public boolean hasLimit() {
    return limit != Integer.MAX_VALUE;
  }

  /** @return the limit of a sub-query that is ordered, -1 when there is none */
  public int getLimitSubOrderBy() {
    return limitSubOrderBy;
  }

  void setLimitSubOrderBy(int limitSubOrderBy) {
    this.limitSubOrderBy = limitSubOrderBy;
  }

  // ---------------------------------------------------------------- aggregates

  /** @return the tree evaluated on each line for the typed result {@code id} */
  public Tree getAggregate(short id) {
    return aggregates.get(id);
  }

  /** @return the aggregate computed by the typed result {@code id}, or null */
  public AggregateOp getResultAggregate(short id) {
    return id >= 0 && id < typedAggregates.size() ? typedAggregates.get(id) : null;
  }

  /** @return every aggregate operation of the statement */
  public List<AggregateOp> getAggregates() {
    return allAggregates;
  }

  List<Tree> getAggregateTrees() {
    return aggregates;
  }

  List<AggregateOp> getTypedAggregates() {
    return typedAggregates;
  }

  public Map<String, AggregateOp> getAggregateSource() {
    return aggSource;
  }

  public Map<String, AggregateOp> getAggregateMultiSource() {
    return aggMultiSource;
  }

  // ---------------------------------------------------------------- joins

  public boolean hasJoin() {
    return hasJoin;
  }

  public Join[] getJoins() {
    return joins;
  }

  public List<GenericJoin> getParsedJoins() {
    return parsedJoins;
  }

  public boolean isOldJoinSyntax() {
    return oldJoinSyntax;
  }

  public void setOldJoinSyntax() {
    this.oldJoinSyntax = true;
  }

  /** @return true for the sub-query reading the rows of a joined fact table, which go to every node */
  public boolean isSelectFactJoin() {
    return selectFactJoin;
  }

  void setSelectFactJoin(boolean selectFactJoin) {
    this.selectFactJoin = selectFactJoin;
  }

  /** @return true for the sub-query computing the side of a join on a distributed table */
  public boolean isSubJoin() {
    return subJoin;
  }

  void setSubJoin(boolean subJoin) {
    this.subJoin = subJoin;
  }

  // ---------------------------------------------------------------- sub-queries

  public SQL getParent() {
    return parent;
  }

  void setParent(SQL parent) {
    this.parent = parent;
  }

  public boolean isSubQuery() {
    return subQuery;
  }

  void setSubQuery(boolean subQuery) {
    this.subQuery = subQuery;
  }

  /** @return the sub-queries computed before this statement, as sub-requests 1..n */
  public List<SQL> getRootSubQueries() {
    return rootSubQueries;
  }

  public int getRootSubQueriesCount() {
    return rootSubQueries.size();
  }

  public SQL getRootSubQuery(int i) {
    return rootSubQueries.get(i);
  }

  void addRootSubQuery(SQL sub) {
    rootSubQueries.add(sub);
  }

  /** @return the sub-queries of the FROM clause of this statement */
  public List<SQL> getMySubQueries() {
    return mySubQueries;
  }

  void addMySubQuery(SQL sub) {
    mySubQueries.add(sub);
  }

  /** @return for the root statement, every sub-query computed before it; for a sub-query, its own */
  public int getSubQueryCount() {
    return parent == null ? rootSubQueries.size() : mySubQueries.size();
  }

  public int getSubQueryFinishedCount() {
    return subQueryFinished.get();
  }

  /**
   * Called once the rows of this sub-query have all been received (or once it failed): it is then
   * finished, and counted as such by the root statement. Called on the root statement itself, it
   * only counts one more finished sub-query.
   */
  public void subQueryFinished() {
    if (parent != null) {
      finished = true;
      SQL root = this;
      while (root.parent != null) {
        root = root.parent;
      }
      root.subQueryFinished.incrementAndGet();
    } else {
      subQueryFinished.incrementAndGet();
    }
  }

  /**
   * @return true once the statement can run: for the root statement, every sub-query has been
   * received; for a sub-query, its own sub-queries have
   */
  public boolean subQueriesCompleted() {
    if (parent == null) {
      return subQueryFinished.get() >= rootSubQueries.size();
    }
    for (SQL sub : mySubQueries) {
      if (!sub.finished) {
        return false;
      }
    }
    return true;
  }

  // ---------------------------------------------------------------- index choice

  public boolean isSelectOnIndex() {
    return selectOnIndex;
  }

  public void setSelectOnIndex(boolean selectOnIndex) {
    this.selectOnIndex = selectOnIndex;
  }

  /** @return names of the indexes chosen, in parse order; sent to the nodes so they use the same */
  public List<String> getChosenIndexes() {
    return chosenIndexes;
  }

  /**
   * @return true when the query reads stored columns from the buckets besides the index (such
   * queries are limited in number)
   */
  public boolean isHybrid() {
    return needStore && columnIds.length > 0;
  }

  /** @return true when the result may be kept in the result cache */
  public boolean isCachable() {
    return cachable;
  }

  void setCachable(boolean cachable) {
    this.cachable = cachable;
  }

  // ---------------------------------------------------------------- other statements

  /** @return the name of the index an ADD INDEX defines */
  public String getNameInsert() {
    return nameInsert;
  }

  void setNameInsert(String nameInsert) {
    this.nameInsert = nameInsert;
  }

  /** @return the index an ADD INDEX defines */
  public Table getTableToInsert() {
    return tableToInsert;
  }

  void setTableToInsert(Table tableToInsert) {
    this.tableToInsert = tableToInsert;
  }

  /** @return one DELETE per index of the table */
  public SQL[] getDeletes() {
    return deletes;
  }

  void setDeletes(SQL[] deletes) {
    this.deletes = deletes;
  }

  public LoadParameters getLoadParameters() {
    return loadParameters;
  }

  public ExportParameters getExport() {
    return export;
  }

  public void setExport(ExportParameters export) {
    this.export = export;
  }

  public ImportParameters getImport() {
    return importParameters;
  }

  public void setImportParameters(ImportParameters importParameters) {
    this.importParameters = importParameters;
  }

  public SynchronizeParameters getSynchro() {
    return synchro;
  }

  public HiveAuthProvider.User getCreateUser() {
    return createUser;
  }

  public void setCreateUser(HiveAuthProvider.User createUser) {
    this.createUser = createUser;
  }

  /** @return the key and value of a SET statement */
  public Map.Entry<String, String> getEntryToSet() {
    return entryToSet;
  }

  void setEntryToSet(Map.Entry<String, String> entryToSet) {
    this.entryToSet = entryToSet;
  }

  public String getShowOpLike() {
    return showOpLike;
  }

  // ---------------------------------------------------------------- external delegation

  /** Keeps the statement running on an external database, so that a kill can cancel it. */
  public void setDelegatedStatementToKill(Statement statement) {
    this.delegatedStatementToKill = statement;
  }

  public void clearDelegatedStatementToKill() {
    this.delegatedStatementToKill = null;
  }

  /** Cancels the statement delegated to an external database, if any. */
  public void killDelegatedStatement() {
    Statement st = delegatedStatementToKill;
    if (st != null) {
      try {
        st.cancel();
      } catch (Exception e) {
        LOGGER.warn("Cannot cancel delegated statement", e);
      }
    }
  }

  // ---------------------------------------------------------------- types

  /** @return the evaluation type of a column type */
  public static Type getType(Field.Type type) {
    if (type == null) {
      return Type.STRING;
    }
    switch (type) {
      case TINYINT:
      case SMALLINT:
      case INT:
      case BIGINT:
      case BOOLEAN:
        return Type.LONG;
      case FLOAT:
      case DOUBLE:
        return Type.DOUBLE;
      default:
        return Type.STRING;
    }
  }

  @Override
  public String toString() {
    return statement != null ? statement : operation.name();
  }

  /** @return false for a statement built without any privilege check ({@link SQLNoPrivileges}) */
  boolean checksPrivileges() {
    return true;
  }
}
