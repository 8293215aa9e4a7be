/*
 * Builds one text proposal from a Req's collected fields: key names first, then value names, then
 * aggregate sources, separated by commas. buildProposal fills proposal, proposals, keys, values
 * and aggregates in that output order. Pre-join fields come in with their schema and table. The
 * proposal stays null until buildProposal runs, and joins are held apart from the text.
 */
package io.lornelix.admin;

import io.lornelix.Field;
import io.lornelix.tree.GenericJoin;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.Tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ReqProposal {

  private String proposal;
  private final List<String> proposals = new LinkedList<>();
  private final List<String> sortedPoposals = new LinkedList<>();
  private final List<GenericJoin> proposalsJoins = new ArrayList<>();
  private final List<AbstractReq.ColHit> keys = new ArrayList<>();
  private final List<AbstractReq.ColHit> values = new ArrayList<>();
  private final List<ReqFields.AggregateInfo> aggregates = new ArrayList<>();

  public String getProposal() {
    return proposal;
  }

  public List<String> getSortedProposals() {
    return sortedPoposals;
  }

  public List<GenericJoin> getProposalsJoins() {
    return proposalsJoins;
  }

  public void addJoin(GenericJoin j) {
    proposalsJoins.add(j);
  }

  void clearJoins() {
    proposalsJoins.clear();
  }

  public List<String> getProposals() {
    return proposals;
  }

  public List<String> getJoinProposals() {
    List<String> list = new ArrayList<>();
    proposalsJoins.stream().forEach(j -> list.add(j.getSql()));
    return list;
  }

  public boolean isEmptyProposal() {
    return proposal.isEmpty();
  }

  /**
   * Duplicates are detected by ColHit equality, so the first hit for a field wins.
   */
  private void addHit(AbstractReq req, List<AbstractReq.ColHit> vdims, Field f, String tableName, boolean isValue) {
    AbstractReq.ColHit h = req.createHit(f, tableName, isValue);
    if (!vdims.contains(h)) {
      vdims.add(h);
    }
  }

  public List<AbstractReq.ColHit> getKeys() {
    return keys;
  }

  public List<AbstractReq.ColHit> getValues() {
    return values;
  }

  public List<ReqFields.AggregateInfo> getAggregates() {
    return aggregates;
  }

  /**
   * A value is skipped when a key with the same quoted name, ignoring case, already exists.
   */
  private void addAllHit(AbstractReq req, List<AbstractReq.ColHit> vdims, List<AbstractReq.ColHit> valls, Field f, String fullTableName, String table) {
    String name = f.getFullQuotedName(table);
    if (vdims.stream().filter(ch -> name.equalsIgnoreCase(ch.getName())).count() > 0) return;
    addHit(req, valls, f, fullTableName, true);
  }

  void buildProposal(AbstractReq req, ReqFields reqFields, Map<GenericJoin, ReqFields> preJoinFields, Map<String, Integer> colHits) {
    StringBuilder sb = new StringBuilder(reqFields.getCols().size() * 8);
    List<AbstractReq.ColHit> valls = new ArrayList<>();
    List<AbstractReq.ColHit> vdims = new ArrayList<>();
    Set<Field> added = new HashSet<>();

    // A table field is a key when a column of the same name, ignoring case, exists; the hit uses
    // that column. Otherwise it is a value if it appears in alls.
    for (Field fi : req.getTableFields()) {
      Optional<Field> found = reqFields.getCols().stream().filter ( f -> f.getName().equalsIgnoreCase(fi.getName())).findFirst();
      if (found.isPresent()) {
        added.add(fi);
        addHit(req, vdims, found.get(), null, false);
      } else if (reqFields.getAlls().contains(fi)) {
        addHit(req, valls, fi, null, true);
      }
    }

    // An expression not already added becomes a key only if at least one deep reference is a plain
    // field not yet added. For example, over a and b with only a added, it becomes a key.
    reqFields.getExpressions().stream().forEach ( field -> {
      if (!added.contains(field)) {
        List<RefTree> references = new ArrayList<>();
        boolean canAdd = false;
        field.getCalculationTree().getDeepReferences(references, null);
        for (RefTree refTree : references) {
          if (refTree.field.isExpression() || added.contains(refTree.field)) continue;
          canAdd = true;
        }
        if (canAdd) {
          vdims.add(req.createHit(field, reqFields.getTable().getName(), false));
        }
      }
    });

    // All pre-join keys are added before any pre-join value, so addAllHit can see them. A join key
    // is left unqualified, so it matches the main table's hit.
    for (Map.Entry<GenericJoin, ReqFields> rf : preJoinFields.entrySet()) {
      ReqFields fields = rf.getValue();
      String schemaName = rf.getKey().getSchemaName();
      String tableName = rf.getKey().getTableName();
      fields.getCols().forEach( f -> addHit(req, vdims, f, f.isJoinKey() ? null : ("`" + schemaName + "`.`" + tableName + "`"), false) );
    }
    for (Map.Entry<GenericJoin, ReqFields> rf : preJoinFields.entrySet()) {
      ReqFields fields = rf.getValue();
      String schemaName = rf.getKey().getSchemaName();
      String tableName = rf.getKey().getTableName();
      fields.getAlls().forEach(f -> addAllHit(req, vdims, valls, f,
          f.isJoinKey() ? null : ("`" + schemaName + "`.`" + tableName + "`"),
          req.getVTable().getName()));
    }

    // Where-clause keys come first. When hit counts differ by more than a factor of two, the
    // larger count leads; for example, 10 beats 4. Otherwise, as with 10 against 6, lower
    // cardinality leads. A count of 0 against a positive one gives an infinite ratio, so hits
    // decide, while 0 against 0 gives NaN and falls to cardinality.
    Collections.sort( vdims, (o1, o2) -> {
      if (o1.isWhere() && !o2.isWhere()) return -1;
      if (o2.isWhere() && !o1.isWhere()) return 1;
      if ((double) Math.max(o1.getHit(), o2.getHit()) / Math.min(o1.getHit(), o2.getHit()) > 2.0) {
        return (o2.getHit() - o1.getHit());
      }
      return (o1.getCardinality() - o2.getCardinality());
    });

    // Aggregates the helper turned into keys are left out of the aggregate section below.
    Collection<ReqFields.AggregateInfo> movedAggregates = MoveAggregatesToDimHelper.moveAggregatesToDim(req, reqFields, vdims);
    vdims.forEach(dim -> addDimensionToProposal(dim, sb));
    valls.forEach(all -> addValueToProposal(all, sb));
    reqFields.getAggregates().keySet()
        .stream()
        .filter(aggregate -> !movedAggregates.contains(aggregate))
        .filter(aggregate -> shouldAddToProposal(vdims, aggregate))
        .sorted()
        .forEach(aggregate -> addAggregateToProposal(aggregate, sb));

    proposal = sb.toString();
    // proposals keeps the output order, while sortedPoposals holds a sorted copy.
    proposals.forEach( s -> sortedPoposals.add(s) );
    Collections.sort(sortedPoposals);
  }

  private static boolean shouldAddToProposal(Collection<AbstractReq.ColHit> dimensions, ReqFields.AggregateInfo aggregateInfo) {
    // A costly aggregate (or one with a costly sub-tree) is always kept.
    if (isCostly(aggregateInfo.aggregateOp())) {
      return true;
    }
    // Otherwise keep it only if some field referenced by its operand is not already a dimension.
    List<RefTree> references = new ArrayList<>();
    // An operand with no references gives false, so a cheap aggregate with nothing to reference is
    // dropped.
    aggregateInfo.aggregateOp().getOperand1().getReferences(references, references);
    return references.stream().map(RefTree::getField)
      .anyMatch(fieldName -> dimensions.stream().map(AbstractReq.ColHit::getField)
        .noneMatch(fieldName::equals));
  }

  /**
   * Searches the whole tree, so a costly node at any depth marks the tree as costly.
   */
  private static boolean isCostly(Tree tree) {
    if (AnalyserFunctionCostHint.COSTLY == tree.getFunctionCostHint()) {
      return true;
    }
    return tree.getChildren().stream().anyMatch(ReqProposal::isCostly);
  }

  private void addDimensionToProposal(AbstractReq.ColHit hit, StringBuilder sb) {
    if (sb.length() > 0) {
      sb.append(", ");
    }
    String name = hit.getName();
    sb.append(name);
    proposals.add(name);
    keys.add(hit);
  }

  private void addAggregateToProposal(ReqFields.AggregateInfo aggregate, StringBuilder sb) {
    if (sb.length() > 0) {
      sb.append(", ");
    }
    String name = aggregate.source();
    sb.append(name);
    proposals.add(name);
    aggregates.add(aggregate);
  }

  private void addValueToProposal(AbstractReq.ColHit hit, StringBuilder sb) {
    if (sb.length() > 0) {
      sb.append(", ");
    }
    String name = hit.getName();
    sb.append(name);
    proposals.add(name);
    values.add(hit);
  }

  /**
   * Returns the text between the first '(' and the next ')', with a leading "DISTINCT " and all
   * backticks removed; for example, "COUNT(DISTINCT `a`)" gives "a". It returns null when either
   * parenthesis is missing.
   */
  static String extractCol(String agg) {
    int i = agg.indexOf('(');
    if (i == -1) return null;
    int j = agg.indexOf(')', i+1);
    if (j == -1) return null;
    String betweenParenthesis = agg.substring(i+1, j).trim();
    if (StringUtils.startsWithIgnoreCase(betweenParenthesis, "DISTINCT ")) {
      betweenParenthesis = betweenParenthesis.substring("DISTINCT ".length());
    }
    betweenParenthesis = betweenParenthesis.replaceAll("`", "");
    return betweenParenthesis;
  }

  @Override
  public String toString() {
    return proposal;
  }
}
