package io.lornelix.admin;

import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.GenericJoin;
import io.lornelix.tree.Tree;

import java.util.List;
import java.util.Map;

/**
 * What the index analyser reads of one query: the table it ran on, the index (Table) that served
 * it, its select expressions, its filter conjuncts, its joins and its aggregates. Implemented over a
 * freshly parsed SQL (ParsedSQLPlan), over a plan recorded at execution (IncrementalSQLPlan), or
 * built by hand (StreamPrejoinComputer).
 */
public interface AbstractSQLPlan {

  /** The queried table. */
  VTable getVTable();

  /** The index that served the query, null when unknown. */
  Table getTable();

  /** The select expressions; aggregates are read from getAggregates(). */
  List<Tree> getSelect();

  /** The filter conditions, join clauses excluded. */
  List<Tree> getWhere();

  /** The joins of the query. */
  List<GenericJoin> getJoins();

  /** The aggregates over one table, keyed by their source, e.g. "SUM(`x`)". */
  Map<String, AggregateOp> getAggregates();

  /** The aggregates whose operand reads several tables, keyed by their source. */
  Map<String, AggregateOp> getMultiSourceAggregates();
}
