package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.exception.IndexAlreadyExistException;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.Parser;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.SParse;
import io.lornelix.tree.Tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads an index definition, as written in CREATE TABLE and in ALTER TABLE ... ADD INDEX, and as
 * Table.getSource writes it back:
 * <pre>[MAIN] INDEX [name] (item, item, ...) [join ...]</pre>
 * An item is a column (a dimension), an aggregate ({@code SUM(x)}, {@code MIN(x)}, {@code MAX(x)},
 * {@code COUNT(*)}, {@code COUNT(DISTINCT x)}), {@code ALL(x)} (a stored column: the index then keeps
 * the rows) or {@code ALL(*)} (every other column stored), or an expression (a calculated
 * dimension such as {@code year(d)}). A join is written as in a SELECT:
 * {@code LEFT JOIN schema.dim d ON t.k = d.k}; the columns of a joined table are written with its
 * alias or name.
 */
public class ParseIndex {

  private static final Logger LOGGER = LogManager.getLogger(ParseIndex.class);

  /** Names of the calculated dimensions of an index start with this keyword: no column may. */
  public static final String EXPRESSION_PREFIX = "_expr_";

  private static final Pattern AGGREGATE = Pattern.compile("(?i)^(sum|min|max|count|fix)\\s*\\(.*\\)$", Pattern.DOTALL);
  private static final Pattern ALL = Pattern.compile("(?i)^all\\s*\\((.*)\\)$", Pattern.DOTALL);
  private static final Pattern JOIN = Pattern.compile("(?i)\\b(?:(?:left|inner|cross|right|full)\\s+(?:outer\\s+)?)?join\\b");
  private static final Pattern ON = Pattern.compile("(?i)\\bon\\b");
  private static final Pattern IDENTIFIER = Pattern.compile("^(`[^`]+`|[A-Za-z_][A-Za-z0-9_$]*)(\\.(`[^`]+`|[A-Za-z_][A-Za-z0-9_$]*))?$");

  private final Parser owner;
  private final VTable vtable;
  private final HashMap<String, Field> hfields;
  private final ArrayList<Field> vfields;

  /** Fields of the index by lower-case name, in the order they are defined. */
  private final Map<String, Field> indexFields = new LinkedHashMap<>();
  private final List<String> aggregates = new ArrayList<>();
  /** Joined tables by lower-case alias and name. */
  private final Map<String, VTable> joinTables = new HashMap<>();
  private boolean needStore;

  /**
   * @param owner   the parser of the statement
   * @param vtable  the table the index belongs to
   * @param hfields the columns of the table, by lower-case name
   * @param vfields receives the fields of the index (dimensions and stored columns)
   */
  public ParseIndex(Parser owner, VTable vtable, HashMap<String, Field> hfields, ArrayList<Field> vfields) {
    this.owner = owner;
    this.vtable = vtable;
    this.hfields = hfields;
    this.vfields = vfields;
  }

  /**
   * @return true when a column name starts with the keyword of calculated dimensions
   */
  public static boolean isExpressionColumn(String colName) {
    return colName != null && colName.toLowerCase(Locale.ROOT).startsWith(EXPRESSION_PREFIX);
  }

  /**
   * Defines an index.
   *
   * @param def        the definition, from the INDEX keyword (or MAIN) on
   * @param name       the name to give it (the one the master chose), or null for the written name
   *                   or a generated one
   * @param isMain     true for a MAIN index
   * @param isAddIndex true for ALTER TABLE ... ADD INDEX: on the master the index is only built and
   *                   its name reserved, the nodes add it to the table
   * @return the index
   */
  public Table addIndex(String def, String name, boolean isMain, boolean isAddIndex) throws StandardException {
    String text = def.trim();
    int open = text.indexOf('(');
    if (open < 0) {
      throw new StandardException("INDEX (columns) expected: " + def);
    }
    String indexName = parseHead(text.substring(0, open));
    SParse src = new SParse(text, open + 1);
    String items = src.next(")", "(", ")", true);
    if (items == null) {
      throw new StandardException("INDEX (columns) expected: " + def);
    }
    String rest = src.nextEnd();
    List<String> joins = splitJoins(rest);
    for (String join : joins) {
      registerJoinTable(join);
    }
    SParse list = new SParse(items);
    String item;
    while ((item = list.nextTrim(",", "(", ")")) != null) {
      if (!item.isEmpty()) {
        parseItem(item);
      }
    }
    for (String join : joins) {
      addJoinInputs(join);
    }
    if (indexFields.isEmpty() && aggregates.isEmpty()) {
      throw new StandardException("An index needs at least one column");
    }
    vfields.addAll(indexFields.values());

    String finalName = name != null ? name : indexName != null ? indexName : generateName();
    if (vtable.getTable(finalName) != null || isAddIndex && owner.isMasterParsing()
        && vtable.getReservedTableName().contains(finalName)) {
      throw new IndexAlreadyExistException("Index " + finalName + " already exists in table " + vtable.getFullName());
    }
    Field[] fields = indexFields.values().toArray(new Field[0]);
    String[] aggs = aggregates.toArray(new String[0]);
    Table table;
    if (isAddIndex && owner.isMasterParsing()) {
      // The master only checks the definition: the nodes define the index under this name.
      table = new Table(vtable, finalName);
      table.init(fields, aggs, joins, needStore, owner);
      vtable.getReservedTableName().add(finalName);
    } else {
      table = vtable.addTableAndInit(finalName, fields, aggs, joins, needStore, owner);
    }
    if (isMain) {
      table.setMain(true);
    }
    LOGGER.debug("Index {} defined on {}: {}", finalName, vtable.getFullName(), def);
    return table;
  }

