package io.lornelix;

import com.foundationdb.sql.StandardException;
import com.foundationdb.sql.parser.CursorNode;
import com.foundationdb.sql.parser.FromList;
import com.foundationdb.sql.parser.FromTable;
import com.foundationdb.sql.parser.JoinNode;
import com.foundationdb.sql.parser.ResultSetNode;
import com.foundationdb.sql.parser.SQLParser;
import com.foundationdb.sql.parser.SelectNode;
import com.foundationdb.sql.parser.StatementNode;

import io.lornelix.admin.AnalyserFactory;
import io.lornelix.admin.analyser.SmartScheduler;
import io.lornelix.admin.privilege.ColumnPrivilege;
import io.lornelix.admin.privilege.Privilege;
import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.admin.privilege.UserPrivileges;
import io.lornelix.atlas.AtlasBridge;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.ConfStorageOptions;
import io.lornelix.file.IO;
import io.lornelix.file.JsonExportable;
import io.lornelix.file.JsonImportable;
import io.lornelix.file.PartFile;
import io.lornelix.jdbc.external.ExternalShowTable;
import io.lornelix.jdbc.external.ExternalWatcher;
import io.lornelix.memory.TableMemory;
import io.lornelix.model.IColumn;
import io.lornelix.model.ITable;
import io.lornelix.server.ClientChannel;
import io.lornelix.server.Cluster;
import io.lornelix.server.events.TableIntegrityReport;
import io.lornelix.tree.Parser;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.SQL;
import io.lornelix.util.JsonHelper;
import io.lornelix.validation.FailureReason;
import io.lornelix.validation.TableCheck;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The table that SQL names. Its data is held by its {@link Table}s: the main one and one per
 * index, each in its own subdirectory of {@link #getDirPath()}. The VTable keeps the columns, the
 * dictionaries shared by its tables, the table-level flags and privileges, and saves them as JSON
 * in {@value #METADATA_FILE} (only the primary master writes metadata; every node reads it back
 * at start through {@link #prefetch()}).
 */
public class VTable extends AbstractTable implements ITable, JsonExportable, JsonImportable<VTable> {

  private static final Logger LOGGER = LogManager.getLogger(VTable.class);

  /** Metadata of the table, in its directory. */
  static final String METADATA_FILE = "_vtable.json";
  /** Binary link with an external source: JDBC location and the partition files loaded. */
  static final String LINK_FILE = "_link";
  /** Last access time, in epoch seconds, as text. */
  static final String LAST_ACCESS_FILE = "_lastaccess";
  /** Metadata of the dictionaries (written by {@link Dictionaries}). */
  private static final String DICTIONARIES_METADATA_FILE = "_dictionaries.json";
  /** Suffix of the file marking an ADD INDEX in progress; dictionaries skip such files. */
  private static final String CHECKPOINT_SUFFIX = ".inprogress";

  /**
   * Names of the files of a table directory that hold table metadata rather than dictionary data
   * (JSON files are skipped by extension).
   */
  public static final Set<String> LORNELIX_METADATA_FILES =
      Collections.unmodifiableSet(new HashSet<>(Arrays.asList(LINK_FILE, LAST_ACCESS_FILE)));

  /** The current version of the metadata file; older files are upgraded by the next save. */
  public static final int METADATA_VERSION = 20200717;
  private static final int LINK_VERSION = 1;

  /** Name of the main index built for tables declared without one. */
  static final String DEFAULT_INDEX_NAME = "default_index";
  /** Name of the reserved table used for statements without FROM. */
  private static final String DUMMY_TABLE_NAME = "indexima_dummy";
  private static final String COUNT_AGGREGATE = "count(*)";

  /**
   * Table-level kinds. PRE_JOIN and SUB_QUERY tables live in memory only and are never saved.
   */
  public enum Flag {
    DIMENSION, EXTERNAL, LIMITED, PRE_JOIN, SUB_QUERY, TEMPORARY
  }

  /**
   * Kind of table shown to users; ALIAS names the extra entry an alias gives.
   */
  public enum Type {
    FACT, DIMENSION, VIEW, ALIAS
  }

  /**
   * A filter added by ALTER TABLE ... ADD FILTER: a join clause applied to every query of the
   * table. {@link #joins} holds the parsed join nodes once {@link VTable#parseFilters()} ran.
   */
  public static class Filter {
    public final String name;
    public final String source;
    public List<JoinNode> joins;

    public Filter(String name, String source) {
      this.name = name;
      this.source = source;
    }
  }

  /** Columns in declaration order; null until the parser or the metadata set them. */
  public Field[] fields;
  /** Columns by lower-cased name. */
  public Map<String, Field> hfields = new ConcurrentHashMap<>();
  /** Calculated columns by their calculation source. */
  public Map<String, Field> hcalcs = new ConcurrentHashMap<>();
  /** Main table and indexes. */
  public final List<Table> tables = new CopyOnWriteArrayList<>();
  /** Privileges granted on this table, by lower-cased user or role name. */
  public final Map<String, Privilege> userPrivileges = new ConcurrentHashMap<>();

  private final Set<Flag> flags = Collections.synchronizedSet(EnumSet.noneOf(Flag.class));
  private final Map<String, String> properties = new LinkedHashMap<>();
  private final Map<String, Field> partitionsFields = new LinkedHashMap<>();
  private final List<Filter> filters = new CopyOnWriteArrayList<>();
  private final Set<String> reservedTableNames = ConcurrentHashMap.newKeySet();
  private final List<PartFile> partitions = new CopyOnWriteArrayList<>();
  private final Dictionaries dictionaries;
  private final TableMemory memory;
  private final AtomicInteger busy = new AtomicInteger();
  private final Object commitLock = new Object();

  private String jdbcUri;
  private String jdbcTableName;
  private String driverVersion;
  private String asSource;
  private String smartOptimizer;
  private SQL subQuery;
  private int dimensionPartitions = ConfStorageOptions.DIMENSION_PARTITIONS.getInt();
  private volatile FailureReason failureReason;
  private volatile boolean loadTooBig;
  private volatile boolean elasticMerge;
  private volatile boolean filtersParsed;
  private volatile boolean linkLoaded;

  public VTable(final String name, final Schema schema) {
    super(name, schema);
    dictionaries = new Dictionaries(this, dirPath);
    memory = new TableMemory(this);
  }

  // ---------------------------------------------------------------- kind and flags

  public boolean hasFlag(Flag flag) {
    return flags.contains(flag);
  }

  public void setFlag(Flag flag, boolean value) {
    if (value) {
      flags.add(flag);
    } else {
      flags.remove(flag);
    }
  }

  public boolean isDimensionTable() {
    return hasFlag(Flag.DIMENSION);
  }

  /**
   * Every node holds all the rows of a DIMENSION table, in partitions and dictionaries of the same
   * names in the shared warehouse, each numbering its words in its own order: only the primary
   * master writes them, so that every node reads one consistent copy at start.
   *
   * @return true when this node writes the table's data files
   */
  public boolean needSaveData() {
    return !isDimensionTable() || Cluster.needSaveMetadata();
  }

  @Override
  public boolean isExternal() {
    return hasFlag(Flag.EXTERNAL);
  }

  @Override
  public boolean isTemporaryTable() {
    return hasFlag(Flag.TEMPORARY);
  }

  public boolean isLimited() {
    return hasFlag(Flag.LIMITED);
  }

  public void setLimitedTable(boolean limited) {
    setFlag(Flag.LIMITED, limited);
  }

  public boolean isSubQuery() {
    return hasFlag(Flag.SUB_QUERY);
  }

  /**
   * A temporary table created by the user, as opposed to the temporary table of a sub-query.
   */
  public boolean isPhysicalTemporaryTable() {
    return isTemporaryTable() && !isSubQuery();
  }

  /**
   * True for a sub-query whose data comes, down the sub-query chain, from a dimension table.
   */
  public boolean isSubQueryDimension() {
    if (!isSubQuery() || subQuery == null) {
      return false;
    }
    VTable source = subQuery.getVTable();
    if (source == null || source == this) {
      return false;
    }
    return source.isDimensionTable() || source.isSubQueryDimension();
  }

  /**
   * A table whose data is partitioned over the nodes: neither a dimension table nor a view.
   */
  public boolean isFactTable() {
    return !isDimensionTable() && !isView() && !isDummy();
  }

  /**
   * The reserved table of statements without FROM.
   */
  public boolean isDummy() {
    return DUMMY_TABLE_NAME.equalsIgnoreCase(getName());
  }

  /**
   * A table loaded from a JDBC source by SYNCHRONIZE: it has a JDBC link but keeps its own data.
   */
  public boolean isSynchronizedTable() {
    return StringUtils.isNotEmpty(jdbcUri) && !isExternal();
  }

  public boolean isUnion() {
    return subQuery != null && subQuery.getOperation() == SQL.Operation.UNION;
  }

  public Type getTableType() {
    if (isView()) {
      return Type.VIEW;
    }
    return isDimensionTable() ? Type.DIMENSION : Type.FACT;
  }

  public String getSourceKeyword() {
    return isView() ? "VIEW" : "TABLE";
  }

  /**
   * Whether this table is written to the warehouse: memory-only tables (pre-join and sub-query
   * tables) are not.
   */
  private boolean isPersistent() {
    return !hasFlag(Flag.PRE_JOIN) && !hasFlag(Flag.SUB_QUERY);
  }

  // ---------------------------------------------------------------- columns

  public Field[] getFields() {
    return fields;
  }

  public Collection<String> getHFields() {
    return hfields.keySet();
  }

  @Override
  public Collection<? extends IColumn> columns() {
    return fields == null ? Collections.emptyList() : Arrays.asList(fields);
  }

  public int getFieldCount() {
    return fields == null ? 0 : fields.length;
  }

  /**
   * Looks the name up as given, then lower-cased.
   */
  public Field getField(String name) {
    if (name == null) {
      return null;
    }
    Field f = hfields.get(name);
    return f != null ? f : hfields.get(name.toLowerCase());
  }

  public Field getField(RefTree ref) {
    return getField(ref.getFieldName());
  }

  public Field getFieldCopy(String name) {
    Field f = getField(name);
    return f != null ? f.clone() : null;
  }

  public int countFieldsWithoutExprOrCalcField() {
    if (fields == null) {
      return 0;
    }
    return (int) Arrays.stream(fields).filter(f -> !f.isCalculatedField() && !f.isExpression()).count();
  }

  public List<Field> getCalculatedFields() {
    if (fields == null) {
      return Collections.emptyList();
    }
    return Arrays.stream(fields).filter(Field::isCalculatedField).collect(Collectors.toList());
  }

  /**
   * Installs the columns declared by the statement, unless an index definition already did.
   */
  private void setFieldsIfNeeded(List<Field> vfields) {
    if (fields != null) {
      return;
    }
    Map<String, Field> byName = new ConcurrentHashMap<>();
    for (Field f : vfields) {
      if (StringUtils.isEmpty(f.getTableName())) {
        f.setTable(this);
      }
      byName.put(f.getName().toLowerCase(), f);
    }
    hfields = byName;
    fields = vfields.toArray(new Field[0]);
    rebuildCalcs();
  }

  private void rebuildCalcs() {
    Map<String, Field> calcs = new ConcurrentHashMap<>();
    if (fields != null) {
      for (Field f : fields) {
        if (f.calcSource != null) {
          calcs.put(f.calcSource, f);
        }
      }
    }
    hcalcs = calcs;
  }

  /**
   * Timestamp and date columns of every table take the precision of the table column of the same
   * name; dates always have a DAY precision.
   */
  public void updateTimestampFieldPrecision() {
    if (fields == null) {
      return;
    }
    for (Field f : fields) {
      if (f.type == Field.Type.DATE) {
        f.setTimestampPrecision(Field.TimeStampPrecision.DAY);
      }
    }
    for (Table t : tables) {
      if (t.fields == null) {
        continue;
      }
      for (Field tf : t.fields) {
        if (tf.type != Field.Type.TIMESTAMP && tf.type != Field.Type.DATE) {
          continue;
        }
        Field vf = getField(tf.getName());
        if (vf != null && vf.getTimestampPrecision() != null) {
          tf.setTimestampPrecision(vf.getTimestampPrecision());
        }
      }
    }
  }

  // ---------------------------------------------------------------- partitions, properties, filters

  public void addPartitionByField(Field field) {
    partitionsFields.put(field.getName().toLowerCase(), field);
  }

  public Collection<Field> getPartitionsFields() {
    return Collections.unmodifiableCollection(partitionsFields.values());
  }

  /**
   * Accepts the column name or its full name (schema.table.column).
   */
  public Field getPartitionsField(String name) {
    if (name == null) {
      return null;
    }
    Field f = partitionsFields.get(name.toLowerCase());
    if (f != null) {
      return f;
    }
    for (Field pf : partitionsFields.values()) {
      if (name.equalsIgnoreCase(pf.getFullName())) {
        return pf;
      }
    }
    return null;
  }

  /**
   * The two lists are aligned by position.
   */
  public void setProperties(List<String> names, List<String> values) {
    properties.clear();
    for (int i = 0; i < names.size() && i < values.size(); i++) {
      properties.put(names.get(i), values.get(i));
    }
  }

  public Map<String, String> getProperties() {
    return Collections.unmodifiableMap(properties);
  }

  /**
   * The live list: ALTER TABLE ... ADD FILTER adds to it.
   */
  public List<Filter> getFilters() {
    return filters;
  }

  /**
   * @return the position of the filter with that name, or -1
   */
  public int getFilter(String name) {
    for (int i = 0; i < filters.size(); i++) {
      if (filters.get(i).name.equalsIgnoreCase(name)) {
        return i;
      }
    }
    return -1;
  }

  public void setFiltersParsed(boolean parsed) {
    filtersParsed = parsed;
  }

  /**
   * Parses the join clause of each filter, once, as it would appear after "SELECT * FROM table".
   * A filter that does not parse keeps no join and is logged.
   */
  public void parseFilters() {
    if (filtersParsed) {
      return;
    }
    boolean allParsed = true;
    for (Filter filter : filters) {
      try {
        filter.joins = parseFilterJoins(filter.source);
      } catch (StandardException | RuntimeException e) {
        filter.joins = null;
        allParsed = false;
        LOGGER.error("Unable to parse filter " + filter.name + " of table " + getFullName(), e);
      }
    }
    filtersParsed = allParsed;
  }

  private List<JoinNode> parseFilterJoins(String source) throws StandardException {
    StatementNode statement = new SQLParser().parseStatement("SELECT * FROM " + getQuotedFullName() + " " + source);
    ResultSetNode resultSet = ((CursorNode) statement).getResultSetNode();
    List<JoinNode> joins = new ArrayList<>();
    if (!(resultSet instanceof SelectNode)) {
      return joins;
    }
    FromList from = ((SelectNode) resultSet).getFromList();
    if (from.isEmpty()) {
      return joins;
    }
    // Joins nest on their left side: the outermost one comes first, so the list is reversed to
    // keep the order in which they were written.
    FromTable node = from.get(0);
    while (node instanceof JoinNode) {
      joins.add((JoinNode) node);
      ResultSetNode left = ((JoinNode) node).getLeftResultSet();
      node = left instanceof FromTable ? (FromTable) left : null;
    }
    Collections.reverse(joins);
    return joins;
  }

  // ---------------------------------------------------------------- tables (indexes)

  public List<Table> getTables() {
    return tables;
  }

  public int getIndexCount() {
    return tables.size();
  }

  public Table getTable(String name) {
    if (name == null) {
      return null;
    }
    for (Table t : tables) {
      if (name.equalsIgnoreCase(t.getName())) {
        return t;
      }
    }
    return null;
  }

  /**
   * The first main table, or the only table when none is flagged main.
   */
  public Table getMain() {
    for (Table t : tables) {
      if (t.isMain()) {
        return t;
      }
    }
    return tables.size() == 1 ? tables.get(0) : null;
  }

  public List<Table> getMains() {
    return tables.stream().filter(Table::isMain).collect(Collectors.toList());
  }

  /**
   * True when the index holds every stored (not calculated) column of this table.
   */
  public boolean hasAllMainFields(Table index) {
    if (fields == null) {
      return false;
    }
    for (Field f : fields) {
      if (f.isCalculatedField() || f.isExpression()) {
        continue;
      }
      Field held = index.getField(f.getName());
      // a value of an index that stores no line only feeds its aggregates
      if (held == null || !held.isDim && !index.isNeedStore()) {
        return false;
      }
    }
    return true;
  }

  /**
   * An index, other than the given one, holding each column of the given index as a dimension or
   * stored value (the rows it is filled from), or null.
   */
  public Table getSourceIndex(Table index) {
    for (Table t : tables) {
      boolean holds = t != index && !t.hasJoin();
      for (Field f : index.getFieldArray()) {
        boolean own = f.calcSource == null && !f.isExpression() && (f.getTableName() == null || f.belongsTo(this));
        Field tf = t.getField(f.getName());
        holds &= !own || tf != null && (tf.isDim || t.isNeedStore());
      }
      if (holds) {
        return t;
      }
    }
    return null;
  }

  /**
   * Names of the indexes being created (ADD INDEX parsed on the master, not yet added here).
   */
  public Set<String> getReservedTableName() {
    return reservedTableNames;
  }

  public boolean hasJoins() {
    return tables.stream().anyMatch(Table::hasJoin);
  }

  /**
   * Orders a table after the tables its indexes join, so that joined tables come first.
   */
  public int compareToWithJoin(VTable other) {
    boolean thisJoinsOther = tables.stream().anyMatch(t -> t.hasJoin(other));
    boolean otherJoinsThis = other.tables.stream().anyMatch(t -> t.hasJoin(this));
    if (thisJoinsOther && !otherJoinsThis) {
      return 1;
    }
    if (otherJoinsThis && !thisJoinsOther) {
      return -1;
    }
    return compareTo(other);
  }

  public boolean hasSwappedIndex() {
    for (Table t : tables) {
      Index[] indexes = t.getIndexes();
      if (indexes == null) {
        continue;
      }
      for (Index index : indexes) {
        if (index != null && index.isSwapped()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Builds an index (not added to this table). Fields without a role become dimensions.
   */
  private Table buildTable(String name, Field[] tableFields, String[] aggregates, List<String> joins,
      boolean needStore, Parser parser) throws StandardException {
    for (Field f : tableFields) {
      if (StringUtils.isEmpty(f.getTableName())) {
        f.setTable(this);
      }
    }
    Table table = new Table(this, name != null ? name : generateTableName());
    table.init(tableFields, aggregates, joins, needStore, parser);
    return table;
  }

  private String generateTableName() {
    int n = tables.size();
    while (getTable("index_" + n) != null || reservedTableNames.contains("index_" + n)) {
      n++;
    }
    return "index_" + n;
  }

  private void addTable(Table table) {
    tables.add(table);
    reservedTableNames.remove(table.getName());
  }

  /**
   * Defines a new index and adds it to this table.
   *
   * @param name       the index name, or null to generate one
   * @param tableFields the fields of the index (dimensions and values)
   * @param aggregates the SQL sources of its aggregates, such as "count(*)" or "sum(x)"
   * @param joins      the SQL text of its joins
   * @param needStore  whether the index stores the rows' values
   * @param parser     the parser of the statement, used to parse aggregates and joins
   * @return the new index, not yet created on disk
   */
  public Table addTableAndInit(String name, Field[] tableFields, String[] aggregates, List<String> joins,
      boolean needStore, Parser parser) throws StandardException {
    if (name != null && getTable(name) != null) {
      throw new StandardException("Index " + name + " already exists on table " + getFullName());
    }
    Table table = buildTable(name, tableFields, aggregates, joins, needStore, parser);
    addTable(table);
    return table;
  }

  public Table buildTableForExternalSampling(Field[] tableFields, List<String> joins) throws StandardException {
    return buildTable("external_sampling", asDimensions(Arrays.asList(tableFields)), new String[] {COUNT_AGGREGATE},
        joins, false, null);
  }

  /**
   * Copies the columns as dimensions. Calculated columns are computed from the others when read,
   * so they are left out unless the caller made them dimensions (pre-join tables store them).
   */
  private Field[] asDimensions(List<Field> source) {
    List<Field> result = new ArrayList<>();
    for (Field f : source) {
      if (f.isCalculatedField() && !f.isDim) {
        continue;
      }
      Field copy = f.clone();
      copy.columnId = f.columnId;
      if (!copy.isDim && !copy.isVal) {
        copy.setAsDimension();
      }
      result.add(copy);
    }
    return result.toArray(new Field[0]);
  }

  private Table createMainTable(List<Field> vfields) {
    setFieldsIfNeeded(vfields);
    try {
      Table table = buildTable(DEFAULT_INDEX_NAME, asDimensions(vfields), new String[] {COUNT_AGGREGATE},
          Collections.emptyList(), false, null);
      table.setMain(true);
      addTable(table);
      return table;
    } catch (StandardException e) {
      throw new IllegalStateException("Unable to create the main index of " + getFullName() + ": " + e.getMessage(), e);
    }
  }

  /**
   * Main table of a dimension table (or of a pre-join temporary table): every column is a
   * dimension and every node holds all rows.
   */
  public Table createDimensionTable(List<Field> vfields) {
    return createMainTable(vfields);
  }

  /**
   * Default index of a table declared without index; the table stays LIMITED until an index
   * without join is added.
   */
  public Table createLimitedTable(List<Field> vfields) {
    return createMainTable(vfields);
  }

  public Table createTemporaryTable(List<Field> vfields) {
    return createMainTable(vfields);
  }

  /**
   * Replaces the table of a sub-query by one holding the given fields; fields this table does not
   * know yet are added to its columns.
   */
  public Table createSubQueryTable(List<Field> subFields) {
    List<Field> all = new ArrayList<>(fields == null ? Collections.emptyList() : Arrays.asList(fields));
    Map<String, Field> byName = new ConcurrentHashMap<>(hfields);
    List<Field> tableFields = new ArrayList<>();
    Set<String> seen = new HashSet<>();
    for (Field f : subFields) {
      String key = f.getName().toLowerCase();
      if (!seen.add(key)) {
        continue;
      }
      Field vf = byName.get(key);
      if (vf == null) {
        vf = f.clone(false);
        vf.setTable(this);
        vf.columnId = all.size();
        all.add(vf);
        byName.put(key, vf);
      }
      tableFields.add(vf);
    }
    fields = all.toArray(new Field[0]);
    hfields = byName;
    rebuildCalcs();
    try {
      Table table = buildTable("subquery", asDimensions(tableFields), new String[] {COUNT_AGGREGATE},
          Collections.emptyList(), false, null);
      table.setMain(true);
      tables.clear();
      addTable(table);
      return table;
    } catch (StandardException e) {
      throw new IllegalStateException("Unable to create the sub-query table of " + getFullName() + ": " + e.getMessage(), e);
    }
  }

  /**
   * Makes the given index the main table: it keeps the columns it does not index as stored
   * values.
   */
  public void storeAllColumns(Table main) {
    main.setMain(true);
    if (!hasAllMainFields(main)) {
      main.setNeedStore(true);
    }
  }

  /**
   * Columns of an external table: its data stays in the source, indexes are added later.
   */
  public void initializeExternal(List<Field> vfields) {
    setFieldsIfNeeded(vfields);
  }

  public String getCheckpointFilename(String indexName) {
    return dirPath + "/_" + indexName + ".checkpoint" + CHECKPOINT_SUFFIX;
  }

  /**
   * Removes an index and its data.
   */
  public void dropIndex(Table table) throws IOException {
    tables.remove(table);
    reservedTableNames.remove(table.getName());
    memory.drop(table);
    table.drop();
    saveMetadata(false);
    LOGGER.info("Index {} of table {} dropped", table.getName(), getFullName());
  }

  // ---------------------------------------------------------------- sub-query, source

  public SQL getSubQuery() {
    return subQuery;
  }

  public void setSubQuery(SQL subQuery) {
    this.subQuery = subQuery;
  }

  /**
   * @return the table a sub-query reads, or null for a table that is not a sub-query
   */
  public VTable getSubQueryTable() {
    return subQuery != null ? subQuery.getVTable() : null;
  }

  public boolean createdFromQuery() {
    return asSource != null;
  }

  public String getAsSource() {
    return asSource;
  }

  public void setAsSource(String query) {
    this.asSource = query;
  }

  /**
   * The statements recreating this table, passwords masked.
   */
  public String getSource() {
    return getSource(true);
  }

  public String getSource(boolean maskPassword) {
    return getSource(maskPassword, false);
  }

  public String getSource(boolean maskPassword, boolean useQuotedName) {
    return new TableSourceGenerator(this, maskPassword, useQuotedName).generate();
  }

  /**
   * The names a query may use for this table: its name, its alias and its views.
   */
  public Set<String> getAllPossibleNames() {
    Set<String> names = new LinkedHashSet<>();
    names.add(getName());
    if (getAliasName() != null) {
      names.add(getAliasName());
    }
    getViews().forEach(v -> names.add(v.getName()));
    return names;
  }

  private List<View> getViews() {
    return Schemas.getAllViews().stream().filter(v -> v != this && v.getVTable() == this).collect(Collectors.toList());
  }

  /**
   * Number of views defined on this table.
   */
  public int getViewCount() {
    return getViews().size();
  }

  // ---------------------------------------------------------------- JDBC

  public String getJdbcUri() {
    return jdbcUri;
  }

  public void setJdbcUri(String jdbcUri) {
    this.jdbcUri = jdbcUri;
  }

  public String getJdbcTableFullName() {
    return jdbcTableName;
  }

  public void setJdbcTableName(String jdbcTableName) {
    this.jdbcTableName = jdbcTableName;
  }

  public ExternalShowTable getJDBCTable() {
    return ExternalShowTable.from(jdbcTableName);
  }

  public String getDriverVersion() {
    return driverVersion;
  }

  public void setDriverVersion(String driverVersion) {
    this.driverVersion = driverVersion;
  }

  // ---------------------------------------------------------------- partition files (link)

  /**
   * Adds a source file, replacing the one registered with the same path.
   */
  public void addPartition(PartFile partFile) {
    partitions.removeIf(p -> p.getPath().equals(partFile.getPath()));
    partitions.add(partFile);
  }

  public PartFile getPartition(String path) {
    return partitions.stream().filter(p -> p.getPath().equals(path)).findFirst().orElse(null);
  }

  public Stream<PartFile> getPartitions() {
    return partitions.stream();
  }

  private String getLinkFilename() {
    return dirPath + "/" + LINK_FILE;
  }

  /**
   * Reads the link (JDBC location and partition files) once; a table without link file keeps the
   * values it has.
   */
  public void loadLink() throws IOException {
    if (linkLoaded) {
      return;
    }
    String file = getLinkFilename();
    if (isPersistent() && IO.fileExists(file)) {
      try (DataInputStream in = IO.open(file)) {
        int linkVersion = in.readInt();
        if (linkVersion != LINK_VERSION) {
          throw new IOException("Unsupported link version " + linkVersion + " for table " + getFullName());
        }
        jdbcUri = emptyToNull(IO.loadString(in));
        jdbcTableName = emptyToNull(IO.loadString(in));
        driverVersion = emptyToNull(IO.loadString(in));
        int count = in.readInt();
        List<PartFile> loaded = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
          loaded.add(new PartFile().load(in));
        }
        partitions.clear();
        partitions.addAll(loaded);
      }
    }
    linkLoaded = true;
  }

  public void saveLink() throws IOException {
    if (!isPersistent() || !Cluster.needSaveMetadata()) {
      return;
    }
    try (ClientChannel out = IO.create(getLinkFilename())) {
      out.writeInt(LINK_VERSION);
      IO.save(out, StringUtils.defaultString(jdbcUri));
      IO.save(out, StringUtils.defaultString(jdbcTableName));
      IO.save(out, StringUtils.defaultString(driverVersion));
      List<PartFile> parts = new ArrayList<>(partitions);
      out.writeInt(parts.size());
      for (PartFile p : parts) {
        p.save(out);
      }
    }
    linkLoaded = true;
  }

  private static String emptyToNull(String s) {
    return StringUtils.isEmpty(s) ? null : s;
  }

  // ---------------------------------------------------------------- privileges

  /**
   * Positions (in {@link #fields}) of the named columns; unknown names are ignored.
   */
  private Set<Integer> toPositions(Set<String> columns) {
    Set<Integer> positions = new HashSet<>();
    if (columns == null || fields == null) {
      return positions;
    }
    for (String c : columns) {
      for (int i = 0; i < fields.length; i++) {
        if (fields[i].getName().equalsIgnoreCase(c)) {
          positions.add(i);
          break;
        }
      }
    }
    return positions;
  }

  /**
   * Positions of the named columns, or an empty set (no column restriction) when they name every
   * column: a grant on the whole table then also covers the columns added later.
   */
  private Set<Integer> toRestriction(Set<String> columns) {
    Set<Integer> positions = toPositions(columns);
    if (fields != null && positions.size() == fields.length) {
      positions.clear();
    }
    return positions;
  }

  private Set<Integer> allPositions() {
    Set<Integer> all = new HashSet<>();
    for (int i = 0; fields != null && i < fields.length; i++) {
      all.add(i);
    }
    return all;
  }

  public void grant(String user, Integer priv, Set<String> columns) {
    Privilege privilege = userPrivileges.computeIfAbsent(user.toLowerCase(), u -> new Privilege(0, true));
    Set<Integer> positions = toRestriction(columns);
    if (positions.isEmpty()) {
      // A grant on the whole table lifts the column restrictions of those operations.
      privilege.fields.keySet().removeIf(k -> (k & ~priv) == 0);
    }
    privilege.add(priv, positions);
  }

  /**
   * Revokes on the named columns, or on the whole table when they name every column. A user left
   * without any privilege loses his entry.
   */
  public void revoke(String user, Integer priv, Set<String> columns) {
    String key = user.toLowerCase();
    Privilege privilege = userPrivileges.get(key);
    if (privilege == null) {
      return;
    }
    Set<Integer> positions = toRestriction(columns);
    if (positions.isEmpty() || !privilege.supportColumnsPrivilege()) {
      // Whole table: the operation bits go, with the column entries of those operations.
      privilege.fields.keySet().removeIf(k -> (k & ~priv) == 0);
      privilege.bools &= ~priv;
    } else {
      // An operation granted on the whole table is first restricted to every column, so that
      // revoking some columns leaves the others.
      List<Integer> keys = new ArrayList<>();
      keys.add(priv);
      if (Integer.bitCount(priv) > 1) {
        for (int bit = 1; bit <= priv; bit <<= 1) {
          if ((priv & bit) != 0) {
            keys.add(bit);
          }
        }
      }
      for (int k : keys) {
        if ((privilege.bools & k) == k && !privilege.fields.containsKey(k)) {
          privilege.fields.put(k, new ColumnPrivilege(k).add(allPositions()));
        }
      }
      privilege.remove(priv, positions);
    }
    if (privilege.bools == 0) {
      userPrivileges.remove(key);
    }
  }

  /**
   * Admins always pass. A user without entry passes only while no privilege is defined on the
   * table at all.
   */
  public boolean isGranted(String user, int priv, Set<String> columns) {
    String key = user.toLowerCase();
    if (PrivilegeEntryPoint.isAdmin(key)) {
      return true;
    }
    Privilege privilege = userPrivileges.get(key);
    if (privilege == null) {
      return userPrivileges.isEmpty();
    }
    return privilege.can(priv, toPositions(columns));
  }

  /**
   * Names of the columns a column privilege covers; every column when it has no restriction.
   */
  public Set<String> getColumnsNameFromPosition(ColumnPrivilege columnPrivilege) {
    Set<String> names = new LinkedHashSet<>();
    if (fields == null) {
      return names;
    }
    if (columnPrivilege == null || columnPrivilege.getColumns().isEmpty()) {
      Arrays.stream(fields).forEach(f -> names.add(f.getName()));
      return names;
    }
    columnPrivilege.getColumns().stream().sorted().filter(p -> p >= 0 && p < fields.length)
        .forEach(p -> names.add(fields[p].getName()));
    return names;
  }

  // ---------------------------------------------------------------- state

  public FailureReason getFailureReason() {
    return failureReason;
  }

  public boolean hasFailureReason() {
    return failureReason != null;
  }

  public void setFailureReason(FailureReason failureReason) {
    this.failureReason = failureReason;
  }

  public void clearFailureReasonIf(FailureReason reason) {
    if (failureReason == reason) {
      failureReason = null;
    }
  }

  /**
   * Counts the queries running on the table: each setBusy(true) is undone by one setBusy(false).
   */
  public void setBusy(boolean value) {
    if (value) {
      busy.incrementAndGet();
    } else {
      busy.updateAndGet(n -> n > 0 ? n - 1 : 0);
    }
  }

  public boolean isBusy() {
    return busy.get() > 0;
  }

  public void setLoadTooBig(boolean loadTooBig) {
    this.loadTooBig = loadTooBig;
  }

  public boolean isLoadTooBig() {
    return loadTooBig;
  }

  /**
   * True while dictionaries split for another node count wait for the merge the next commit or
   * read does.
   */
  public boolean isElasticMerge() {
    return elasticMerge;
  }

  public boolean isLoaded() {
    return tables.stream().anyMatch(Table::isLoaded);
  }

  public boolean isOnLatestVersion() {
    return version == METADATA_VERSION;
  }

  public String getSmartOptimizer() {
    if (smartOptimizer != null) {
      return smartOptimizer;
    }
    return isLimited() ? SmartOptimizer.getLimitedOptimizer() : SmartOptimizer.getDefaultOptimizer();
  }

  public void setSmartOptimizer(String smartOptimizer) {
    this.smartOptimizer = smartOptimizer;
  }

  /**
   * Time of the last SMART analysis (its index report), or null.
   */
  public LocalDateTime getLastAnalyze() {
    String report = SmartScheduler.getIndexCSV(this);
    try {
      String dir = report.substring(0, report.lastIndexOf('/'));
      String name = report.substring(report.lastIndexOf('/') + 1);
      if (!IO.fileExists(dir)) {
        return null;
      }
      for (IO.FileSpec fs : IO.listFiles(dir, IO.Listing.FILES)) {
        if (fs.getName().equals(name) && fs.getLastModification() > 0) {
          return LocalDateTime.ofInstant(Instant.ofEpochMilli(fs.getLastModification()), ZoneOffset.UTC);
        }
      }
    } catch (IOException e) {
      LOGGER.warn("Unable to read the analysis report of " + getFullName(), e);
    }
    return null;
  }

  public TableMemory getMemory() {
    return memory;
  }

  public Dictionaries getDictionaries() {
    return dictionaries;
  }

  public Dictionary getDico(String fieldName) {
    return dictionaries.getDico(fieldName);
  }

  public long getDicoMemorySize() {
    return dictionaries.getMemorySize();
  }

  /**
   * Memory of every table plus the dictionaries.
   */
  public long getMemorySize() {
    return tables.stream().mapToLong(Table::getMemorySize).sum() + getDicoMemorySize();
  }

  /**
   * Number of partitions of a dimension table, fixed when the table is created.
   */
  public int getDimensionMaxPartition() {
    return dimensionPartitions;
  }

  public List<TableIntegrityReport> validateIntegrity() {
    List<TableIntegrityReport> reports = new ArrayList<>();
    if (failureReason != null) {
      reports.add(new TableIntegrityReport(this, "", failureReason.getMessage()));
    }
    TableCheck check = new TableCheck();
    for (Table t : tables) {
      FailureReason reason = check.checkFailures(t);
      if (reason != null) {
        reports.add(new TableIntegrityReport(this, t.getName(), reason.getMessage()));
      }
    }
    reports.addAll(check.checkHasSameAmountOfRows(this));
    return reports;
  }

  // ---------------------------------------------------------------- operations

  /**
   * Creates the table on this node (CREATE TABLE): its tables, its directory and metadata, then
   * registers it in its schema.
   */
  public void create(String user, String statement) throws IOException {
    if (getCreationDate() == null) {
      setCreationDate(LocalDateTime.now());
    }
    version = METADATA_VERSION;
    if (isPersistent() && !IO.mkdirIfNotExists(dirPath)) {
      throw new IOException("Can't create directory " + dirPath);
    }
    for (Table t : tables) {
      t.create();
    }
    touch();
    addToSchema();
    if (isPersistent()) {
      saveMetadata(true);
      if (jdbcUri != null) {
        saveLink();
      }
    }
    memory.init();
    if (Cluster.needSaveMetadata() && isPersistent() && !isTemporaryTable()) {
      try {
        AtlasBridge bridge = AtlasBridge.getInstance();
        bridge.notifyTableCreation(this, bridge.createPropeties(user, statement));
      } catch (RuntimeException e) {
        LOGGER.warn("Unable to notify the creation of " + getFullName(), e);
      }
    }
    LOGGER.info("Table {} created", getFullName());
  }

  /**
   * Makes the inserted rows visible and saves them, then the dictionaries and the metadata; a
   * pending elastic merge is done first.
   */
  public void commit() throws IOException {
    synchronized (commitLock) {
      boolean merged = false;
      if (elasticMerge) {
        merged = dictionaries.loadAndMergeOnElasticityEvent();
      }
      for (Table t : tables) {
        t.commit();
      }
      // The tables encode their pending words while committing, so the dictionaries are saved
      // after them.
      if (isPersistent()) {
        dictionaries.save();
        if (merged) {
          dictionaries.removeMergedDico();
        }
      }
      elasticMerge = false;
      loadTooBig = false;
      version = METADATA_VERSION;
      saveMetadata(false);
      memory.init();
    }
  }

  /**
   * Commits a table still marked for the elastic merge, so it is read through the merged
   * dictionaries. Inside a commit, whose merge reads the tables, it does nothing.
   */
  void commitElasticMerge() throws IOException {
    if (elasticMerge && !Thread.holdsLock(commitLock)) {
      synchronized (commitLock) {
        if (elasticMerge) {
          commit();
        }
      }
    }
  }

  /**
   * Commit of memory-only tables: nothing is written.
   */
  public void fastCommit() throws IOException {
    synchronized (commitLock) {
      for (Table t : tables) {
        t.fastCommit();
      }
    }
  }

  /**
   * Discards the rows not committed yet.
   */
  public void rollback() throws IOException {
    synchronized (commitLock) {
      for (Table t : tables) {
        t.rollback();
      }
      loadTooBig = false;
      memory.init();
    }
  }

  /**
   * Removes every row, keeps the definition. The dictionaries keep only their base words.
   */
  public void truncate() throws IOException {
    synchronized (commitLock) {
      for (Table t : tables) {
        t.truncate();
      }
      dictionaries.truncate();
      if (isPersistent()) {
        dictionaries.save();
      }
      partitions.clear();
      saveLink();
      loadTooBig = false;
      memory.truncate();
    }
  }

  public void fastTruncate() {
    synchronized (commitLock) {
      for (Table t : tables) {
        t.fastTruncate();
      }
      memory.truncate();
    }
  }

  /**
   * Purges the deleted rows of every table.
   */
  public void compactTable() throws IOException {
    synchronized (commitLock) {
      for (Table t : tables) {
        t.compact();
      }
      memory.init();
    }
  }

  /**
   * Re-encodes every table with new dictionaries after a node count change (elasticity).
   *
   * @param save true to save the new dictionaries at once; otherwise the next commit saves them
   */
  public void mergeDico(boolean save) throws IOException {
    try {
      dictionaries.prepareMerge();
      for (Table t : tables) {
        t.mergeDictionaries();
      }
      dictionaries.setMergedDictionariesPendingInMemory(false);
      if (save && isPersistent()) {
        dictionaries.save();
        dictionaries.removeMergedDico();
      }
    } catch (IOException | RuntimeException e) {
      failureReason = FailureReason.MERGE_DICTIONARIES;
      throw e;
    }
  }

  /**
   * Frees the memory of every table that can be unloaded and, once none is loaded any more, of the
   * dictionaries; they are read again when needed.
   *
   * @return the number of bytes freed
   */
  public long unload(boolean withDictionaries) {
    long freed = 0;
    for (Table t : tables) {
      freed += t.unload();
    }
    // A table still loaded (being read or with rows to commit) keeps encoding with the current
    // dictionaries, so they are freed only once every table is unloaded.
    if (withDictionaries && !isLoaded()) {
      freed += dictionaries.getLoadedMemorySize();
      dictionaries.trashData();
      dictionaries.setAsUnloaded();
      try {
        if (isPersistent() && IO.fileExists(dirPath + "/" + DICTIONARIES_METADATA_FILE)) {
          dictionaries.loadMetadata();
        }
      } catch (IOException e) {
        failureReason = FailureReason.DICTIONARIES_LOADING_FAILURE;
        LOGGER.error("Unable to read back the dictionaries of " + getFullName(), e);
      }
    }
    memory.updateMemorySize();
    return freed;
  }

  @Override
  public long unload() {
    return unload(true);
  }

  /**
   * Frees the data of a memory-only table (a sub-query result) once its query ended.
   */
  public void trashData() {
    for (Table t : tables) {
      t.trashData();
    }
    dictionaries.trashData();
  }

  /**
   * Drops the table on this node: its data, its dictionaries and (on the primary master) its
   * metadata; the master removes the directory once every node is done.
   */
  @Override
  public void drop() throws IOException {
    for (Table t : tables) {
      memory.drop(t);
      t.drop();
    }
    tables.clear();
    if (isPersistent()) {
      // The analyser's stores of the table go with it, so that no later flush writes them back.
      AnalyserFactory.dropTable(this);
      dictionaries.drop();
      if (Cluster.needSaveMetadata()) {
        for (String file : Arrays.asList(METADATA_FILE, LINK_FILE, LAST_ACCESS_FILE)) {
          if (IO.fileExists(dirPath + "/" + file)) {
            IO.delete(dirPath + "/" + file);
          }
        }
        if (VTableQuartz.exist(this)) {
          new VTableQuartz(this).delete();
        }
      }
    } else {
      dictionaries.trashData();
    }
    removeAliasName();
    schema.remove(this);
    if (isExternal() && !isSubQuery()) {
      ExternalWatcher.getInstance().remove(this);
    }
    if (Cluster.needSaveMetadata() && isPersistent() && !isTemporaryTable()) {
      try {
        AtlasBridge.getInstance().notifyTableDeletion(this);
      } catch (RuntimeException e) {
        LOGGER.warn("Unable to notify the deletion of " + getFullName(), e);
      }
    }
    LOGGER.info("Table {} dropped", getFullName());
  }

  // ---------------------------------------------------------------- start: prefetch, preload

  public static boolean isTableDirectory(String dir) throws IOException {
    return IO.fileExists(dir + "/" + METADATA_FILE);
  }

  String getMetadataFilename() {
    return dirPath + "/" + METADATA_FILE;
  }

  /**
   * Reads the table definition at start: metadata, link, last access and dictionaries metadata.
   * Data is read later ({@link #preload(AtomicBoolean)} or on first use).
   */
  public void prefetch() throws IOException {
    String file = getMetadataFilename();
    try (JsonReader reader = JsonHelper.createBufferedReader(IO.getInputStream(file))) {
      loadMetadata(reader.readObject());
    } catch (IOException | RuntimeException e) {
      if (failureReason == null) {
        failureReason = FailureReason.INDEX_LOADING_FAILURE;
      }
      throw new IOException("Unable to read the metadata of table " + getFullName() + ": " + e.getMessage(), e);
    }
    loadLastAccess();
    loadLink();
    if (IO.fileExists(dirPath + "/" + DICTIONARIES_METADATA_FILE)) {
      try {
        dictionaries.loadMetadata();
      } catch (IOException | RuntimeException e) {
        if (failureReason == null) {
          failureReason = FailureReason.DICTIONARIES_LOADING_FAILURE;
        }
        throw e;
      }
      for (Dictionary d : dictionaries) {
        if (d.needsMerge()) {
          elasticMerge = true;
          break;
        }
      }
    }
  }

  /**
   * Second step of the start, once every table of every schema is known: calculated columns and
   * joins can refer to them.
   */
  public void prefetchComplete() {
    if (fields != null) {
      Parser parser = null;
      for (Field f : fields) {
        if (f.calcSource != null && f.calcTree == null && !f.isExpression()) {
          try {
            if (parser == null) {
              parser = new Parser(this);
            }
            f.setCalcTree(parser.parseExpression(f.calcSource, this));
          } catch (StandardException | RuntimeException e) {
            LOGGER.error("Unable to parse calculated field " + f.getName() + " of " + getFullName(), e);
          }
        }
      }
    }
    for (Table t : tables) {
      if (t.hasJoin()) {
        try {
          t.initJoins();
        } catch (RuntimeException e) {
          t.setFailureReason(FailureReason.INDEX_LOADING_FAILURE);
          LOGGER.error("Unable to initialise the joins of index " + t.getName() + " of " + getFullName(), e);
        }
      }
    }
    updateTimestampFieldPrecision();
    memory.init();
    scheduleAnalysis();
  }

  private void scheduleAnalysis() {
    if (!Cluster.needSaveMetadata()) {
      return;
    }
    try {
      if (VTableQuartz.exist(this)) {
        VTableQuartz quartz = new VTableQuartz(this);
        quartz.load();
        quartz.schedule();
      }
    } catch (IOException | RuntimeException e) {
      LOGGER.warn("Unable to schedule the analysis of " + getFullName(), e);
    }
  }

  /**
   * Loads the data of the tables accessed during the last {@link ConfBaseOptions#PREFETCH_DAYS}
   * days, until stop is set. A table waiting for the elastic merge is left to its first read: the
   * merge saves the node count that the nodes still starting compare with.
   *
   * @return the number of indexes loaded
   */
  public int preload(AtomicBoolean stop) throws IOException {
    if (isView() || failureReason != null || !isPersistent() || elasticMerge) {
      return 0;
    }
    int days = ConfBaseOptions.PREFETCH_DAYS.getInt();
    if (days > 0 && (lastAccessDate == null || lastAccessDate.isBefore(LocalDateTime.now().minusDays(days)))) {
      return 0;
    }
    int count = 0;
    for (Table t : tables) {
      if (stop.get()) {
        break;
      }
      try {
        t.loadIfNeed();
        count++;
      } catch (IOException | RuntimeException e) {
        t.setFailureReason(FailureReason.INDEX_LOADING_FAILURE);
        LOGGER.error("Unable to preload index " + t.getName() + " of " + getFullName(), e);
      }
    }
    memory.updateMemorySize();
    return count;
  }

  private String getLastAccessFilename() {
    return dirPath + "/" + LAST_ACCESS_FILE;
  }

  private void loadLastAccess() {
    try {
      String file = getLastAccessFilename();
      if (IO.fileExists(file)) {
        String text = IO.readFully(file, StandardCharsets.UTF_8).trim();
        lastAccessDate = LocalDateTime.ofEpochSecond(Long.parseLong(text), 0, ZoneOffset.UTC);
        lastAccessDateSaved = lastAccessDate;
      }
    } catch (IOException | RuntimeException e) {
      LOGGER.warn("Unable to read the last access of " + getFullName(), e);
    }
  }

  /**
   * Writes the last access time when it changed since the last save.
   */
  public void saveLastAccess() {
    LocalDateTime access = lastAccessDate;
    if (access == null || !access.isAfter(lastAccessDateSaved) || !isPersistent() || !Cluster.needSaveMetadata()) {
      return;
    }
    try (OutputStream out = IO.getOutputStream(getLastAccessFilename(), false)) {
      out.write(Long.toString(access.toEpochSecond(ZoneOffset.UTC)).getBytes(StandardCharsets.UTF_8));
      lastAccessDateSaved = access;
    } catch (IOException e) {
      LOGGER.warn("Unable to save the last access of " + getFullName(), e);
    }
  }

  // ---------------------------------------------------------------- metadata

  /**
   * Writes the metadata file (primary master only), then the counts of this node's partitions (see
   * {@link #needSaveData()}).
   *
   * @param full also upgrade the dictionaries metadata and save the link
   */
  public void saveMetadata(boolean full) throws IOException {
    if (!isPersistent()) {
      return;
    }
    if (Cluster.needSaveMetadata()) {
      version = METADATA_VERSION;
      try (JsonGenerator gene = Json.createGenerator(new BufferedOutputStream(IO.getOutputStream(getMetadataFilename(), false)))) {
        gene.writeStartObject();
        writeMetadata(gene);
        gene.writeEnd();
      }
    }
    if (needSaveData()) {
      for (Table t : tables) {
        t.saveCounts();
      }
    }
    if (full) {
      dictionaries.saveIfOldVersion();
      saveLink();
    }
  }

  public void saveMetadata() throws IOException {
    saveMetadata(true);
  }

  /**
   * Saves the metadata file (after {@link #load(JsonObject)}, for instance).
   */
  public void save() throws IOException {
    saveMetadata(false);
  }

  private void writeMetadata(JsonGenerator gene) throws IOException {
    gene.write("version", METADATA_VERSION);
    gene.write("name", getName());
    if (creationDate != null) {
      gene.write("creation", creationTS);
    }
    JsonHelper.save(gene, "flags", flags.stream().filter(f -> f != Flag.PRE_JOIN && f != Flag.SUB_QUERY)
        .map(Flag::name).collect(Collectors.toList()));
    gene.write("dimensionPartitions", dimensionPartitions);
    gene.writeStartArray("fields");
    if (fields != null) {
      for (Field f : fields) {
        f.save(gene);
      }
    }
    gene.writeEnd();
    JsonHelper.save(gene, "partitionedBy", partitionsFields.values().stream().map(Field::getName).collect(Collectors.toList()));
    gene.writeStartObject("properties");
    properties.forEach(gene::write);
    gene.writeEnd();
    gene.writeStartArray("filters");
    for (Filter filter : filters) {
      gene.writeStartObject();
      gene.write("name", filter.name);
      gene.write("source", filter.source);
      gene.writeEnd();
    }
    gene.writeEnd();
    if (asSource != null) {
      gene.write("asSource", asSource);
    }
    if (getAliasName() != null) {
      gene.write("alias", getAliasName());
    }
    save(gene);
    gene.writeStartArray("tables");
    for (Table t : tables) {
      t.save(gene);
    }
    gene.writeEnd();
  }

  /**
   * Reads the whole metadata file content.
   */
  private void loadMetadata(JsonObject object) throws IOException {
    version = object.getInt("version");
    if (object.containsKey("creation")) {
      setCreationDate(LocalDateTime.ofEpochSecond(object.getJsonNumber("creation").longValue(), 0, ZoneOffset.UTC));
    }
    flags.clear();
    for (JsonValue v : object.getJsonArray("flags")) {
      flags.add(Flag.valueOf(((JsonString) v).getString()));
    }
    dimensionPartitions = object.getInt("dimensionPartitions", dimensionPartitions);
    List<Field> loaded = new ArrayList<>();
    for (JsonValue v : object.getJsonArray("fields")) {
      Field f = Field.load(version, v.asJsonObject());
      f.setTable(this);
      loaded.add(f);
    }
    fields = null;
    setFieldsIfNeeded(loaded);
    partitionsFields.clear();
    for (JsonValue v : object.getJsonArray("partitionedBy")) {
      Field f = getField(((JsonString) v).getString());
      if (f != null) {
        addPartitionByField(f);
      }
    }
    properties.clear();
    object.getJsonObject("properties").forEach((k, v) -> properties.put(k, ((JsonString) v).getString()));
    filters.clear();
    for (JsonValue v : object.getJsonArray("filters")) {
      JsonObject f = v.asJsonObject();
      filters.add(new Filter(f.getString("name"), f.getString("source")));
    }
    filtersParsed = false;
    asSource = object.getString("asSource", null);
    String alias = object.getString("alias", null);
    if (alias != null) {
      setAliasName(alias);
    }
    load(object);
    tables.clear();
    JsonArray array = object.getJsonArray("tables");
    for (JsonValue v : array) {
      tables.add(Table.load(this, version, v.asJsonObject()));
    }
  }

  /**
   * Writes the part of the metadata that an export carries beside the CREATE statement:
   * privileges and the SMART optimizer.
   */
  @Override
  public void save(JsonGenerator gene) {
    UserPrivileges.saveUserPrivileges(gene, userPrivileges);
    if (smartOptimizer != null) {
      gene.write("smartOptimizer", smartOptimizer);
    }
  }

  /**
   * Reads what {@link #save(JsonGenerator)} wrote, into this table.
   */
  @Override
  public VTable load(JsonObject object) {
    if (object.containsKey("userPrivileges")) {
      UserPrivileges.loadUserPrivileges(object, userPrivileges);
    }
    if (object.containsKey("smartOptimizer")) {
      smartOptimizer = object.getString("smartOptimizer");
    }
    return this;
  }

  @Override
  public String toString() {
    return getFullName();
  }
}
