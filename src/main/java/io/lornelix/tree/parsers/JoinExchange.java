package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;
import com.foundationdb.sql.parser.FromSubquery;
import com.foundationdb.sql.parser.FromTable;
import com.foundationdb.sql.parser.TableName;

import io.lornelix.AbstractTable;
import io.lornelix.VTable;
import io.lornelix.tree.Join;
import io.lornelix.tree.Parser;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.SQL;
import io.lornelix.tree.TableAlias;
import io.lornelix.tree.Tree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Try to change the order of the join to finish on a fact table
 *
 */
public class JoinExchange {
  private static final Logger LOGGER = LogManager.getLogger(JoinExchange.class);

  private final Parser owner;
  private final SQL sql;
  private final FromTable start;

  public JoinExchange(Parser owner, SQL sql, FromTable start) {
    this.owner=owner;
    this.sql=sql;
    this.start=start;
  }

  public void checkOptimize() throws StandardException {

    VTable vt=getStartTable();

    // Only acts when the FROM start is a temporary or dimension table and the current main table
    // is a dimension, physical temporary table or dimension subquery; otherwise the join order is
    // left alone.
    if (vt==null || (!vt.isTemporaryTable() && !vt.isDimensionTable()))
      return;

    VTable before = sql.vtable;

    if (!(before.isDimensionTable() || before.isPhysicalTemporaryTable() || before.isSubQueryDimension()))
      return;

    // We first retrieve only join with tables
    List<JoinTables> joins=owner.getJoins().stream()
        .filter(j -> j.getVTable().isPresent() && (j.getJoinClause()==null || j.isInner()))
        .map(JoinTables::new)
        .collect(Collectors.toList());

    // Nothing to do when no candidate join reaches a fact table.
    if (joins.stream().filter(j -> j.getJoinTable().isFactTable()).count()==0)
      return;

    // Retrieve tables used in join clauses
    joins.forEach(j -> j.retrieveTables(owner));

    // q keeps the chain of joins leading to the fact table
    Deque<JoinTables> q = new ArrayDeque<>();
    // q receives the intermediate joins between before and the fact join; the returned join itself
    // is not in q.
    JoinTables selected = lookForFact(before, joins, q);

    if (selected == null)
      return;

    LOGGER.info("Selected join to exchange : "+selected.toString());

    // Exchange every join of the chain, starting from the closest one
    while (!q.isEmpty()) {
      // push adds at the head, so removeLast yields the first join pushed, the one touching the
      // original table.
      JoinTables j = q.removeLast();
      LOGGER.info("Exchanging join : "+j.toString());
      // Each exchange returns the table just joined, which the next join is switched against.
      before=exchange(j, before);
    }

    // After this the fact table is the main table of the query.
    sql.vtable=exchange(selected, before);

    Optional<SQL> st = owner.getSubJoinQuery(sql.getVTable());
    // A non-dimension sub join query on the new main table is removed and optimized again under
    // that table's name.
    if (st.isPresent() && !st.get().getVTable().isDimensionTable()) {
      final SQL t = owner.removeSubJoinQuery(sql.getVTable());
      // Re-optimize the sub query
      if (t != null) {
        VTable vStart = owner.optimizeSubQuery(t, sql.getVTable().getName(), false);

        // The starting point can be modified
        if (vStart != null)
          sql.vtable = vStart;
      }
    }
  }

  /**
   * Change the order of the join
   */
  private VTable exchange(JoinTables selected, VTable before) {

    // Puts before, with its alias if any, in place of the joined table, and returns the table that
    // was joined.
    final Join j = selected.getJoin();
    final VTable exchange = selected.getJoinTable();
    Optional<TableAlias> alias = owner.getTableAlias(before);
    j.switchTable(before, alias.orElse(null));
    return exchange;
  }

  private JoinTables lookForFact(VTable before, List<JoinTables> joins, Deque<JoinTables> q) {

    // Starting from a subquery, a fact subquery is not selected directly, though it can still be
    // traversed.
    final boolean isSubquery = before.isSubQuery();

    // We first retrieve joins with the table
    List<JoinTables> deps = joins.stream()
        .filter(j -> j.isJoinOn(before))
        .collect(Collectors.toList());

    // We return the first join with a fact table
    JoinTables selected = deps.stream()
        .filter(j -> j.getJoinTable().isFactTable() && (!isSubquery || !j.getJoinTable().isSubQuery()))
        .findFirst().orElse(null);

    if (selected != null)
      return selected;

    // Then, we'll browse all joins until we find that fact
    for (JoinTables d : deps) {
      // Avoid loop
      if (q.contains(d))
        continue;

      VTable v = d.getJoinTable();
      q.push(d);
      // Depth-first: on success q is left holding the path from the start to the returned join.
      JoinTables found = lookForFact(v, joins, q);

      if (found != null)
        return found;

      // If no fact is found, the rollback is naturally processed
      q.pop();
    }

    return null;
  }

  /**
   * A subquery carries its VTable as user data; a plain table is resolved by schema and name, and
   * null when it has no original name.
   */
  private VTable getStartTable() throws StandardException {
    if (start instanceof FromSubquery)
      return (VTable)start.getUserData();
    else {
      TableName origTableName = start.getOrigTableName();
      return origTableName!=null ? owner.getVTable(origTableName.getSchemaName(), origTableName.getTableName()) : null;
    }
  }

  /**
   * Pairs a join with the tables referenced by its ON clause.
   */
  private static class JoinTables {
    private final Join join;
    private final Set<VTable> tables = new HashSet<>();

    public JoinTables(Join join) {
      this.join = join;
    }

    /**
     * If the ON clause fails to parse, the set stays empty and isJoinOn then matches no table.
     */
    public void retrieveTables(Parser p) {

      if (join.getJoinClause()==null)
        return;

      try {
        Tree t = p.parseExpression(join.getJoinClause(), Parser.ParseContext.ON_CLAUSE);
        List<RefTree> refs = new ArrayList<>();
        t.getReferences(refs, refs);
        refs.stream().map(RefTree::getVTable).forEach(tables::add);
      } catch (StandardException ignored) {
      }
    }

    @Override
    public String toString() {
      return String.join(",", tables.stream().map(AbstractTable::getName).collect(Collectors.toList()));
    }

    public Join getJoin() {
      return join;
    }

    /**
     * get() relies on checkOptimize wrapping only joins whose VTable is present.
     */
    public VTable getJoinTable() {
      return join.getVTable().get();
    }

    /**
     * A join without an ON clause counts as linked to any table.
     */
    public boolean isJoinOn(VTable v) {
      return join.getJoinClause()==null || tables.contains(v);
    }
  }
}