  /** [MAIN] INDEX [name]: returns the name, or null. */
  private static String parseHead(String head) throws StandardException {
    SParse src = new SParse(head);
    String token = src.next(" \r\n\t");
    if ("main".equalsIgnoreCase(token)) {
      token = src.next(" \r\n\t");
    }
    if (!"index".equalsIgnoreCase(token)) {
      throw new StandardException("INDEX expected: " + head);
    }
    String name = src.next(" \r\n\t");
    if (name == null) {
      return null;
    }
    if (src.next(" \r\n\t") != null) {
      throw new StandardException("Unexpected text before the columns of the index: " + head);
    }
    return ParserUtils.unquoteStartEnd(name).toLowerCase(Locale.ROOT);
  }

  private String generateName() {
    int n = vtable.getTables().size();
    while (vtable.getTable("index_" + n) != null || vtable.getReservedTableName().contains("index_" + n)) {
      n++;
    }
    return "index_" + n;
  }

  /** Splits the text after the columns into one text per join. */
  private static List<String> splitJoins(String rest) throws StandardException {
    List<String> joins = new ArrayList<>();
    if (StringUtils.isBlank(rest)) {
      return joins;
    }
    String text = rest.trim();
    Matcher m = JOIN.matcher(text);
    List<Integer> starts = new ArrayList<>();
    while (m.find()) {
      starts.add(m.start());
    }
    if (starts.isEmpty() || starts.get(0) != 0) {
      throw new StandardException("JOIN expected after the columns of the index: " + text);
    }
    for (int i = 0; i < starts.size(); i++) {
      int end = i + 1 < starts.size() ? starts.get(i + 1) : text.length();
      joins.add(text.substring(starts.get(i), end).trim());
    }
    return joins;
  }

  /** Registers the table of a join under its alias and its name. */
  private void registerJoinTable(String join) throws StandardException {
    Matcher m = JOIN.matcher(join);
    if (!m.find()) {
      return;
    }
    SParse src = new SParse(join, m.end());
    String tableName = src.next(" \r\n\t");
    if (tableName == null) {
      throw new StandardException("Table expected after JOIN: " + join);
    }
    VTable joined = owner.parseTableName(tableName);
    String alias = src.next(" \r\n\t");
    if (alias != null && !"on".equalsIgnoreCase(alias)) {
      if ("as".equalsIgnoreCase(alias)) {
        alias = src.next(" \r\n\t");
      }
      String a = ParserUtils.unquoteStartEnd(alias).toLowerCase(Locale.ROOT);
      joinTables.put(a, joined);
      owner.addAlias(a, joined);
    }
    joinTables.put(joined.getName().toLowerCase(Locale.ROOT), joined);
  }

  /** The columns of the table that the condition of a join reads are given to the index as inputs. */
  private void addJoinInputs(String join) throws StandardException {
    Matcher on = ON.matcher(join);
    if (!on.find()) {
      return;
    }
    List<RefTree> refs = new ArrayList<>();
    owner.parseExpression(join.substring(on.end()), vtable).getDeepReferences(refs, refs);
    for (RefTree ref : refs) {
      Field f = ref.isInTable(vtable.getSchema().getName(), vtable.getName()) ? hfields.get(ref.fieldName.toLowerCase(Locale.ROOT)) : null;
      if (f != null) {
        addInput(f);
      }
    }
  }

  private void parseItem(String item) throws StandardException {
    Matcher all = ALL.matcher(item);
    if (all.matches()) {
      needStore = true;
      String column = all.group(1).trim();
      if ("*".equals(column)) {
        for (Field f : hfields.values()) {
          if (!f.isCalculatedField() && !f.isExpression()) {
            addValue(f);
          }
        }
      } else {
        addValue(column(column));
      }
      return;
    }
    if (AGGREGATE.matcher(item).matches()) {
      parseAggregate(item);
      return;
    }
    if (IDENTIFIER.matcher(item).matches()) {
      addDimension(column(item));
      return;
    }
    parseExpression(item);
  }

