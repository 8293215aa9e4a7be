/*
 * Holds, for one virtual table, the fields a query requirement needs. These are split into key
 * columns (cols), value columns (alls), computed expressions, mandatory fields, where-clause
 * columns and aggregate hit counts. A CardinalityComputer decides which fields count as high
 * cardinality, and handleHighCardinality moves those out of cols into alls. mergeInto folds one
 * instance into another and matches aliased fields by their native identity. The getters return
 * the live collections, so a caller's edits change this state directly.
 */
package io.lornelix.admin;

import io.lornelix.AliasField;
import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.TableAlias;
import io.lornelix.tree.Tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class ReqFields {

  private final VTable table;
  /**
   * Computed fields picked as key columns. moveToAll expands them into their base columns and then
   * empties this set.
   */
  private final Set<Field> expressions = new HashSet<>(); 
  /**
   * When this set is not empty, handleHighCardinality skips its first branch, which would replace
   * the key columns.
   */
  private final Set<Field> mandatories = new HashSet<>();
  private final List<Field> cols = new ArrayList<>();
  /**
   * This field is not final because handleHighCardinality replaces it with the caller's highs
   * list. After that the caller and this object share one list.
   */
  private List<Field> alls = new ArrayList<>();
  /**
   * Maps each aggregate to its hit count. AggregateInfo equality looks only at the source text.
   */
  private final Map<AggregateInfo, Integer> aggs = new HashMap<>();
  /**
   * Every distinct field referenced by the where clause, kept in first-seen order.
   */
  private final List<Field> whereCols = new ArrayList<>();

  public ReqFields(VTable table) {
    this.table = table;
  }

  public VTable getTable() {
    return table;
  }

  public List<Field> getWhereCols() {
    return whereCols;
  }

  public Set<Field> getExpressions() {
    return expressions;
  }

  public List<Field> getCols() {
    return cols;
  }

  public List<Field> getAlls() {
    return alls;
  }

  public Map<AggregateInfo, Integer> getAggregates() {
    return aggs;
  }

  public boolean contains (Field f) {
    return cols.contains(f) || alls.contains(f);
  }

  /**
   * Compares cols only and ignores order; alls and expressions play no part.
   */
  public boolean sameColumns(ReqFields req) {
    return cols.size() == req.cols.size() && cols.containsAll(req.cols);
  }

  /**
   * An empty cols is included in anything.
   */
  public boolean includedIn(ReqFields req) {
    return req.cols.containsAll(cols);
  }

  /**
   * Partition fields go in first, then the named mandatory fields. All of them go to cols and are
   * also recorded as mandatory.
   */
  void selectMandatories(VTable vtable, Set<String> mandatories) {
    vtable.getPartitionsFields().forEach(f -> {
      addColumn(f);
      this.mandatories.add(f);
    });
    for (String mand : mandatories) {
      Field field = vtable.getField(mand);
      addColumn(field);
      this.mandatories.add(field);
    }
  }

  /**
   * Expands the given fields, the remaining where-high columns and the current expressions into
   * base columns, and makes them the new alls. Because a HashSet gathers them, duplicates are
   * dropped and order is lost.
   */
  void moveToAll(List<Field> fields, List<Field> whereHighCols) {
    Set<Field> toAdd = new HashSet<>();
    fields.forEach ( f -> {
      if (f.isExpression()) {
        collectColumns(f, toAdd);
      } else {
        toAdd.add(f);
      }
    });
    whereHighCols.forEach ( f -> {
      if (f.isExpression()) {
        collectColumns(f, toAdd);
      } else {
        toAdd.add(f);
      }
    });
    expressions.stream().forEach ( f -> { collectColumns(f, toAdd); });
    alls.clear();
    expressions.clear();
    alls.addAll(toAdd);
  }

  /**
   * Recurses through nested expressions down to plain fields. A field with no calculation tree
   * adds nothing, not even itself.
   */
  void collectColumns(Field f, Set<Field> toAdd) {
    Tree t = f.calcTree;
    if (t == null) return;
    List<RefTree> refs = new ArrayList<>();
    t.getReferences(refs, refs);
    refs.stream().forEach( ft -> { 
      if (ft.field.isExpression()) {
        collectColumns(ft.field, toAdd);
      } else {
        toAdd.add(ft.field);
      }
    });
  }

  public void addColumn(Field f) {
    addColumn(f, false);
  }
  public void addColumn(Field f, boolean withoutAlias) {
    // With withoutAlias, an existing aliased field counts as a duplicate when its native field
    // equals f.
    long count = cols.stream().filter(c ->withoutAlias ? checkWithoutAlias(c, f) : c.equals(f)).count();
    if (count > 0) return;
    cols.add(f);
  }

  public void addAll(Field f) {
    addAll(f, false);
  }
  public void addAll(Field f, boolean withoutAlias) {
    long count = alls.stream().filter(c ->withoutAlias ? checkWithoutAlias(c, f) : c.equals(f)).count();
    if (count > 0) return;
    alls.add(f);
  }

  void addExpression(Field f) {
    if (expressions.contains(f)) return;
    expressions.add(f);
  }

  /**
   * References that come through a join are ignored. A base field with high cardinality becomes a
   * value. Every other field, including computed sub-fields, becomes a key column.
   */
  void addExpressionSubFieldIfHighCardinality(CardinalityComputer sample, List<RefTree> refs) {
    for (RefTree ref : refs) {
      Field subField = ref.field;
      if (ref.getJoinIdentifier() > -1) {
        // Fields coming from a join are skipped.
        continue;
      }
      if (subField.calcSource == null && sample.isHighCardinality(subField)) {
        addAll(subField);
      } else {
        addColumn(subField);
      }
    }
  }

  void selectFields(CardinalityComputer sample, Map<String, Field> functions, boolean hasJoins, boolean isJoinTable) {
    // shouldAddExpression can add columns itself as a side effect while this filter runs.
    List<Field> selected = functions.values().stream().filter(field -> shouldAddExpression(sample, field, table.getName(), hasJoins, isJoinTable)).collect(Collectors.toList());
    selected.stream().forEach(this::addColumn);
    selected.stream().forEach(this::addExpression);
    Collections.sort(cols);
  }

  /**
   * There are three cases. First, with high-cardinality where columns and no mandatories, the
   * first such column becomes the only key and everything else is expanded into alls; the method
   * returns true and consumes whereHighCols. Second, if cols is not empty, alls becomes highs plus
   * whereHighCols and the method returns false. Third, otherwise the first of highs, which must
   * not be empty, becomes the only key; for example, highs [a,b] gives cols [a] and alls [b], and
   * the method returns true.
   */
  boolean handleHighCardinality(CardinalityComputer sample, List<Field> whereHighCols, List<Field> highs) {
    boolean isHigh;
    if (!whereHighCols.isEmpty() && mandatories.isEmpty()) {
      List<Field> nCols = new ArrayList<>();
      for (Field col : cols) {
        if (!whereHighCols.contains(col)) {
          nCols.add(col);
        }
      }
      for (Field col : highs) {
        if (!whereHighCols.contains(col)) {
          nCols.add(col);
        }
      }
      Field high = whereHighCols.remove(0);
      cols.clear();
      cols.add(high);
      moveToAll(nCols, whereHighCols);
      return true;
    }
    if (cols.size() > 0) {
      alls = highs;
      alls.addAll(whereHighCols);
      isHigh = false;
    } else {
      Field high = highs.remove(0);
      cols.add(high);
      alls = highs;
      alls.addAll(whereHighCols);
      isHigh = true;
    }
    handleCFInAll(sample);
    return isHigh;
  }

  void handleCFInAll(CardinalityComputer sample) {
    // The loop runs over a copy because alls shrinks inside it. Each high-cardinality computed
    // field is replaced by its referenced sub-fields.
    for (Field field : new ArrayList<>(alls)) {
      if (field.calcSource != null) {
        if (sample.isHighCardinality(field)) {
          List<RefTree> refs = new ArrayList<>();
          field.calcTree.getReferences(refs, refs);
          addExpressionSubFieldIfHighCardinality(sample, refs);
          alls.remove(field);
        }        
      }
    }
  }

  /**
   * Returns false when f is already a key, when f itself has high cardinality (its sub-fields are
   * placed instead), or when f references no field of this table. Without joins, when f mixes
   * tables or this is a join table, the table's fields are added as keys directly. Otherwise it
   * returns true unless every reference is already in cols.
   */
  boolean shouldAddExpression(CardinalityComputer sample, Field f, String tableName, boolean hasJoin, boolean isJoinTable) {
    if (cols.contains(f)) return false;
    Tree t = f.getCalculationTree();
    if (t.isReference() && t.isFunction()) {
      t = ((RefTree)t).getField().getCalculationTree();
    }
    List<RefTree> refs = new ArrayList<>();
    t.getReferences(refs, refs);
    if (sample.isHighCardinality(f)) {
      addExpressionSubFieldIfHighCardinality(sample, refs);
      return false;
    }
    List<RefTree> tabRefs = refs.stream().filter(ref -> tableName.equals(ref.getTableName())).collect(Collectors.toList());
    if (tabRefs.isEmpty()) return false;
    if (!hasJoin && (tabRefs.size() != refs.size() || isJoinTable)) {
      // Adds to cols through addColumn, which skips fields already present.
      tabRefs.stream().map(r -> r.getField()).forEach(this::addColumn);
      return false;
    }
    return !isContained(tabRefs);
  }

  /**
   * An empty list counts as contained.
   */
  boolean isContained(List<RefTree> refs) {
    for (RefTree r : refs) {
      if (!cols.contains(r.field)) return false;
    }
    return true;
  }

  void mergeInto(ReqFields req, TableAlias alias) {
    mergeIntoWithFunctions(req, alias);
    mergeAggregateInto(req);
    mergeAllInto(req);
  }

  /**
   * Only f1's alias is stripped, so the argument order matters.
   */
  public static boolean checkWithoutAlias(Field f1, Field f2) {
    if (f1 instanceof AliasField) {
      return ((AliasField) f1).nativeEquals(f2);
    } else {
      return f1.equals(f2);
    }
  }

  /**
   * Each key column missing from req is added, ignoring aliases, and rebound to the target alias
   * when one is given. All expressions are copied over.
   */
  void mergeIntoWithFunctions(ReqFields req, TableAlias alias) {
    List<Field> rcols = req.getCols();
    Set<Field> expCols = req.getExpressions();
    for (Field col : cols) {
      long count = rcols.stream().filter(c -> checkWithoutAlias(c, col)).count();
      if (count == 0) {
        if(col instanceof AliasField && alias != null) {
          rcols.add(renameAliasIfNeeded((AliasField)col, alias));
        } else {
          rcols.add(col);
        }
      }
    }
    expressions.forEach( col -> { expCols.add(col); });
    Collections.sort(rcols);
  }

  /**
   * If the field has an alias that differs from the given TableAlias, returns a copy bound to the given alias,
   * otherwise returns the field itself.
   * @param f given field
   * @param alias target alias
   * @return given field maybe with an updated alias
   */
  private static AliasField renameAliasIfNeeded(AliasField f, TableAlias alias) {
    TableAlias ta = f.getAlias();
    if (ta != null && ta.getAlias() != alias.getAlias()) {
      return AliasField.createFrom(f, alias);
    }
    return f;
  }
  
  /**
   * Uses plain equality, so an aliased copy of a field already present is added again.
   */
  void mergeInto(List<Field> rcols) {
    for (Field col : cols) {
      if (!rcols.contains(col)) {
        rcols.add(col);
      }
    }
    Collections.sort(rcols);
  }

  /**
   * Keys and values are added without regard to alias, so entries req already holds are skipped.
   */
  void mergeAllInto(ReqFields req) {
    for (Field col : cols) {
      req.addColumn(col, true);
    }
    Collections.sort(req.getCols());
    for (Field col : alls) {
      req.addAll(col, true);
    }
    Collections.sort(req.getAlls());
  }

  void mergeAggregateInto(ReqFields req) {
    // Counts add up; for example, 2 here and 3 in req give 5. An aggregate missing from req is
    // copied with its count.
    aggs.forEach( (agg, nbHits) -> { 
      Integer nb = req.aggs.get(agg);
      req.aggs.put(agg, nb == null ? nbHits : nb + nbHits);
    });
  }

  /**
   * Records every where-clause field in whereCols and returns, sorted, those whose names appear in
   * excludes. An empty where clause leaves whereCols unchanged.
   */
  List<Field> buildWhereColumns(Set<String> excludes, List<Tree> where) {
    List<Field> highCols = new ArrayList<>();
    if (where.isEmpty()) return highCols;
    List<RefTree> vf = new ArrayList<>();
    for (Tree t : where) {
      t.getReferences(vf, null);
    }
    for (RefTree ref : vf) {
      if  (!whereCols.contains(ref.field)) {
        whereCols.add(ref.field);
      }
      if (excludes.contains(ref.fieldName) && !highCols.contains(ref.field)) {
        highCols.add(ref.field); 
      }
    }
    Collections.sort(highCols);
    return highCols;
  }

  /**
   * Equality, hash and ordering all use the source text only. Two infos with the same source but
   * different operators therefore act as one map key.
   */
  public static class AggregateInfo implements Comparable<AggregateInfo>
  {
    private final String source;
    private final AggregateOp aggregateOp;

    public AggregateInfo(String source, AggregateOp aggregateOp)
    {
      this.source = source;
      this.aggregateOp = aggregateOp;
    }

    public String source()
    {
      return source;
    }

    public AggregateOp aggregateOp()
    {
      return aggregateOp;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj) { return true; }
      if (obj instanceof AggregateInfo) {
        AggregateInfo anotherAggregateInfo = (AggregateInfo) obj;
        return Objects.equals(source, anotherAggregateInfo.source());
      }
      return false;
    }

    @Override
    public int hashCode()
    {
      return Objects.hashCode(source);
    }

    @Override
    public int compareTo(AggregateInfo other) {
      return source.compareTo(other.source());
    }
  }
}
