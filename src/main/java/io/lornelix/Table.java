package io.lornelix;

import com.foundationdb.sql.StandardException;

import io.lornelix.collection.AbstractCountDistinctDico;
import io.lornelix.collection.AbstractDico;
import io.lornelix.collection.Constants;
import io.lornelix.collection.DicoFactory;
import io.lornelix.column.Bucket;
import io.lornelix.column.BucketFactory;
import io.lornelix.conf.ConfStorageOptions;
import io.lornelix.exception.IndexTooBigException;
import io.lornelix.file.IO;
import io.lornelix.memory.IndexWatcher;
import io.lornelix.server.ClientChannel;
import io.lornelix.server.PartitionManager;
import io.lornelix.server.query.BigIndexQueries;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.GenericJoin;
import io.lornelix.tree.Join;
import io.lornelix.tree.Line;
import io.lornelix.tree.OpTree;
import io.lornelix.tree.Parser;
import io.lornelix.tree.RefAgg;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.tree.ValStr;
import io.lornelix.validation.FailureReason;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One index of a {@link VTable}: a choice of dimension columns (the key), of aggregates computed
 * per key, and of stored columns (when needStore), with optional pre-joined tables. Its data is
 * split into one {@link Index} per partition held by this node, under
 * vtable.getDirPath()/name/part-&lt;partition&gt;.
 * <p>
 * Dimension ids: {@link #dimFields}[dimId]; value column ids: {@link #valFields}[columnId]; the
 * ids are local to this table ({@link #calcFieldIds()}). Aggregates: {@link #getAggregates()}[id],
 * with {@link #aggTypes}[id] and {@link #haggs} (source -&gt; id); a COUNT(*) aggregate is always
 * there (implicit when not declared) since every row counts its lines.
 */
public class Table {

  private static final Logger LOGGER = LogManager.getLogger(Table.class);

  /**
   * States of a table. LOADED: its data is in memory; BUSY: being built (ADD INDEX) or read by a
   * join; ON_ERROR: its data could not be loaded; TABLE_COMMITING: an ADD INDEX commits it;
   * ALL_DATA_ON_NODE: every node holds all its rows (dimension tables).
   */
  public enum Flag {
    ALL_DATA_ON_NODE, BUSY, LOADED, ON_ERROR, TABLE_COMMITING
  }

  /** Kinds of aggregate storage */
  static final byte KIND_ROWS = 0;
  static final byte KIND_LONG = 1;
  static final byte KIND_DOUBLE = 2;
  static final byte KIND_STR = 3;
  static final byte KIND_BITS = 4;

  private static final Pattern JOIN_TEXT = Pattern.compile(
      "(?i)\\b((?:left|inner|cross|right|full)\\s+(?:outer\\s+)?)?join\\s+(\\S+)");

  private static final Pattern COUNT_ALL = Pattern.compile("(?i)\\s*count\\s*\\(\\s*\\*\\s*\\)\\s*");

  /** Inserts between two checks of the memory limits */
  private static final int MEMORY_CHECK_RATE = 4096;

  public final VTable vtable;

  public final String name;

  /** Every column of the table, in definition order */
  public Field[] fields = new Field[0];

  /** Dimension columns by dimension id */
  public Field[] dimFields = new Field[0];

  /** Other columns (stored or aggregate inputs) by column id */
  public Field[] valFields = new Field[0];

  public int nbDims;

  public int nbVals;

  /**
   * Columns by lower-case name; columns of pre-joined tables by lower-case full name
   * (schema.table.column).
   */
  public final Map<String, Field> hfields = new ConcurrentHashMap<>();

  /** Aggregate source (e.g. "SUM(price)", "COUNT(*)") -&gt; aggregate id */
  public final Map<String, Integer> haggs = new ConcurrentHashMap<>();

  /** Type of the value kept for each aggregate */
  public Field.Type[] aggTypes = new Field.Type[0];

  /** Storage kind of each aggregate */
  byte[] aggKinds = new byte[0];

  /** The partitions of this node, null until first needed */
  public volatile Index[] indexes;

  private AggregateOp[] aggregates = new AggregateOp[0];
  private String[] aggregateSources = new String[0];
  /** The COUNT(*) added when the definition has none, left out of the definition text */
  private int implicitCount = -1;
  private CountDistinctAggregate[] countDistincts = new CountDistinctAggregate[0];
  /**
   * The aggregates of a definition read at start that read a joined table not read yet: parsed by
   * initJoins once every table is known, null then.
   */
  private String[] unboundAggregates;

  private List<String> joinSources = Collections.emptyList();
  private volatile List<Join> joins;

  private boolean needStore;
  private boolean main;

  private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);
  private FailureReason failureReason;

  private LocalDateTime creationDate = LocalDateTime.now();
  private volatile long lastAccess = System.currentTimeMillis();

  /** Counts of the committed data, for when it is not in memory */
  private long savedCount = 0;
  private long savedLines = -1;

  private final AtomicInteger readingCounter = new AtomicInteger();
  private final AtomicLong insertCounter = new AtomicLong();

  private final BigIndexSemaphore bigIndex = new BigIndexSemaphore();
  private volatile boolean isBigIndex;

  private volatile boolean currentLoadIsTooBig;
  private volatile String currentLoadTooBigError;

  private JoinCache joinCache;

  /** False while an expression of a computed column could not be parsed */
  private volatile boolean calcFieldsBound = true;

  /** Position of each column in the lines of the VTable (-1 for computed ones) */
  private int[] linePositions;

  public Table(VTable vtable, String name) {
    this.vtable = vtable;
    this.name = name;
  }

  // ------------------------------------------------------------------ definition

  /**
   * Sets the definition: the columns (dimensions have isDim; the others are stored or feed the
   * aggregates), the aggregates as SQL text ("count(*)", "sum(x)", "count(distinct x)"), the
   * pre-joins as SQL text ("LEFT JOIN t ON ...") and whether the lines are stored.
   */
  public void init(Field[] fields, String[] aggregates, List<String> joins, boolean needStore, Parser parser) throws StandardException {
    this.needStore = needStore;
    this.joinSources = joins != null ? new ArrayList<>(joins) : Collections.emptyList();
    this.joins = null;
    setFields(fields);
    final Parser[] p = { parser };
    final Supplier<Parser> parsers = () -> {
      if (p[0] == null) {
        p[0] = new Parser(vtable);
      }
      return p[0];
    };
    bindCalculatedFields(parsers);
    initAggregates(aggregates != null ? aggregates : new String[0], parsers);
    if (vtable.isDimensionTable()) {
      setFlag(Flag.ALL_DATA_ON_NODE, true);
    }
    creationDate = LocalDateTime.now();
    indexes = buildIndexes();
  }

  private void setFields(Field[] newFields) {
    this.fields = newFields != null ? newFields : new Field[0];
    hfields.clear();
    for (Field f : this.fields) {
      hfields.put(keyOf(f), f);
    }
    calcFieldIds();
  }

  /**
   * Numbers the dimensions and the other columns of this table in definition order.
   */
  public void calcFieldIds() {
    final List<Field> dims = new ArrayList<>();
    final List<Field> vals = new ArrayList<>();
    for (Field f : fields) {
      // the two roles exclude each other (see TableCheck)
      if (f.isDim) {
        f.isVal = false;
        f.setDimIdentifier(dims.size());
        dims.add(f);
      } else {
        f.isVal = true;
        f.setDimIdentifier(0);
        f.columnId = vals.size();
        vals.add(f);
      }
    }
    dimFields = dims.toArray(new Field[0]);
    valFields = vals.toArray(new Field[0]);
    nbDims = dimFields.length;
    nbVals = valFields.length;
    linePositions = null;
    final Index[] idx = indexes;
    if (idx != null && idx.length > 0 && idx[0].getDimCount() != nbDims) {
      // the key layout changed before any data: new, empty partitions
      indexes = buildIndexes();
    }
  }

  /**
   * Gives each computed column a tree of its own whose references read the columns of this table,
   * so it can be computed from the inserted values.
   */
  private void bindCalculatedFields(Supplier<Parser> parser) {
    calcFieldsBound = true;
    for (Field f : fields) {
      if (f.calcSource == null) {
        continue;
      }
      try {
        Tree tree = parser.get().parseExpression(f.calcSource, vtable);
        if (tree != null) {
          Field.Type type = f.type;
          f.setCalcTree(bind(tree));
          if (f.type == null) {
            f.setType(type);
          }
        }
      } catch (StandardException | RuntimeException e) {
        // tried again when the data is loaded (the tables it reads may not be known yet)
        calcFieldsBound = false;
        LOGGER.warn("Unable to parse the expression of column {} of {}: {}", f.name, getFullName(), e.getMessage());
      }
    }
  }

  private void initAggregates(String[] sources, Supplier<Parser> parser) throws StandardException {
    final List<AggregateOp> ops = new ArrayList<>();
    for (String src : sources) {
      if (COUNT_ALL.matcher(src).matches()) {
        ops.add(new AggregateOp(AggregateOp.Funct.COUNT));
        continue;
      }
      Tree tree = parser.get().parseExpression(src, vtable);
      AggregateOp op = findAggregate(tree);
      if (op == null) {
        throw new StandardException("'" + src + "' is not an aggregate");
      }
      if (op.op1 != null) {
        op.op1 = bind(op.op1);
        op.setTypeIn(op.op1.getType());
      }
      ops.add(op);
    }
    implicitCount = -1;
    boolean hasCount = ops.stream().anyMatch(op -> op.is(AggregateOp.Funct.COUNT) && op.op1 == null);
    if (!hasCount) {
      implicitCount = ops.size();
      ops.add(new AggregateOp(AggregateOp.Funct.COUNT));
    }
    setAggregates(ops.toArray(new AggregateOp[0]));
  }

  private static AggregateOp findAggregate(Tree tree) {
    if (tree instanceof AggregateOp) {
      return (AggregateOp) tree;
    }
    if (tree == null) {
      return null;
    }
    for (Tree child : tree.getChildren()) {
      AggregateOp op = findAggregate(child);
      if (op != null) {
        return op;
      }
    }
    return null;
  }

  private void setAggregates(AggregateOp[] ops) {
    aggregates = ops;
    aggregateSources = new String[ops.length];
    aggTypes = new Field.Type[ops.length];
    aggKinds = new byte[ops.length];
    countDistincts = new CountDistinctAggregate[ops.length];
    haggs.clear();
    for (int a = 0; a < ops.length; a++) {
      final AggregateOp op = ops[a];
      op.setResultId(a);
      aggregateSources[a] = op.getSource(new Tree.SourceGeneration(vtable.getName(), false, false, false, false));
      final Field.Type operandType = op.op1 != null ? op.op1.getFieldType() : null;
      if (op.is(AggregateOp.Funct.COUNT)) {
        aggTypes[a] = Field.Type.BIGINT;
        aggKinds[a] = op.op1 == null ? KIND_ROWS : KIND_LONG;
      } else if (op.is(AggregateOp.Funct.DISTINCT)) {
        aggTypes[a] = Field.Type.BIGINT;
        aggKinds[a] = KIND_BITS;
        String operand = op.op1 != null ? op.op1.getSource(new Tree.SourceGeneration(vtable.getName(), false, false, false, false)) : "*";
        countDistincts[a] = new CountDistinctAggregate(CountDistinctAggregate.PREFIX + operand.toLowerCase().replace("`", ""),
            DicoFactory.getCountDistinctType(Dictionary.Type.of(operandType)));
      } else if (op.is(AggregateOp.Funct.SUM) || op.is(AggregateOp.Funct.SUM_IF)) {
        boolean floating = operandType != null ? Field.Type.isFloating(operandType) : op.op1 != null && op.op1.getType() == SQL.Type.DOUBLE;
        aggTypes[a] = floating ? Field.Type.DOUBLE : Field.Type.BIGINT;
        aggKinds[a] = floating ? KIND_DOUBLE : KIND_LONG;
      } else {
        Field.Type t = operandType != null ? operandType : typeOf(op.op1 != null ? op.op1.getType() : SQL.Type.LONG);
        aggTypes[a] = t;
        switch (t) {
          case FLOAT:
          case DOUBLE:
            aggKinds[a] = KIND_DOUBLE;
            break;
          case STRING:
          case TIMESTAMP:
          case DATE:
            aggKinds[a] = KIND_STR;
            break;
          default:
            aggKinds[a] = KIND_LONG;
            break;
        }
      }
      haggs.put(aggregateSources[a], a);
      String qualified = op.getSource(new Tree.SourceGeneration(vtable.getName(), true, true, false, false));
      haggs.putIfAbsent(qualified, a);
      haggs.putIfAbsent(op.getSource(new Tree.SourceGeneration(name, true, false, false, false)), a);
    }
  }

  private static Field.Type typeOf(SQL.Type t) {
    switch (t) {
      case DOUBLE:
        return Field.Type.DOUBLE;
      case STRING:
        return Field.Type.STRING;
      default:
        return Field.Type.BIGINT;
    }
  }

  /**
   * Replaces the column references of a tree by references to the columns of this table that read
   * inserted values as well as stored ones.
   */
  private Tree bind(Tree tree) {
    if (tree instanceof RefTree && !(tree instanceof RefAgg)) {
      RefTree ref = (RefTree) tree;
      Field f = getField(ref);
      if (f == null && ref.fieldName != null) {
        f = getFieldNoCheck(ref);
      }
      if (f == null) {
        return tree;
      }
      RefAgg agg = new RefAgg(ref.getVTable() != null ? ref.getVTable() : vtable, ref.getTableAlias(), f);
      agg.setJoinIdentifier(ref.getJoinIdentifier());
      return agg;
    }
    if (tree instanceof OpTree) {
      OpTree op = (OpTree) tree;
      if (op.op1 != null) {
        op.op1 = bind(op.op1);
      }
      if (op.op2 != null) {
        op.op2 = bind(op.op2);
      }
    } else if (tree instanceof FuncTree) {
      Tree[] ops = ((FuncTree) tree).getOperands();
      if (ops != null) {
        for (int n = 0; n < ops.length; n++) {
          if (ops[n] != null) {
            ops[n] = bind(ops[n]);
          }
        }
      }
    }
    return tree;
  }

  /**
   * The map key of a column: its name for columns of the VTable, its full name for columns of
   * pre-joined tables.
   */
  private String keyOf(Field f) {
    if (f.getTableName() == null || f.belongsTo(vtable)) {
      return f.name.toLowerCase();
    }
    return f.getFullName().toLowerCase();
  }

  private boolean isOwnVTable(VTable vt) {
    return vt == null || vt == vtable || vt.getFullName().equalsIgnoreCase(vtable.getFullName());
  }

  // ------------------------------------------------------------------ columns

  public Field[] getFieldArray() {
    return fields;
  }

  public List<Field> getFields() {
    return Arrays.asList(fields);
  }

  public Field[] getDimFieldArray() {
    return dimFields;
  }

  public Field[] getValueFieldArray() {
    return valFields;
  }

  public int getDimCount() {
    return nbDims;
  }

  public int getValueCount() {
    return nbVals;
  }

  public boolean hasCalcfield() {
    for (Field f : fields) {
      if (f.calcTree != null) {
        return true;
      }
    }
    return false;
  }

  public List<Field> getExpressionFields() {
    final List<Field> result = new ArrayList<>();
    for (Field f : fields) {
      if (f.isExpression()) {
        result.add(f);
      }
    }
    return result;
  }

  public Field getField(String fieldName) {
    return fieldName == null ? null : hfields.get(fieldName.toLowerCase());
  }

  /**
   * The column of this table matching a column of the VTable or of a pre-joined table.
   */
  public Field getField(Field field) {
    if (field == null) {
      return null;
    }
    Field f = hfields.get(keyOf(field));
    if (f == null && field.isExpression() && field.calcSource != null) {
      f = findExpression(field.calcSource);
    }
    return f;
  }

  /**
   * The column a reference designates: by name for the VTable of this table, by full name for a
   * pre-joined table; expressions also match by their source.
   */
  public Field getField(RefTree ref) {
    if (ref == null) {
      return null;
    }
    Field f = null;
    if (ref.fieldName != null) {
      if (isOwnVTable(ref.getVTable())) {
        // a column of a pre-joined table that the reference reads from this index, before the table's column of its name
        boolean preJoined = ref.field != null && hfields.get(keyOf(ref.field)) == ref.field;
        f = preJoined ? ref.field : hfields.get(ref.fieldName.toLowerCase());
      } else {
        f = hfields.get((ref.getVTable().getFullName() + "." + ref.fieldName).toLowerCase());
      }
    }
    if (f == null && isOwnVTable(ref.getVTable()) && ref.field != null && ref.field.isExpression() && ref.field.calcSource != null) {
      f = findExpression(ref.field.calcSource);
    }
    return f;
  }

  /**
   * Like getField, without checking the table of the reference.
   */
  public Field getFieldNoCheck(RefTree ref) {
    if (ref == null || ref.fieldName == null) {
      return null;
    }
    Field f = hfields.get(ref.fieldName.toLowerCase());
    if (f == null && ref.getVTable() != null) {
      f = hfields.get((ref.getVTable().getFullName() + "." + ref.fieldName).toLowerCase());
    }
    return f;
  }

  /**
   * The column of the reference when this table really holds it (not through an expression).
   */
  public Field getExplicitField(RefTree ref) {
    Field f = getField(ref);
    return f != null && !f.isExpression() ? f : null;
  }

  public Field getFieldbyName(String fieldName) {
    if (fieldName == null) {
      return null;
    }
    Field f = hfields.get(fieldName.toLowerCase());
    if (f != null) {
      return f;
    }
    for (Field field : fields) {
      if (field.name.equalsIgnoreCase(fieldName)) {
        return field;
      }
    }
    return null;
  }

  private Field findExpression(String source) {
    for (Field f : fields) {
      if (f.isExpression() && f.calcSource != null && f.calcSource.equalsIgnoreCase(source)) {
        return f;
      }
    }
    return null;
  }

  /**
   * The row of this table taken from a line of the VTable (its non computed columns in order);
   * computed columns and columns of pre-joined tables are left null-valued, to be computed or
   * filled by the pre-join.
   */
  public Object[] extractLine(Object[] row) {
    int[] positions = linePositions;
    if (positions == null) {
      positions = computeLinePositions();
      linePositions = positions;
    }
    final List<Object> line = new ArrayList<>(fields.length);
    for (int n = 0; n < fields.length; n++) {
      final int pos = positions[n];
      line.add(pos >= 0 && pos < row.length ? row[pos] : Constants.NULL_VALUE);
    }
    return line.toArray();
  }

  /**
   * -1: computed column, -2: column of a pre-joined table, else its position in a VTable line.
   */
  private int[] computeLinePositions() {
    final int[] positions = new int[fields.length];
    final Field[] vfields = vtable.getFields();
    for (int n = 0; n < fields.length; n++) {
      final Field f = fields[n];
      if (f.getTableName() != null && !f.belongsTo(vtable)) {
        positions[n] = -2;
        continue;
      }
      positions[n] = -1;
      if (f.calcSource != null || vfields == null) {
        continue;
      }
      int pos = 0;
      for (Field vf : vfields) {
        if (vf.isCalculatedField()) {
          continue;
        }
        if (vf.name.equalsIgnoreCase(f.name)) {
          positions[n] = pos;
          break;
        }
        pos++;
      }
    }
    return positions;
  }

  /**
   * Replaces missing values of a row by the null value.
   */
  public void cleanupValues(Object[] row) {
    for (int n = 0; n < row.length; n++) {
      if (row[n] == null) {
        row[n] = Constants.NULL_VALUE;
      }
    }
  }

  // ------------------------------------------------------------------ aggregates

  public AggregateOp[] getAggregates() {
    return aggregates;
  }

  public String getAggregateSource(int id) {
    return aggregateSources[id];
  }

  public boolean hasAggregate(String source) {
    if (source == null) {
      return false;
    }
    if (haggs.containsKey(source)) {
      return true;
    }
    for (String key : haggs.keySet()) {
      if (key.equalsIgnoreCase(source)) {
        return true;
      }
    }
    return false;
  }

  boolean hasCountDistinct() {
    for (byte kind : aggKinds) {
      if (kind == KIND_BITS) {
        return true;
      }
    }
    return false;
  }

  /**
   * One slot per aggregate; the count-distinct ones hold their dictionary.
   */
  public int getCountDistinctDictionariesCount() {
    return countDistincts.length;
  }

  public Optional<CountDistinctAggregate> getCountDistinctDictionary(int position) {
    return position >= 0 && position < countDistincts.length ? Optional.ofNullable(countDistincts[position]) : Optional.empty();
  }

  /**
   * The dictionary of a count-distinct aggregate for a partition.
   */
  Dictionary getCountDistinctDictionaryFor(int position, int ipart) {
    final CountDistinctAggregate cd = countDistincts[position];
    if (cd == null) {
      return null;
    }
    return resolveDictionary(cd.getIdentifier(), ipart, cd.getType());
  }

  // ------------------------------------------------------------------ joins

  /**
   * The pre-joins, parsed from their SQL text on first use. Until the VTable is registered in its
   * schema (while its CREATE is parsed) they can't be parsed: joins holding only their text and
   * joined table are returned then.
   */
  public List<Join> getJoins() {
    List<Join> j = joins;
    if (j == null) {
      initJoins();
      j = joins;
      if (j == null) {
        j = unparsedJoins();
      }
    }
    return j;
  }

  public boolean hasJoin() {
    return !joinSources.isEmpty();
  }

  /**
   * Whether one of the pre-joins reads the given table.
   */
  public boolean hasJoin(VTable vt) {
    for (Join j : getJoins()) {
      if (j.isSameTable(vt) || j.isJoinOn(vt)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Parses the pre-joins (again) from their SQL text, in a statement reading the VTable; new Join
   * objects replace the former ones.
   */
  public synchronized void initJoins() {
    if (joinSources.isEmpty()) {
      joins = Collections.emptyList();
      return;
    }
    if (!isRegistered()) {
      return;
    }
    if (unboundAggregates != null) {
      try {
        final Parser parser = new Parser(vtable);
        initAggregates(unboundAggregates, () -> parser);
      } catch (StandardException e) {
        throw new IllegalStateException("Unable to read the aggregates of index " + getFullName() + ": " + e.getMessage(), e);
      }
      unboundAggregates = null;
      indexes = buildIndexes();
    }
    final List<Join> result = parseJoins();
    // kept as text when they don't parse, so the definition is still shown and saved
    joins = result != null ? result : unparsedJoins();
  }

  /**
   * @return new Join objects parsed from the SQL text of the pre-joins, or null (logged) when one
   * of them doesn't parse
   */
  public List<Join> parseJoins() {
    // aliased by its own name, as the ON clauses name it
    final String statement = "SELECT * FROM " + vtable.getQuotedFullName() + " `" + vtable.getName() + "` " + String.join(" ", joinSources);
    final List<Join> result = new ArrayList<>();
    String error = null;
    try {
      // the joined tables are named in the schema of the table
      final Parser parser = new Parser(statement, null, true, "", true, null);
      parser.setCurrentSchema(vtable.getSchema());
      parser.parse();
      final SQL sql = parser.getSql();
      for (GenericJoin gj : sql.parsedJoins) {
        if (gj instanceof Join) {
          Join j = (Join) gj;
          j.setIdentifier(result.size());
          readJoinedTable(j);
          result.add(j);
        }
      }
      error = sql.getError();
    } catch (RuntimeException e) {
      error = e.toString();
    }
    if (result.size() != joinSources.size()) {
      LOGGER.error("Unable to parse the joins of {}: {}", getFullName(), error);
      return null;
    }
    return result;
  }

  /**
   * A pre-join reads the index of the joined table itself, not the sub-query that a SELECT fills
   * first: the references of its condition to that sub-query are pointed back at the joined table.
   */
  private static void readJoinedTable(Join j) {
    final Table subQuery = j.getIndex();
    if (subQuery == null || !subQuery.getVTable().isSubQuery()) {
      return;
    }
    j.setIndex(null);
    final Table joined = j.getIndex();
    if (joined == null) {
      return;
    }
    final List<RefTree> refs = new ArrayList<>();
    j.getLeft().getDeepReferences(refs, refs);
    j.getRight().getDeepReferences(refs, refs);
    for (RefTree ref : refs) {
      if (ref.getVTable() == subQuery.getVTable()) {
        ref.setVTable(joined.getVTable());
        ref.field = joined.getFieldNoCheck(ref);
      }
    }
  }

  private boolean isRegistered() {
    try {
      return Schemas.getVTable(vtable.getSchema().getName(), vtable.getName()) == vtable;
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Joins holding only their SQL text, kind and joined table.
   */
  private List<Join> unparsedJoins() {
    final List<Join> result = new ArrayList<>();
    for (String source : joinSources) {
      final Join j = new Join();
      j.setSql(source);
      j.setIdentifier(result.size());
      // the text stands for both sides, so the join only equals itself
      j.setLeft(new ValStr(source));
      j.setRight(new ValStr(source));
      final Matcher m = JOIN_TEXT.matcher(source);
      if (m.find()) {
        final String kind = m.group(1) != null ? m.group(1).trim().toLowerCase() : "";
        j.setIsInner(kind.isEmpty() || kind.startsWith("inner"));
        j.setIsRight(kind.startsWith("right"));
        j.setIsCross(kind.startsWith("cross"));
        try {
          VTable joined = Schemas.getVTable(Schemas.getTableFromName(m.group(2).replace("`", "")));
          if (joined != null) {
            j.setTable(joined);
          }
        } catch (RuntimeException e) {
          LOGGER.debug("Unknown joined table in {}", source);
        }
      }
      result.add(j);
    }
    return result;
  }

  /**
   * Makes sure the pre-joins and the columns they bring are resolved before inserting.
   */
  public void ensureJoinBuilded() {
    if (!hasJoin()) {
      return;
    }
    for (Join j : getJoins()) {
      j.ensureLoaded(this);
    }
    for (Field f : fields) {
      f.ensureLoaded(this);
      if (f.getJoin() == null && f.getTableName() != null && !f.belongsTo(vtable)) {
        // a column of a joined table is read through the (first) join of its table
        getJoins().stream().filter(j -> f.getTableName().equals(j.getTableName()) && f.getSchemaName().equals(j.getSchemaName()))
            .findFirst().ifPresent(f::setJoin);
      }
    }
  }

  public synchronized JoinCache getJoinCache() {
    if (joinCache == null) {
      joinCache = new JoinCache();
    }
    return joinCache;
  }

  /**
   * Indexes the rows of this table by the value of the join expression (see JoinCache).
   *
   * @return the cache filled, which the join reads until it is released
   */
  public JoinCache fillJoinCache(Tree exp, SQL.Type type, Line line) throws IOException {
    loadIfNeed();
    touch();
    JoinCache cache = getJoinCache();
    cache.fillCache(exp, type, getIndexes(), line);
    return cache;
  }

  public boolean discardJoinCache(boolean checkLastAccess) {
    JoinCache cache = joinCache;
    return cache != null && cache.discard(checkLastAccess);
  }

  // ------------------------------------------------------------------ partitions

  /**
   * One Index per partition of this node; their data is read by {@link #loadIfNeed()}.
   */
  public Index[] getIndexes() {
    Index[] result = indexes;
    if (result == null) {
      synchronized (this) {
        result = indexes;
        if (result == null) {
          result = buildIndexes();
          indexes = result;
        }
      }
    }
    return result;
  }

  private Index[] buildIndexes() {
    final PartitionManager.PartitionRange parts = getLocalPartitions();
    final Index[] result = new Index[parts.getCount()];
    for (int n = 0; n < result.length; n++) {
      result[n] = new Index(this, parts.getFirst() + n);
    }
    return result;
  }

  private PartitionManager.PartitionRange getLocalPartitions() {
    PartitionManager.PartitionRange parts = PartitionManager.getPartitions(vtable);
    if (parts.getCount() <= 0) {
      // cluster not started: everything on one partition
      return new PartitionManager.PartitionRange(0, 0);
    }
    return parts;
  }

  /**
   * The local index of a global partition; partitions outside this node's range (dimension tables
   * spread on fewer partitions) are folded into it.
   */
  private Index getLocalIndex(int ipart) {
    final Index[] idx = getIndexes();
    final int first = idx[0].ipart;
    int local = ipart - first;
    if (local < 0 || local >= idx.length) {
      local = Math.floorMod(ipart, idx.length);
    }
    return idx[local];
  }

  /**
   * The dictionaries of the dimensions for a partition.
   */
  Dictionary[] resolveDimDictionaries(int ipart) {
    final Dictionary[] result = new Dictionary[nbDims];
    for (int d = 0; d < nbDims; d++) {
      final Field f = dimFields[d];
      result[d] = resolveDictionary(getDictionaryName(f), ipart, Dictionary.Type.of(f.type));
    }
    return result;
  }

  /**
   * The name of the dictionary of a column in the dictionaries of the VTable.
   */
  public String getDictionaryName(Field f) {
    return keyOf(f);
  }

  private Dictionary resolveDictionary(String dicoName, int ipart, Dictionary.Type type) {
    final Dictionaries dictionaries = vtable.getDictionaries();
    synchronized (dictionaries) {
      Dictionary d = dictionaries.getOrCreateDico(dicoName, ipart, type);
      if (d == null) {
        d = dictionaries.getOrCreateDico(dicoName, type);
      }
      return d;
    }
  }

  // ------------------------------------------------------------------ insert

  /**
   * Inserts one routed line into the partition ipart (a global partition number). Aggregates and
   * countDistinct are already aggregated values, or null to compute them from dims and values;
   * nbRows is the number of source lines the line stands for. The line stays invisible until
   * commit.
   *
   * @throws IndexTooBigException when the partition goes over a memory limit
   */
  public void insert(int ipart, Object[] dims, Object[] values, Object[] aggregates, Object[] countDistinct, long nbRows) throws IOException {
    loadIfNeed();
    final Index index = getLocalIndex(ipart);
    if (!index.storeWhileSwapped(dims, values, aggregates, countDistinct)) {
      index.insert(dims, values != null ? values : new Object[0], aggregates, countDistinct, nbRows);
    }
    lastAccess = System.currentTimeMillis();
    if (insertCounter.incrementAndGet() % MEMORY_CHECK_RATE == 0) {
      checkMemoryLimits(index);
    }
  }

  public void insertRow(int ipart, Object[] dims, Object[] values) throws IOException {
    insert(ipart, dims, values, null, null, 1);
  }

  private void checkMemoryLimits(Index index) throws IndexTooBigException {
    final IndexWatcher watcher = vtable.getMemory() != null ? vtable.getMemory().getWatcher() : null;
    if (watcher == null || !watcher.shouldCheckLimit()) {
      return;
    }
    final IndexWatcher.TableWatcher tw = watcher.getWatcher(this);
    final IndexWatcher.Status status = tw.updateSize(index, index.getMemorySize(true));
    if (status != IndexWatcher.Status.OK) {
      // the table stays on error until the load is rolled back (or committed with FORCE)
      setFlag(Flag.ON_ERROR, true);
      currentLoadIsTooBig = true;
      currentLoadTooBigError = String.format("Index '%s' of table %s uses %d bytes, over the limit %s=%d",
          name, vtable.getFullName(), tw.getLimitReached(), IndexWatcher.getLimitConfiguration(status), IndexWatcher.getLimit(status));
      throw new IndexTooBigException(currentLoadTooBigError);
    }
  }

  public boolean isCurrentLoadIsTooBig() {
    return currentLoadIsTooBig;
  }

  public String getCurrentLoadTooBigError() {
    return currentLoadTooBigError;
  }

  /**
   * Forgets a memory limit hit by the current load (the limits changed, or the load ended).
   */
  public void resetCurrentLoadIsTooBig() {
    if (currentLoadIsTooBig && failureReason == null) {
      setFlag(Flag.ON_ERROR, false);
    }
    currentLoadIsTooBig = false;
    currentLoadTooBigError = null;
  }

  // ------------------------------------------------------------------ life cycle

  /**
   * Starts an empty, loaded table (new or in-memory only).
   */
  public synchronized void create() {
    for (Index index : getIndexes()) {
      if (!index.isLoaded()) {
        try {
          index.truncate(false);
        } catch (IOException e) {
          LOGGER.error("Unable to reset " + index, e);
        }
      }
    }
    createDictionaries();
    setFlag(Flag.LOADED, true);
    setFlag(Flag.ON_ERROR, false);
  }

  /**
   * Makes the dictionaries of the keys and count-distinct aggregates exist from the start, so a
   * primary master holding no row numbers the count-distinct values of the other nodes and lists
   * every dictionary of the table (read back at start).
   */
  public void createDictionaries() {
    for (Index index : getIndexes()) {
      index.getDicos();
      for (int a = 0; a < countDistincts.length; a++) {
        if (countDistincts[a] != null) {
          index.getAggregateDictionary(a);
        }
      }
    }
  }

  /**
   * Reads the data of every partition when not in memory, after the elastic merge its VTable
   * may wait for.
   */
  public void loadIfNeed() throws IOException {
    vtable.commitElasticMerge();
    if (hasFlag(Flag.LOADED)) {
      return;
    }
    synchronized (this) {
      if (hasFlag(Flag.LOADED)) {
        return;
      }
      final long start = System.currentTimeMillis();
      if (!calcFieldsBound) {
        final Parser parser = new Parser(vtable);
        bindCalculatedFields(() -> parser);
      }
      try {
        for (Index index : getIndexes()) {
          index.load();
        }
      } catch (IOException | RuntimeException e) {
        setFlag(Flag.ON_ERROR, true);
        failureReason = FailureReason.INDEX_LOADING_FAILURE;
        LOGGER.error("Unable to load index " + getFullName(), e);
        throw e instanceof IOException ? (IOException) e : new IOException(e);
      }
      setFlag(Flag.ON_ERROR, false);
      setFlag(Flag.LOADED, true);
      rememberCounts();
      vtable.getMemory().update(this);
      touch();
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Index {} loaded in {} ms", getFullName(), System.currentTimeMillis() - start);
      }
    }
  }

  public boolean isLoaded() {
    return hasFlag(Flag.LOADED);
  }

  /**
   * Makes the inserted lines visible and saves the data.
   */
  public void commit() throws IOException {
    doCommit(true);
  }

  /**
   * Makes the inserted lines visible, in memory only.
   */
  public void fastCommit() throws IOException {
    doCommit(false);
  }

  private void doCommit(boolean save) throws IOException {
    if (!hasFlag(Flag.LOADED)) {
      // nothing can be pending on data that is not in memory
      return;
    }
    for (Index index : getIndexes()) {
      index.commit(save);
    }
    // a join reads the committed rows: its cache is filled again
    clearJoinCache();
    rememberCounts();
    resetCurrentLoadIsTooBig();
    touch();
  }

  /**
   * Commits a table filled by ADD INDEX, which becomes usable.
   */
  public void validate() throws IOException {
    commit();
    // the words of its pre-joined columns and calculated dimensions are kept with the others
    vtable.getDictionaries().save();
    vtable.getMemory().update(this);
    setFlag(Flag.BUSY, false);
  }

  /**
   * Drops the lines inserted since the last commit.
   */
  public void rollback() throws IOException {
    if (indexes == null) {
      return;
    }
    for (Index index : indexes) {
      index.rollback();
    }
    resetCurrentLoadIsTooBig();
  }

  /**
   * Removes every line, on disk too.
   */
  public void truncate() throws IOException {
    for (Index index : getIndexes()) {
      index.truncate(true);
    }
    setFlag(Flag.LOADED, true);
    setFlag(Flag.ON_ERROR, false);
    rememberCounts();
    clearJoinCache();
  }

  /**
   * Removes every line, in memory only.
   */
  public void fastTruncate() {
    for (Index index : getIndexes()) {
      try {
        index.truncate(false);
      } catch (IOException e) {
        // truncate without saving touches no file but the buckets of a stored table
        LOGGER.warn("Unable to remove the buckets of " + index, e);
      }
    }
    setFlag(Flag.LOADED, true);
    rememberCounts();
    clearJoinCache();
  }

  /**
   * Purges the rows and lines removed by DELETE.
   */
  public void compact() throws IOException {
    loadIfNeed();
    for (Index index : getIndexes()) {
      index.compact(true);
    }
    rememberCounts();
  }

  /**
   * Frees the memory and deletes the files of this node's partitions of this table, no longer an
   * index of its VTable: the folder, shared by the nodes, goes with the last of them.
   *
   * @throws UncheckedIOException when the files cannot be deleted
   */
  public void drop() {
    vtable.tables.remove(this);
    unloadData();
    final String dir = getDirPath();
    final PartitionManager.PartitionRange parts = getLocalPartitions();
    try {
      if (!IO.fileExists(dir)) {
        return;
      }
      for (int n = parts.getFirst(); n <= parts.getLast(); n++) {
        IO.deleteDirectory(dir + "/part-" + n);
      }
      // the counts this node wrote, for its range now or for an earlier one starting in it
      for (IO.FileSpec file : IO.listFilesWithHiddenFiles(dir, IO.Listing.FILES)) {
        int first = file.getName().startsWith("_counts-")
            ? NumberUtils.toInt(StringUtils.substringBetween(file.getName(), "-", "_"), -1) : -1;
        if (first >= parts.getFirst() && first <= parts.getLast()) {
          IO.delete(dir + "/" + file.getName());
        }
      }
      if (IO.listFilesWithHiddenFiles(dir, IO.Listing.FILES_AND_DIRECTORIES).isEmpty()) {
        IO.deleteDirectory(dir);
      }
    } catch (IOException e) {
      if (!IO.fileExistsSafe(dir)) {
        // another node deleted the folder with the last of its partitions meanwhile
        return;
      }
      throw new UncheckedIOException("Unable to delete the data of " + getFullName(), e);
    }
  }

  /**
   * Frees the memory when nothing is pending or reading; returns the bytes freed.
   */
  public long unload() {
    if (!canUnload()) {
      return 0;
    }
    return unloadData();
  }

  /**
   * Frees the memory without touching the files (data of a query result).
   */
  public void trashData() {
    unloadData();
    savedCount = 0;
    savedLines = -1;
  }

  private synchronized long unloadData() {
    final Index[] idx = indexes;
    if (idx == null) {
      return 0;
    }
    rememberCounts();
    long freed = 0;
    for (Index index : idx) {
      freed += index.getMemorySize(true);
      index.unload();
    }
    setFlag(Flag.LOADED, false);
    clearJoinCache();
    return freed;
  }

  /**
   * The next join fills a new cache; the joins running keep reading the one they filled.
   */
  private synchronized void clearJoinCache() {
    joinCache = null;
  }

  public boolean canUnload() {
    return hasFlag(Flag.LOADED) && readingCounter.get() == 0 && !hasFlag(Flag.BUSY)
        && !hasFlag(Flag.TABLE_COMMITING) && !needCommit();
  }

  /**
   * Re-encodes the keys with the dictionaries rebuilt after a change of the number of nodes: the
   * words are read through the former dictionaries and added to the new ones of the VTable.
   */
  public void mergeDictionaries() throws IOException {
    loadIfNeed();
    final Dictionaries dictionaries = vtable.getDictionaries();
    for (Index index : getIndexes()) {
      final Dictionary[] newDicos = new Dictionary[nbDims];
      for (int d = 0; d < nbDims; d++) {
        final Field f = dimFields[d];
        synchronized (dictionaries) {
          newDicos[d] = dictionaries.getOrCreateDico(getDictionaryName(f), Dictionary.Type.of(f.type));
        }
      }
      index.remapDictionaries(newDicos);
      for (int a = 0; a < countDistincts.length; a++) {
        final CountDistinctAggregate cd = countDistincts[a];
        if (cd == null) {
          continue;
        }
        final Dictionary old = dictionaries.retrieveDictionaryToMerge(cd.getIdentifier(), index.ipart);
        final Dictionary target;
        synchronized (dictionaries) {
          target = dictionaries.getOrCreateDico(cd.getIdentifier(), cd.getType());
        }
        if (old == null || old == target) {
          continue;
        }
        final AbstractDico from = old.getDico();
        final AbstractDico to = target.getDico();
        if (from instanceof AbstractCountDistinctDico && to instanceof AbstractCountDistinctDico) {
          for (int id = 0; id < from.size(); id++) {
            ((AbstractCountDistinctDico) to).addGlobal(Index.wordOf(from, id), ((AbstractCountDistinctDico) from).getGlobalId(id));
          }
        }
      }
    }
  }

  // ------------------------------------------------------------------ metadata

  /**
   * Writes the definition as one JSON object.
   */
  public void save(JsonGenerator gene) throws IOException {
    gene.writeStartObject();
    gene.write("name", name);
    gene.write("main", main);
    gene.write("needStore", needStore);
    gene.write("allDataOnNode", hasFlag(Flag.ALL_DATA_ON_NODE));
    gene.write("creation", creationDate.toString());
    gene.writeStartArray("fields");
    for (Field f : fields) {
      f.save(gene);
    }
    gene.writeEnd();
    gene.writeStartArray("aggregates");
    final String[] unbound = unboundAggregates;
    if (unbound != null) {
      for (String agg : unbound) {
        gene.write(agg);
      }
    } else {
      for (int a = 0; a < aggregates.length; a++) {
        if (a != implicitCount) {
          gene.write(aggregateSources[a]);
        }
      }
    }
    gene.writeEnd();
    gene.writeStartArray("joins");
    for (String j : joinSources) {
      gene.write(j);
    }
    gene.writeEnd();
    gene.writeEnd();
  }

  /**
   * Rebuilds a table from its definition written by {@link #save(JsonGenerator)}; its data is read
   * on first use.
   */
  public static Table load(VTable vtable, int version, JsonObject object) throws IOException {
    final Table table = new Table(vtable, object.getString("name"));
    final List<Field> tableFields = new ArrayList<>();
    for (JsonValue v : object.getJsonArray("fields")) {
      tableFields.add(Field.load(version, (JsonObject) v));
    }
    final List<String> aggs = strings(object.getJsonArray("aggregates"));
    final List<String> joinList = object.containsKey("joins") ? strings(object.getJsonArray("joins")) : Collections.emptyList();
    final Field[] fieldArray = tableFields.toArray(new Field[0]);
    final String[] aggregateTexts = aggs.toArray(new String[0]);
    final boolean needStore = object.getBoolean("needStore", false);
    try {
      try {
        table.init(fieldArray, aggregateTexts, joinList, needStore, new Parser(vtable));
      } catch (StandardException e) {
        if (joinList.isEmpty()) {
          throw e;
        }
        // an aggregate over a column of a joined table that the start has not read yet
        table.init(fieldArray, new String[0], joinList, needStore, new Parser(vtable));
        table.unboundAggregates = aggregateTexts;
      }
    } catch (StandardException e) {
      throw new IOException("Unable to read the definition of index " + table.name + " of " + vtable.getFullName() + ": " + e.getMessage(), e);
    }
    table.main = object.getBoolean("main", false);
    table.setFlag(Flag.ALL_DATA_ON_NODE, object.getBoolean("allDataOnNode", vtable.isDimensionTable()));
    if (object.containsKey("creation")) {
      table.creationDate = LocalDateTime.parse(object.getString("creation"));
    }
    final String counts = table.getCountsFilename();
    if (IO.fileExists(counts)) {
      try (DataInputStream in = IO.open(counts)) {
        table.savedCount = in.readLong();
        table.savedLines = in.readLong();
      }
    }
    return table;
  }

  /**
   * The counts of this node's partitions: each node writes its own file, named after its range.
   */
  private String getCountsFilename() {
    final PartitionManager.PartitionRange parts = getLocalPartitions();
    return getDirPath() + "/_counts-" + parts.getFirst() + "_" + parts.getLast();
  }

  /**
   * Writes the counts of this node's partitions, read back at start while the data is not in memory.
   */
  void saveCounts() throws IOException {
    rememberCounts();
    IO.mkdirIfNotExists(getDirPath());
    try (ClientChannel out = IO.create(getCountsFilename())) {
      out.writeLong(savedCount);
      out.writeLong(savedLines);
    }
  }

  private static List<String> strings(JsonArray array) {
    final List<String> result = new ArrayList<>();
    if (array != null) {
      for (JsonValue v : array) {
        result.add(((JsonString) v).getString());
      }
    }
    return result;
  }

  /**
   * The definition as written in CREATE TABLE / ALTER TABLE ... ADD:
   * "[MAIN ]INDEX `name` (dim, ..., SUM(x), ..., ALL(y), ...) [joins]".
   */
  public void getSource(StringBuilder sb) {
    if (main) {
      sb.append("MAIN ");
    }
    sb.append("INDEX `").append(name).append("` (");
    final List<String> items = new ArrayList<>();
    for (Field f : dimFields) {
      if (f.isExpression() && f.calcSource != null) {
        items.add(f.calcSource);
      } else if (isForeign(f)) {
        items.add("`" + f.getTableName() + "`.`" + f.name + "`");
      } else {
        items.add("`" + f.name + "`");
      }
    }
    for (int a = 0; a < aggregates.length; a++) {
      if (a != implicitCount) {
        items.add(aggregateSources[a]);
      }
    }
    for (Field f : getStoredFields()) {
      items.add("ALL(`" + f.name + "`)");
    }
    sb.append(String.join(", ", items)).append(')');
    for (String j : joinSources) {
      sb.append(' ').append(j);
    }
  }

  /**
   * The stored columns: every non dimension column that does not only feed an aggregate.
   */
  private List<Field> getStoredFields() {
    final List<Field> result = new ArrayList<>();
    if (needStore) {
      for (Field f : valFields) {
        if (!f.isAggregateField() && !f.isJoinKey()) {
          result.add(f);
        }
      }
    }
    return result;
  }

  public List<String> getFieldRepresentations() {
    final List<String> result = new ArrayList<>(getDimFieldRepresentations());
    result.addAll(getAggregatesRepresentations());
    for (String v : getValuesRepresentations()) {
      result.add("all(" + v + ")");
    }
    return result;
  }

  public List<String> getDimFieldRepresentations() {
    final List<String> result = new ArrayList<>();
    for (Field f : dimFields) {
      if (f.isExpression() && f.calcSource != null) {
        result.add(f.calcSource);
      } else {
        result.add(isForeign(f) ? f.getTableName() + "." + f.name : f.name);
      }
    }
    return result;
  }

  /**
   * Whether a column comes from a pre-joined table.
   */
  private boolean isForeign(Field f) {
    return f.getTableName() != null && !f.belongsTo(vtable);
  }

  public List<String> getValuesRepresentations() {
    final List<String> result = new ArrayList<>();
    for (Field f : getStoredFields()) {
      result.add(f.name);
    }
    return result;
  }

  public List<String> getAggregatesRepresentations() {
    final List<String> result = new ArrayList<>();
    for (int a = 0; a < aggregates.length; a++) {
      if (a != implicitCount) {
        result.add(aggregateSources[a]);
      }
    }
    return result;
  }

  // ------------------------------------------------------------------ properties

  public VTable getVTable() {
    return vtable;
  }

  public String getName() {
    return name;
  }

  public String getFullName() {
    return vtable.getFullName() + "." + name;
  }

  String getDirPath() {
    return vtable.getDirPath() + "/" + name;
  }

  public boolean isNeedStore() {
    return needStore;
  }

  /**
   * With true, the lines are stored, and every plain column of the VTable that this table does not
   * hold yet is added as a stored column (the main index of a table with declared indexes).
   */
  public synchronized void setNeedStore(boolean needStore) {
    this.needStore = needStore;
    if (!needStore || vtable.getFields() == null) {
      return;
    }
    final List<Field> all = new ArrayList<>(Arrays.asList(fields));
    for (Field vf : vtable.getFields()) {
      if (vf.calcSource != null || getField(vf.name) != null) {
        continue;
      }
      Field f = vf.clone(true);
      f.setAsValue();
      all.add(f);
    }
    if (all.size() != fields.length) {
      setFields(all.toArray(new Field[0]));
    }
  }

  public boolean isMain() {
    return main;
  }

  public void setMain(boolean main) {
    this.main = main;
  }

  public boolean isSubQuery() {
    return vtable.isSubQuery();
  }

  public boolean hasFlag(Flag flag) {
    synchronized (flags) {
      return flags.contains(flag);
    }
  }

  public void setFlag(Flag flag, boolean value) {
    synchronized (flags) {
      if (value) {
        flags.add(flag);
      } else {
        flags.remove(flag);
      }
    }
  }

  public boolean isOnError() {
    return hasFlag(Flag.ON_ERROR);
  }

  public FailureReason getFailureReason() {
    return failureReason;
  }

  public void setFailureReason(FailureReason failureReason) {
    this.failureReason = failureReason;
  }

  public boolean hasFailureReason() {
    return failureReason != null;
  }

  public LocalDateTime getCreationDate() {
    return creationDate;
  }

  public void touch() {
    lastAccess = System.currentTimeMillis();
  }

  /**
   * Time of the last read or write, in ms since the epoch.
   */
  public long getLastAccess() {
    return lastAccess;
  }

  public LocalDateTime getLastAccessDate() {
    return LocalDateTime.ofInstant(Instant.ofEpochMilli(lastAccess), ZoneId.systemDefault());
  }

  public void incrementReadingCounter() {
    readingCounter.incrementAndGet();
    touch();
  }

  public void decrementReadingCounter() {
    readingCounter.decrementAndGet();
  }

  // ------------------------------------------------------------------ counts and sizes

  /**
   * Number of committed rows (distinct keys) over the partitions; for data not in memory, the
   * number known at the last commit or save.
   */
  public long getCount() {
    final Index[] idx = indexes;
    if (idx == null || !hasFlag(Flag.LOADED)) {
      return savedCount;
    }
    long count = 0;
    for (Index index : idx) {
      count += index.getCount();
    }
    return count;
  }

  /**
   * Number of committed lines; for data not in memory, the number known at the last commit or
   * save (-1 when unknown).
   */
  public long getNbLines() {
    final Index[] idx = indexes;
    if (idx == null || !hasFlag(Flag.LOADED)) {
      return savedLines;
    }
    long nb = 0;
    for (Index index : idx) {
      nb += index.getNbLines();
    }
    return nb;
  }

  /**
   * Keeps the counts of the data in memory, for when it is unloaded.
   */
  private void rememberCounts() {
    if (hasFlag(Flag.LOADED)) {
      savedCount = getCount();
      savedLines = getNbLines();
    }
  }

  /**
   * Committed lines plus the inserted ones not committed yet; -1 when not in memory.
   */
  public long getCurrentNbLines() {
    final long nb = getNbLines();
    return nb < 0 ? nb : nb + getNotCommittedRows();
  }

  public long getNotCommittedRows() {
    final Index[] idx = indexes;
    long nb = 0;
    if (idx != null) {
      for (Index index : idx) {
        nb += index.getPendingLines();
      }
    }
    return nb;
  }

  /**
   * Lines removed by DELETE and not compacted yet.
   */
  public long getDeletedNbLines() {
    final Index[] idx = indexes;
    long nb = 0;
    if (idx != null) {
      for (Index index : idx) {
        nb += index.getDeletedLines();
      }
    }
    return nb;
  }

  public boolean needCommit() {
    final Index[] idx = indexes;
    if (idx != null) {
      for (Index index : idx) {
        if (index.hasPendingRows()) {
          return true;
        }
      }
    }
    return false;
  }

  public long getMemorySize() {
    return getMemorySize(false);
  }

  public long getMemorySize(boolean recompute) {
    final Index[] idx = indexes;
    long size = 0;
    if (idx != null) {
      for (Index index : idx) {
        size += index.getMemorySize(recompute);
      }
    }
    return size;
  }

  public long getBucketTotalSize() {
    final Index[] idx = indexes;
    long size = 0;
    if (idx != null) {
      for (Index index : idx) {
        size += index.getBucketTotalSize();
      }
    }
    return size;
  }

  /**
   * Bytes above which a bucket is split.
   */
  public long getMaxBucketSize() {
    return Math.max(1L, ConfStorageOptions.BUCKET_SIZE.getLong());
  }

  public Bucket newBucket() {
    BucketFactory factory = BucketFactory.getInstance();
    return factory.createBucket(this, factory.getDefaultType());
  }

  // ------------------------------------------------------------------ big index

  public BigIndexSemaphore getBigIndex() {
    return bigIndex;
  }

  public boolean isBigIndex() {
    return isBigIndex;
  }

  /**
   * A table behaves as a big index (its partitions swapped out between queries) when the feature
   * is on and it uses more memory than the configured limit.
   */
  public void updateBigIndexState() {
    isBigIndex = BigIndexQueries.BIG_INDEX_ENABLE && !vtable.isDimensionTable()
        && getMemorySize() > ConfStorageOptions.BIG_INDEX_LIMIT.getLong();
  }

  /**
   * Prepares, for each partition, the store of the lines inserted while it is swapped out.
   */
  public void initInsertDataStore() {
    for (Index index : getIndexes()) {
      index.initInsertDataStore();
    }
  }

  @Override
  public String toString() {
    return getFullName();
  }

  // ------------------------------------------------------------------ nested types

  /**
   * The matches of one join key: pairs (partition, sorted row) of the joined table, back to back
   * in get[0..size). A pair (-1, -1) stands for no match (outer join).
   */
  public static class JoinRow {

    /** A single empty pair */
    public static final JoinRow EMPTY_ROW = new JoinRow(new int[] { -1, -1 });

    public int[] get;

    public int size;

    public JoinRow() {
      get = new int[8];
    }

    private JoinRow(int[] pairs) {
      get = pairs;
      size = pairs.length;
    }

    /**
     * Starts empty with room for capacity ints.
     */
    public void init(int capacity) {
      get = new int[Math.max(2, capacity)];
      size = 0;
    }

    public void add(int value) {
      if (size == get.length) {
        get = Arrays.copyOf(get, get.length <= (Integer.MAX_VALUE >> 1) ? Math.max(8, get.length * 2) : Integer.MAX_VALUE - 8);
      }
      get[size++] = value;
    }

    /**
     * Ints held (the capacity), to bound the memory of a join.
     */
    public int getBufferSize() {
      return get.length;
    }

    /**
     * Whether the pair starting at i stands for no match.
     */
    public static boolean isEmpty(JoinRow row, int i) {
      return row.get[i] == -1;
    }
  }

  /**
   * A COUNT(DISTINCT x) aggregate: its values are numbered in the dictionary of the VTable named by
   * {@link #getIdentifier()}, whose ids are global (given by the primary master).
   */
  public static class CountDistinctAggregate {

    /** Prefix of the dictionary names of count-distinct aggregates */
    public static final String PREFIX = "cd$";

    private final String identifier;
    private final Dictionary.Type type;

    CountDistinctAggregate(String identifier, Dictionary.Type type) {
      this.identifier = identifier;
      this.type = type;
    }

    /**
     * The name of the dictionary in the dictionaries of the VTable.
     */
    public String getIdentifier() {
      return identifier;
    }

    public Dictionary.Type getType() {
      return type;
    }
  }
}