  /** An aggregate: kept as written; the columns it reads, of the table or of a joined table, are given to the index as inputs. */
  private void parseAggregate(String item) throws StandardException {
    Tree tree = owner.parseExpression(item, vtable);
    if (!(tree instanceof AggregateOp)) {
      throw new StandardException("Unsupported aggregate in index: " + item);
    }
    String key = tree.getSource(vtable.getName(), false, false);
    if (aggregates.stream().anyMatch(a -> a.equalsIgnoreCase(item) || a.equalsIgnoreCase(key))) {
      throw new StandardException("Aggregate " + item + " is defined twice in the index");
    }
    aggregates.add(item);
    List<RefTree> refs = new ArrayList<>();
    ((AggregateOp) tree).forceGetReferences(refs, refs);
    for (RefTree ref : refs) {
      Field f = ref.isInTable(vtable.getSchema().getName(), vtable.getName()) ? hfields.get(ref.fieldName.toLowerCase(Locale.ROOT)) : ref.getField();
      if (f != null && !indexFields.containsKey(keyOf(f))) {
        addInput(f);
      }
    }
  }

  /** A calculated dimension: its value is computed from the columns of the row when inserted. */
  private void parseExpression(String item) throws StandardException {
    Tree tree = Parser.implicitCast(owner.parseExpression(item, vtable));
    if (tree.isAggregate()) {
      throw new StandardException("Unsupported aggregate in index: " + item);
    }
    for (Field f : indexFields.values()) {
      if (f.isExpression() && item.equalsIgnoreCase(f.calcSource)) {
        throw new StandardException("Expression " + item + " is defined twice in the index");
      }
    }
    Field existing = vtable.hcalcs != null ? vtable.hcalcs.get(item) : null;
    String name = existing != null && existing.isExpression() ? existing.getName()
        : EXPRESSION_PREFIX + indexFields.values().stream().filter(Field::isExpression).count();
    Field.Type type = tree.getFieldType() != null ? tree.getFieldType() : Field.Type.STRING;
    Field f = new Field().init(name, type, true, false);
    f.setExpression(true);
    f.setCalculationSource(item);
    f.setCalcTree(tree);
    f.setTable(vtable);
    f.columnId = -1;
    List<RefTree> refs = new ArrayList<>();
    tree.getDeepReferences(refs, refs);
    for (RefTree ref : refs) {
      Field source = ref.getField();
      if (source != null && source.calcSource == null
          && !indexFields.containsKey(keyOf(source))) {
        addInput(source);
      }
    }
    indexFields.put(name, f);
  }

  /** A column, of the table or (qualified) of a joined table. */
  private Field column(String written) throws StandardException {
    String text = written.trim();
    String qualifier = null;
    String name = text;
    int dot = indexOfDot(text);
    if (dot > 0) {
      qualifier = ParserUtils.unquoteStartEnd(text.substring(0, dot)).toLowerCase(Locale.ROOT);
      name = text.substring(dot + 1);
    }
    name = ParserUtils.unquoteStartEnd(name.trim()).toLowerCase(Locale.ROOT);
    if (qualifier != null && !qualifier.equals(vtable.getName().toLowerCase(Locale.ROOT))) {
      VTable joined = joinTables.get(qualifier);
      if (joined == null) {
        throw new StandardException("Unknown table " + qualifier + " in index column " + written);
      }
      Field f = joined.getField(name);
      if (f == null) {
        throw new StandardException("Column " + name + " does not exist in table " + joined.getFullName());
      }
      return f;
    }
    Field f = hfields.get(name);
    if (f == null) {
      throw new StandardException("Column " + name + " does not exist in table " + vtable.getFullName());
    }
    return f;
  }

  private static int indexOfDot(String text) {
    boolean quoted = false;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '`') {
        quoted = !quoted;
      } else if (c == '.' && !quoted) {
        return i;
      }
    }
    return -1;
  }

  private void addDimension(Field source) throws StandardException {
    String key = keyOf(source);
    Field existing = indexFields.get(key);
    if (existing != null && existing.isDim) {
      throw new StandardException("Column " + source.getName() + " is defined twice in the index");
    }
    Field f = copy(source);
    f.setAsDimension();
    indexFields.put(key, f);
  }

  private void addValue(Field source) {
    String key = keyOf(source);
    Field existing = indexFields.get(key);
    if (existing != null && existing.isDim) {
      return;
    }
    Field f = copy(source);
    f.setAsValue();
    indexFields.put(key, f);
  }

  /** A column read by an aggregate or an expression: a value of the index, stored only with ALL. */
  private void addInput(Field source) {
    if (!indexFields.containsKey(keyOf(source))) {
      addValue(source);
    }
  }

  private String keyOf(Field f) {
    boolean ofTable = f.getTableName() == null || f.belongsTo(vtable);
    return ofTable ? f.getName().toLowerCase(Locale.ROOT) : f.getFullTableName().toLowerCase(Locale.ROOT) + "."
        + f.getName().toLowerCase(Locale.ROOT);
  }

  private static Field copy(Field source) {
    Field f = source.clone();
    f.columnId = source.columnId;
    return f;
  }
}
