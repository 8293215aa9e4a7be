package io.lornelix.admin;

import io.lornelix.Delegate;
import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.conf.ConfAnalyserOptions;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.GenericJoin;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.Tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One index request of the analyser: what an index must hold to answer one query (or several
 * queries once merged), built from an {@link AbstractSQLPlan}.
 * <p>
 * The columns the query groups, filters or joins on become keys, its aggregates become
 * aggregates, and the high-cardinality columns become stored values (see
 * {@link ReqFields#handleHighCardinality}). Cacheable joins become prejoins of the index when the
 * parameters ask for them. The request then renders its {@link ReqProposal}, the item list of an
 * {@code ALTER TABLE ... ADD INDEX}.
 */
public abstract class AbstractReq {

  private static final Logger LOGGER = LogManager.getLogger(AbstractReq.class);

  /**
   * Size class of a proposal: the share of distinct keys among the sampled lines, against the
   * analyzer.evaluation.cardinality.small/medium/big percentages.
   */
  public enum CardinalityLevel {
    SMALL, MEDIUM, BIG, VERY_BIG
  }

  protected final AnalyserParameters params;

  /** The fields of the queried table; null until a plan is parsed. */
  protected ReqFields reqFields;

  /** The fields of each prejoined table, in join order. */
  private final Map<GenericJoin, ReqFields> preJoinFields = new LinkedHashMap<>();

  /** Hits per column (see hitKey). */
  private final Map<String, Integer> colHits = new HashMap<>();

  private ReqProposal proposal = new ReqProposal();

  private VTable vtable;

  /** The existing index that answers the request, null for a new one. */
  private String indexName;

  private int nbHit = 1;

  /** True when the only key had to be a high-cardinality column. */
  private boolean beware;

  private boolean parsed;

  private boolean cardinalityComputed;
  private int cardinality;
  private int foundSamples;
  private String countUser;
  private long totalLines = -1;

  protected AbstractReq(AnalyserParameters params) {
    this.params = params;
  }

  protected abstract CardinalityComputer getCardinalityComputer();

  /**
   * @return true when the query read nothing but the keys and aggregates of the index it ran on
   */
  protected abstract boolean isFullIndex(AbstractSQLPlan sql);

  // ---------------------------------------------------------------- parsing

  /**
   * Fills the request from a plan: keys, values, expressions, aggregates and prejoins, then
   * builds the proposal. A plan without table leaves the request invalid.
   */
  protected void parsePlan(AbstractSQLPlan plan, AnalyserParameters params, CardinalityComputer computer, String logPrefix) {
    vtable = plan.getVTable();
    if (vtable == null) {
      LOGGER.debug("{}Plan without table, ignored", logPrefix);
      return;
    }
    reqFields = new ReqFields(vtable);
    preJoinFields.clear();
    colHits.clear();
    reqFields.selectMandatories(vtable, params.getMandatories());

    final List<GenericJoin> joins = plan.getJoins() == null ? Collections.emptyList() : plan.getJoins();
    selectPrejoins(joins, computer, logPrefix);
    for (GenericJoin j : joins) {
      if (!preJoinFields.containsKey(j)) {
        addJoinKeys(j);
      }
    }

    final Map<String, Field> functions = new LinkedHashMap<>();
    final List<Field> highs = new ArrayList<>();
    final List<Tree> select = plan.getSelect() == null ? Collections.emptyList() : plan.getSelect();
    for (Tree t : select) {
      if (t == null || containsAggregate(t)) {
        continue;
      }
      for (Tree e : new ExpressionOptimizer(t, params).optimize()) {
        addSelectTree(e, computer, functions, highs, joins);
      }
    }

    final List<Tree> where = plan.getWhere() == null ? Collections.emptyList() : plan.getWhere();
    final List<Field> whereHighCols = reqFields.buildWhereColumns(params.getExcludes(), where);
    for (Tree t : where) {
      addWhereTree(t, computer, functions, whereHighCols, joins);
    }

    if (plan.getAggregates() != null) {
      plan.getAggregates().forEach((source, op) -> addAggregate(source, op, joins));
    }
    if (plan.getMultiSourceAggregates() != null) {
      plan.getMultiSourceAggregates().values().forEach(op -> addMultiSourceAggregate(op, joins));
    }

    reqFields.selectFields(computer, functions, !joins.isEmpty(), false);
    Collections.sort(highs);
    Collections.sort(whereHighCols);
    if (!highs.isEmpty() || !whereHighCols.isEmpty()) {
      beware = reqFields.handleHighCardinality(computer, whereHighCols, highs);
    }

    final Table served = plan.getTable();
    indexName = served != null && !served.isMain() && isFullIndex(plan) ? served.getName() : null;
    parsed = true;
    rebuildProposal();
  }

  /**
   * With prejoin on, the cacheable joins on a table become joins of the proposed index; their
   * tables are sampled too so that their columns get a cardinality.
   */
  private void selectPrejoins(List<GenericJoin> joins, CardinalityComputer computer, String logPrefix) {
    if (!params.isPrejoin()) {
      return;
    }
    for (GenericJoin j : joins) {
      if (j.isCross() || j.isSubQuery() || !j.isCachable() || !j.getVTable().isPresent()) {
        continue;
      }
      final VTable joined = j.getVTable().get();
      preJoinFields.put(j, new ReqFields(joined));
      computer.addSampling(joined, logPrefix);
    }
  }

  /** A join computed at query time looks its keys up in the index: they must be keys. */
  private void addJoinKeys(GenericJoin j) {
    final List<RefTree> refs = new ArrayList<>();
    if (j.getLeft() != null) {
      j.getLeft().getReferences(refs, null);
    }
    if (j.getRight() != null) {
      j.getRight().getReferences(refs, null);
    }
    for (RefTree ref : refs) {
      final Field f = ref.getField();
      if (f != null && f.belongsTo(vtable)) {
        reqFields.addColumn(f);
        hit(f);
      }
    }
  }

  private void addSelectTree(Tree e, CardinalityComputer computer, Map<String, Field> functions, List<Field> highs,
      List<GenericJoin> joins) {
    if (e.isConstant()) {
      return;
    }
    if (e.isReference()) {
      final RefTree ref = (RefTree) e;
      if (ref.getJoinIdentifier() > -1 || isOfAJoinedTable(ref.getField(), joins)) {
        addJoinedField(ref, computer, joins);
      } else if (ref.getField() != null) {
        addSelectColumn(ref.getField(), computer, functions, highs);
      }
      return;
    }
    final List<RefTree> left = new ArrayList<>();
    final List<RefTree> right = new ArrayList<>();
    e.getReferences(left, right);
    right.forEach(r -> addJoinedField(r, computer, joins));
    if (left.isEmpty()) {
      return;
    }
    if (!right.isEmpty() || !e.isCachable()) {
      // An expression that also reads joined tables can't be computed at insert: keep its columns.
      left.stream().map(RefTree::getField).filter(Objects::nonNull)
          .forEach(f -> addSelectColumn(f, computer, functions, highs));
      return;
    }
    final Field expr = expressionField(e);
    functions.putIfAbsent(expr.calcSource, expr);
    left.stream().map(RefTree::getField).filter(Objects::nonNull).forEach(this::hit);
  }

  private void addSelectColumn(Field f, CardinalityComputer computer, Map<String, Field> functions, List<Field> highs) {
    hit(f);
    if (f.calcSource != null && f.getCalculationTree() != null) {
      functions.putIfAbsent(f.getName(), f);
      return;
    }
    if (params.getExcludes().contains(f.getName()) || (params.handleIfHighCard(false) && computer.isHighCardinality(f))) {
      if (!highs.contains(f) && !reqFields.getCols().contains(f)) {
        highs.add(f);
      }
    } else {
      reqFields.addColumn(f);
    }
  }

  private void addWhereTree(Tree t, CardinalityComputer computer, Map<String, Field> functions, List<Field> whereHighCols,
      List<GenericJoin> joins) {
    final List<RefTree> left = new ArrayList<>();
    final List<RefTree> right = new ArrayList<>();
    t.getReferences(left, right);
    right.forEach(r -> addJoinedField(r, computer, joins));
    for (RefTree ref : left) {
      final Field f = ref.getField();
      if (f == null) {
        continue;
      }
      hit(f);
      if (whereHighCols.contains(f)) {
        continue;
      }
      if (f.calcSource != null && f.getCalculationTree() != null) {
        functions.putIfAbsent(f.getName(), f);
      } else if (params.handleIfHighCard(true) && computer.isHighCardinality(f)) {
        whereHighCols.add(f);
      } else {
        reqFields.addColumn(f);
      }
    }
  }

  /** A column of a joined table: it belongs to the proposal only through a prejoin. */
  private void addJoinedField(RefTree ref, CardinalityComputer computer, List<GenericJoin> joins) {
    final GenericJoin j = findJoin(ref, joins);
    if (ref.getField() == null || j == null || !preJoinFields.containsKey(j)) {
      return;
    }
    // the column of the joined table itself, not of the sub-query that a SELECT fills from it
    final Field f = j.getVTable().map(vt -> vt.getField(ref.getField().getName())).orElse(ref.getField());
    hit(f);
    final ReqFields fields = preJoinFields.get(j);
    if (params.handleIfHighCard(false) && computer.isHighCardinality(f)) {
      fields.addAll(f);
    } else {
      fields.addColumn(f);
    }
  }

  private static GenericJoin findJoin(RefTree ref, List<GenericJoin> joins) {
    final VTable read = ref.getOriginalVTable();
    if (read == null) {
      return null;
    }
    // a SELECT's reference to a joined column points at the sub-query that reads the joined table
    final VTable vt = read.isSubQuery() && read.getSubQueryTable() != null ? read.getSubQueryTable() : read;
    final int id = ref.getJoinIdentifier();
    if (id >= 0 && id < joins.size() && joins.get(id).isSameTable(vt)) {
      return joins.get(id);
    }
    return joins.stream().filter(j -> j.isSameTable(vt)).findFirst()
        .orElseGet(() -> joins.stream().filter(j -> isOfTable(ref.getField(), j)).findFirst().orElse(null));
  }

  /**
   * Whether a column is one of a joined table, read from a pre-join index of this table by a
   * query that the index answered.
   */
  private boolean isOfAJoinedTable(Field f, List<GenericJoin> joins) {
    return f != null && f.getTableName() != null && !f.belongsTo(vtable) && joins.stream().anyMatch(j -> isOfTable(f, j));
  }

  private static boolean isOfTable(Field f, GenericJoin j) {
    return f != null && j.getTableName().equals(f.getTableName()) && j.getSchemaName().equals(f.getSchemaName());
  }

  /**
   * A FIX aggregate wraps a grouped column (a key); an aggregate over a table joined at query time
   * can't be stored in this index.
   */
  private void addAggregate(String source, AggregateOp op, List<GenericJoin> joins) {
    if (op == null || op.getOperand1() == null) {
      return;
    }
    final List<RefTree> left = new ArrayList<>();
    final List<RefTree> right = new ArrayList<>();
    op.getOperand1().getReferences(left, right);
    if (op.is(AggregateOp.Funct.FIX)) {
      for (RefTree ref : left) {
        if (ref.getField() != null) {
          reqFields.addColumn(ref.getField());
          hit(ref.getField());
        }
      }
      return;
    }
    for (RefTree ref : right) {
      final GenericJoin j = findJoin(ref, joins);
      if (j == null || !preJoinFields.containsKey(j)) {
        return;
      }
    }
    reqFields.getAggregates().merge(new ReqFields.AggregateInfo(source, op), 1, Integer::sum);
  }

  /** An aggregate over several tables is computed at query time from the stored columns. */
  private void addMultiSourceAggregate(AggregateOp op, List<GenericJoin> joins) {
    if (op == null || op.getOperand1() == null) {
      return;
    }
    final List<RefTree> left = new ArrayList<>();
    final List<RefTree> right = new ArrayList<>();
    op.getOperand1().getReferences(left, right);
    left.stream().map(RefTree::getField).filter(Objects::nonNull).forEach(f -> {
      reqFields.addAll(f);
      hit(f);
    });
    for (RefTree ref : right) {
      final GenericJoin j = findJoin(ref, joins);
      if (ref.getField() != null && j != null && preJoinFields.containsKey(j)) {
        preJoinFields.get(j).addAll(ref.getField());
      }
    }
  }

  /** The expression as an index dimension, e.g. year(`ts`): a vtable expression when declared. */
  private Field expressionField(Tree e) {
    final String source = e.getSource(vtable.getName(), false, true);
    final Field declared = vtable.hcalcs != null ? vtable.hcalcs.get(source) : null;
    if (declared != null && declared.getCalculationTree() != null) {
      return declared;
    }
    final Field f = new Field().init(source, e.getFieldType() != null ? e.getFieldType() : Field.Type.STRING, true, false);
    f.setExpression(true);
    f.setCalculationSource(source);
    f.setCalcTree(e);
    f.setTable(vtable);
    f.columnId = -1;
    return f;
  }

  private static boolean containsAggregate(Tree tree) {
    if (tree.isAggregate()) {
      return true;
    }
    final List<Tree> found = new ArrayList<>();
    tree.getReferencesOrAggregates(found);
    return found.stream().anyMatch(Tree::isAggregate);
  }

  private void hit(Field f) {
    colHits.merge(hitKey(f), 1, Integer::sum);
  }

  private static String hitKey(Field f) {
    return (f.getTableName() == null ? "" : f.getTableName()) + '.' + f.getName();
  }

  private void rebuildProposal() {
    proposal = new ReqProposal();
    preJoinFields.keySet().forEach(proposal::addJoin);
    proposal.buildProposal(this, reqFields, preJoinFields, colHits);
    cardinalityComputed = false;
  }

  // ---------------------------------------------------------------- proposal

  /**
   * A key (or, with isValue, a stored value) of the proposal: its item text is the quoted column
   * name, qualified when it comes from another table, the source of an expression, or
   * ALL(column) for a value.
   *
   * @param tableName null for a column of the queried table or a join key, else the table the
   *                  field comes from
   */
  public ColHit createHit(Field f, String tableName, boolean isValue) {
    final String column;
    if (f.isExpression() && f.calcSource != null) {
      column = f.calcSource;
    } else if (tableName == null || vtable == null || f.getTableName() == null || f.belongsTo(vtable)) {
      column = "`" + f.getName() + "`";
    } else {
      // a column of a joined table, named as ADD INDEX reads it (and as an index prints it)
      column = "`" + f.getTableName() + "`.`" + f.getName() + "`";
    }
    final int hits = colHits.getOrDefault(hitKey(f), nbHit);
    final boolean where = reqFields != null && reqFields.getWhereCols().contains(f);
    final int card = getCardinalityComputer().getCardinality(f);
    return new ColHit(f, isValue ? "ALL(" + column + ")" : column, column, hits, Math.max(card, 0), where);
  }

  public ReqProposal getProposal() {
    return proposal;
  }

  /** Every item of the proposal: keys, values then aggregates, as ADD INDEX takes them. */
  public List<String> getFieldsProposal() {
    return new ArrayList<>(proposal.getProposals());
  }

  public List<String> getKeysProposal() {
    return proposal.getKeys().stream().map(ColHit::getName).collect(Collectors.toList());
  }

  /** The stored columns, without their ALL(). */
  public List<String> getValuesProposal() {
    return proposal.getValues().stream().map(ColHit::getColumn).collect(Collectors.toList());
  }

  public List<String> getAggregatesProposal() {
    return proposal.getAggregates().stream().map(ReqFields.AggregateInfo::source).collect(Collectors.toList());
  }

  /** The SQL of the prejoins, e.g. " LEFT JOIN `s`.t ON ... ". */
  public List<String> getJoinsProposal() {
    return proposal.getJoinProposals();
  }

  /** The columns of the queried table, in table order. */
  public Field[] getTableFields() {
    return vtable != null && vtable.fields != null ? vtable.fields : new Field[0];
  }

  /**
   * @return a new list of the keys of the request, prejoined ones included
   */
  public List<Field> getAllFields() {
    final List<Field> fields = new ArrayList<>();
    if (reqFields != null) {
      fields.addAll(reqFields.getCols());
    }
    preJoinFields.values().forEach(rf -> fields.addAll(rf.getCols()));
    return fields;
  }

  public VTable getVTable() {
    return vtable;
  }

  public String getIndexName() {
    return indexName;
  }

  void setIndexName(String indexName) {
    this.indexName = indexName;
  }

  public int getNbHit() {
    return nbHit;
  }

  /** Weighs the request as nbHit executions of its query. */
  void setHits(int nbHit) {
    this.nbHit = nbHit;
    colHits.replaceAll((k, v) -> nbHit);
    if (parsed) {
      rebuildProposal();
    }
  }

  /** True when the index key had to be a high-cardinality column: the index gets big. */
  public boolean isBeware() {
    return beware;
  }

  public boolean isValid() {
    return parsed && !noOptimization() && proposal.getProposal() != null && !proposal.isEmptyProposal();
  }

  /**
   * True when no index can serve the query: on an external table, when it needs more stored
   * columns than analyzer.external.all.columns allows.
   */
  public boolean noOptimization() {
    return vtable != null && vtable.isExternal() && countValues(this) > params.getAllowedAllFields();
  }

  private static int countValues(AbstractReq... reqs) {
    int count = 0;
    for (AbstractReq r : reqs) {
      if (r.reqFields != null) {
        count += r.reqFields.getAlls().size();
      }
      for (ReqFields rf : r.preJoinFields.values()) {
        count += rf.getAlls().size();
      }
    }
    return count;
  }

  // ---------------------------------------------------------------- merge

  /**
   * A request merges into another on the same table with the same prejoins, unless each is
   * answered by a different existing index or the merged index would store too many columns of an
   * external table. Whether it is worth it is the merger's call.
   */
  public boolean isMergeableInto(AbstractReq other) {
    if (other == null || other == this || !parsed || !other.parsed || vtable == null || vtable != other.vtable) {
      return false;
    }
    if (indexName != null && other.indexName != null && !indexName.equals(other.indexName)) {
      return false;
    }
    if (preJoinFields.size() != other.preJoinFields.size()) {
      return false;
    }
    for (GenericJoin j : preJoinFields.keySet()) {
      if (other.findSameJoin(j) == null) {
        return false;
      }
    }
    return !vtable.isExternal() || countValues(this, other) <= params.getAllowedAllFields();
  }

  /** Adds this request to target: its fields, aggregates, prejoined fields and hits. */
  public void mergeInto(AbstractReq target) {
    reqFields.mergeInto(target.reqFields, null);
    for (Map.Entry<GenericJoin, ReqFields> e : preJoinFields.entrySet()) {
      final GenericJoin same = target.findSameJoin(e.getKey());
      if (same == null) {
        target.preJoinFields.put(e.getKey(), e.getValue());
      } else {
        e.getValue().mergeInto(target.preJoinFields.get(same), same.getAlias());
      }
    }
    colHits.forEach((k, v) -> target.colHits.merge(k, v, Integer::sum));
    target.nbHit += nbHit;
    target.beware |= beware;
    if (!Objects.equals(indexName, target.indexName)) {
      target.indexName = null;
    }
    target.rebuildProposal();
  }

  private GenericJoin findSameJoin(GenericJoin j) {
    return preJoinFields.keySet().stream().filter(p -> p.equalsWithoutAlias(j)).findFirst().orElse(null);
  }

  /** The key under which the analyser counts identical requests together. */
  String getSignature() {
    return (vtable == null ? "" : vtable.getFullName()) + '|' + indexName + '|' + proposal.getProposal() + '|'
        + String.join(",", proposal.getJoinProposals());
  }

  // ---------------------------------------------------------------- cardinality

  /**
   * Computes the cardinality of the keys on the samples; the line count of the table is read
   * (as user for an external table) when first asked.
   */
  public void computeCardinality(String user) {
    final CardinalityComputer computer = getCardinalityComputer();
    final int card = computer.getCardinality(getAllFields());
    cardinality = card == Integer.MIN_VALUE ? 0 : card;
    foundSamples = computer.getNumberOfFoundSamples();
    countUser = user;
    cardinalityComputed = true;
  }

  private void ensureCardinality() {
    if (!cardinalityComputed) {
      computeCardinality(countUser != null ? countUser : params.getUser());
    }
  }

  /** Number of distinct keys on the samples. */
  public double getCardinality() {
    ensureCardinality();
    return cardinality;
  }

  /** Distinct keys per hundred sampled lines. */
  public double getCardinalityPercentage() {
    ensureCardinality();
    return foundSamples == 0 ? 0.0 : Math.min(100.0, 100.0 * cardinality / foundSamples);
  }

  public CardinalityLevel getCardinalityName() {
    final double percentage = getCardinalityPercentage();
    if (percentage < ConfAnalyserOptions.EVAL_CARDINALITY_SMALL.getInt()) {
      return CardinalityLevel.SMALL;
    }
    if (percentage < ConfAnalyserOptions.EVAL_CARDINALITY_MEDIUM.getInt()) {
      return CardinalityLevel.MEDIUM;
    }
    if (percentage < ConfAnalyserOptions.EVAL_CARDINALITY_BIG.getInt()) {
      return CardinalityLevel.BIG;
    }
    return CardinalityLevel.VERY_BIG;
  }

  /** Lowest line count of the index its cardinality level predicts, out of the table lines. */
  public long getLowerCardinalitySlice() {
    switch (getCardinalityName()) {
      case SMALL:
        return 0L;
      case MEDIUM:
        return slice(ConfAnalyserOptions.EVAL_CARDINALITY_SMALL.getInt());
      case BIG:
        return slice(ConfAnalyserOptions.EVAL_CARDINALITY_MEDIUM.getInt());
      default:
        return slice(ConfAnalyserOptions.EVAL_CARDINALITY_BIG.getInt());
    }
  }

  /** Highest line count of the index its cardinality level predicts. */
  public long getUpperCardinalitySlice() {
    switch (getCardinalityName()) {
      case SMALL:
        return slice(ConfAnalyserOptions.EVAL_CARDINALITY_SMALL.getInt());
      case MEDIUM:
        return slice(ConfAnalyserOptions.EVAL_CARDINALITY_MEDIUM.getInt());
      case BIG:
        return slice(ConfAnalyserOptions.EVAL_CARDINALITY_BIG.getInt());
      default:
        return getTotalLines();
    }
  }

  private long slice(int percent) {
    return getTotalLines() * percent / 100;
  }

  /** Lines of the queried table: its main index count, or a count on the external database. */
  public long getTotalLines() {
    if (totalLines < 0) {
      if (vtable == null) {
        totalLines = 0;
      } else if (vtable.isExternal()) {
        totalLines = new Delegate(vtable).countLines(countUser != null ? countUser : params.getUser());
      } else {
        final Table main = vtable.getMain();
        totalLines = main == null ? 0 : main.getCount();
      }
    }
    return totalLines;
  }

  @Override
  public String toString() {
    return (vtable == null ? "?" : vtable.getFullName()) + " (" + proposal.getProposal() + ")"
        + String.join("", proposal.getJoinProposals()) + " hits=" + nbHit;
  }

  /**
   * One item of a proposal with what orders it: where columns first, then the most hit, then the
   * lowest cardinality. Equal by item text, ignoring case.
   */
  public static class ColHit {
    private final Field field;
    private final String name;
    private final String column;
    private final int hit;
    private final int cardinality;
    private final boolean where;

    ColHit(Field field, String name, String column, int hit, int cardinality, boolean where) {
      this.field = field;
      this.name = name;
      this.column = column;
      this.hit = hit;
      this.cardinality = cardinality;
      this.where = where;
    }

    public Field getField() {
      return field;
    }

    /** The item text, e.g. `country`, ALL(`price`) or year(`ts`). */
    public String getName() {
      return name;
    }

    String getColumn() {
      return column;
    }

    public int getHit() {
      return hit;
    }

    public int getCardinality() {
      return cardinality;
    }

    public boolean isWhere() {
      return where;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof ColHit && name.equalsIgnoreCase(((ColHit) o).name);
    }

    @Override
    public int hashCode() {
      return name.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
      return name;
    }
  }
}
