/*
 * Builds the owner parser's list of Join entries from a parsed FROM list and fixes the statement's
 * starting table. createJoins drives the work: it walks the first FROM item's join tree to collect
 * JoinNode instances and the leftmost table into the start and nodes fields, creates a Join per
 * relevant side of each node, sets the select table, alias and index hint, then handles
 * comma-separated FROM items. After that it runs JoinExchange, adds joins declared by table
 * filters, and parses every stored ON clause. The start and nodes fields are never reset, so each
 * instance is built for a single createJoins call.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;
import com.foundationdb.sql.parser.FromBaseTable;
import com.foundationdb.sql.parser.FromList;
import com.foundationdb.sql.parser.FromSubquery;
import com.foundationdb.sql.parser.FromTable;
import com.foundationdb.sql.parser.FullOuterJoinNode;
import com.foundationdb.sql.parser.HalfOuterJoinNode;
import com.foundationdb.sql.parser.IndexHintList;
import com.foundationdb.sql.parser.IndexHintNode;
import com.foundationdb.sql.parser.JoinNode;
import com.foundationdb.sql.parser.ResultSetNode;
import com.foundationdb.sql.parser.TableName;

import io.lornelix.AbstractTable;
import io.lornelix.Field;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.View;
import io.lornelix.tree.Join;
import io.lornelix.tree.Parser;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.SQL;
import io.lornelix.tree.TableAlias;
import io.lornelix.tree.Tree;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JoinPlanBuilder {
  private static final Logger LOGGER = LogManager.getLogger(JoinPlanBuilder.class);

  private final Parser owner;
  private final SQL sql;

  /**
   * Leftmost table of the first FROM item, set once by findJoinNodes or buildJoinNodes and later
   * treated as the main table.
   */
  private FromTable start;
  /**
   * JoinNode instances in the order findJoinNodes records them. initAllJoins turns them into
   * Joins, and createJoins returns this same list.
   */
  private final List<JoinNode> nodes = new ArrayList<>();

  public JoinPlanBuilder(final Parser owner) {
    this.owner = owner;
    sql = owner.getSql();
  }

  /**
   * A subquery start returns early with the VTable that createJoins stored as user data, so alias,
   * index hint and alias registration apply only to named tables.
   */
  private void setUpFromTable() throws StandardException {
    if (start instanceof FromSubquery) {
      final VTable table = (VTable) start.getUserData();
      owner.setSelectTable(table);
      return;
    }
    final TableName origTableName = start.getOrigTableName();
    // A start with no original table name passes a null table to setSelectTable.
    final VTable table = origTableName != null ? owner.getVTable(origTableName.getSchemaName(), origTableName.getTableName()) : null;
    owner.setSelectTable(table);

    if (start.getCorrelationName() != null) {
      sql.setFromAlias(new TableAlias(sql.vtable, start.getCorrelationName()));
    }

    useIndex(sql.vtable, start);

    // The correlation name is passed even when null.
    owner.addAlias(start.getCorrelationName(), sql.vtable);
  }

  /**
   * Only element 0 of the FromList is walked as explicit JOIN syntax. The remaining elements go to
   * parseOldJoin.
   */
  public List<JoinNode> createJoins(final FromList node) throws StandardException {
    final FromTable from = node.get(0);


    buildJoinNodes(from);

    // A subquery start is parsed only when no VTable is cached in its user data. The cached table
    // makes initJoinWithFromTable return null for it, so it never becomes a Join.
    if (start instanceof FromSubquery) {
      VTable table = (VTable) start.getUserData();
      if (table == null) {
        final VTable vt = owner.parseSubQuery((FromSubquery) start, false);
        start.setUserData(vt);
      }
    }
    initAllJoins();

    setUpFromTable();

    // More than one FROM element means comma syntax, e.g. "FROM a, b" has size 2.
    final boolean oldSyntax = node.size() > 1;
    if (oldSyntax) {
      parseOldJoin(node);
    }

    // JoinExchange runs only after joins from both syntaxes are in owner.getJoins() and the main
    // table is set.
    final JoinExchange optim = new JoinExchange(owner, sql, start);
    optim.checkOptimize();


    addJoinFilters();

    // Each Join's raw ON node is parsed here. A null parse result makes setJoinClause mark the
    // join as a cross join.
    for (final Join j : owner.getJoins()) {
      setJoinClause(j, owner.parseExpression(j.getJoinClause(), Parser.ParseContext.ON_CLAUSE));
    }
    return nodes;
  }

  /**
   * A root that is not a JoinNode adds nothing to nodes and becomes start itself, e.g. "FROM t".
   */
  private void buildJoinNodes(final ResultSetNode root) {
    findJoinNodes((FromTable) root);
    if (start == null) {
      start = (FromTable) root;
    }
  }

  /**
   * A node with a join only on its left is recorded and then its left child is searched. A node
   * with a join only on its right is recorded, and its base-table left side may become start. A
   * node with joins on both sides is not recorded itself, only its children. A node with no nested
   * join is recorded and its left side becomes start if unset. Example: (a JOIN b) JOIN c records
   * the outer node, then the inner node, and start becomes a.
   */
  private void findJoinNodes(final FromTable node) {
    if (!(node instanceof JoinNode))
      return;
    boolean subJoin = false;
    final JoinNode joinNode = (JoinNode) node;
    final boolean joinOnLeft = joinNode.getLeftResultSet() instanceof JoinNode;
    final boolean joinOnRight = joinNode.getRightResultSet() instanceof JoinNode;
    if (joinOnLeft) {
      if (!joinOnRight) {
        nodes.add(joinNode);
      }
      findJoinNodes((FromTable) joinNode.getLeftResultSet());
      subJoin = true;
    }
    if (joinOnRight) {
      if (!joinOnLeft) {
        nodes.add(joinNode);
        if (start == null && joinNode.getLeftResultSet() instanceof FromBaseTable) {
          start = (FromBaseTable) joinNode.getLeftResultSet();
        }
      }
      findJoinNodes((FromTable) joinNode.getRightResultSet());
      subJoin = true;
    }
    if (!subJoin) {
      nodes.add(joinNode);
      if (start == null) {
        start = (FromTable) joinNode.getLeftResultSet();
      }
    }
  }

  /**
   * Joins are appended to owner.getJoins() in the order of nodes.
   */
  private void initAllJoins() throws StandardException {
    for (final JoinNode j : nodes) {
      walkThroughJoinNode(j, owner.getJoins());
    }
  }

  /**
   * Returns null for a subquery whose VTable is already cached and for any FromTable that is
   * neither a subquery nor a base table. Base-table schema and table names are lowercased, a
   * missing schema falls back to the current schema, and a view is expanded through parseView.
   * Only base-table aliases are registered with the owner.
   */
  private Join initJoinWithFromTable(final FromTable fromTable, final boolean isInnerJoin) throws StandardException {
    final Join join = new Join();
    join.setIsInner(isInnerJoin);

    if (fromTable instanceof FromSubquery) {
      VTable table = (VTable) fromTable.getUserData();
      if (table != null) {
        return null;
      }

      table = owner.parseSubQuery((FromSubquery) fromTable, true);
      join.setTable(table);

      if (!StringUtils.isEmpty(fromTable.getCorrelationName())) {
        join.setAlias(new TableAlias(table, fromTable.getCorrelationName()));
      }
      fromTable.setUserData(table);
      return join;
    } else if (fromTable instanceof FromBaseTable) {
      final FromBaseTable fromBase = (FromBaseTable) fromTable;
      String schemaName = fromBase.getOrigTableName().getSchemaName();
      schemaName = schemaName == null ? owner.getCurrentSchema().getName() : schemaName.toLowerCase();
      VTable vt = owner.getVTable(schemaName, fromBase.getOrigTableName().getTableName().toLowerCase());
      if (vt.isView()) {
        vt = owner.parseView((View) vt, fromBase.getCorrelationName(), true);
      }
      join.setTable(vt);

      final VTable current = join.getVTable().orElse(null);
      if (current != null && !StringUtils.isEmpty(fromBase.getCorrelationName())) {
        final TableAlias tAlias = new TableAlias(current, fromBase.getCorrelationName());
        join.setAlias(tAlias);
        owner.addAlias(tAlias);
      }

      return join;
    }
    return null;
  }

  /**
   * These nodes can be:
   * - JoinNode
   * - HalfOuterJoinNode
   * - FullOuterJoinNode
   */
  private void walkThroughJoinNode(final JoinNode node, final List<Join> results) throws StandardException {
    // A plain JoinNode is inner. A left HalfOuterJoinNode is outer. Right outer and full outer
    // joins stop parsing with a StandardException.
    boolean isInnerJoin = true;
    if (node instanceof HalfOuterJoinNode) {
      isInnerJoin = false;
      if (((HalfOuterJoinNode) node).isRightOuterJoin()) {
        throw new StandardException("Right joins are currently not supported.");
      }
    }
    if (node instanceof FullOuterJoinNode) {
      throw new StandardException("Full outer joins are currently not supported.");
    }

    lookFor(node, results, isInnerJoin);
  }

  /**
   * The right side is tried first. The left side yields a Join only when it is a subquery, because
   * a left base table is either start or already covered and is only registered as an alias. If
   * neither side yields a Join, the right side is itself a join (or a cached subquery), and its
   * leftmost table is used instead, e.g. a JOIN (b JOIN c) uses b.
   */
  private void lookFor(final JoinNode node, final List<Join> results, final boolean isInnerJoin) throws StandardException {
    Join j = lookForFromJoinTable(node, node.getRightResultSet(), results, isInnerJoin);

    lookForTableAliases(node.getLeftResultSet());

    if (node.getLeftResultSet() instanceof FromSubquery) {
      Join subq = createJoin(node, (FromSubquery) node.getLeftResultSet(), results, isInnerJoin);
      if (subq != null) {
        j = subq;
      }
    }

    if (j == null) {
      final ResultSetNode joinTable = getLeftMostTable(node.getRightResultSet());
      lookForFromJoinTable(node, joinTable, results, isInnerJoin);
      lookForTableAliases(node.getRightResultSet());
    }
  }

  /**
   * Follows left children down through nested joins. A non-join input is returned unchanged.
   */
  public ResultSetNode getLeftMostTable(final ResultSetNode node) {
    if (node instanceof JoinNode) {
      return getLeftMostTable(((JoinNode) node).getLeftResultSet());
    }
    return node;
  }

  /**
   * Looks the table up through Schemas directly, and registers the alias only when the result is a
   * VTable. Nodes that are not base tables are ignored.
   */
  private void lookForTableAliases(final ResultSetNode node) throws StandardException {
    if (!(node instanceof FromBaseTable)) {
      return;
    }
    final FromBaseTable fromBase = (FromBaseTable) node;
    String schemaName = fromBase.getOrigTableName().getSchemaName();
    schemaName = schemaName == null ? owner.getCurrentSchema().getName() : schemaName.toLowerCase();
    final AbstractTable vt = Schemas.getTable(schemaName, fromBase.getOrigTableName().getTableName().toLowerCase());
    if (vt != null && vt instanceof VTable) {
      owner.addAlias(fromBase.getCorrelationName(), (VTable) vt);
    }
  }

  /**
   * Nested joins and other node types yield null so that the caller can fall back to another
   * table.
   */
  private Join lookForFromJoinTable(final JoinNode jnode, final ResultSetNode node, final List<Join> results, final boolean isInnerJoin) throws StandardException {
    if (!(node instanceof FromBaseTable)
        && !(node instanceof FromSubquery)) {
      return null;
    }

    return createJoin(jnode, (FromTable) node, results, isInnerJoin);
  }

  /**
   * Only the raw ON node is stored here. createJoins parses it later, once all tables and aliases
   * are known.
   */
  private Join createJoin(final JoinNode jnode, final FromTable node, final List<Join> results, final boolean isInnerJoin) throws StandardException {
    final Join result = initJoinWithFromTable(node, isInnerJoin);
    if (result == null) {
      return null;
    }

    result.setJoinClause(jnode.getJoinClause());

    results.add(result);
    return result;
  }

  /**
   * Elements 1 to n-1 are processed, and mixing JOIN with comma syntax is rejected. The first
   * element that resolves while sql.vtable is null becomes the main table. Each later element
   * becomes an inner, old-format Join without an ON clause. These Joins are appended after the
   * loop, so they follow those created by initAllJoins.
   */
  private void parseOldJoin(final FromList node) throws StandardException {
    sql.setOldJoinSyntax();
    final ArrayList<Join> vjoins = new ArrayList<>();

    for (int n = 1; n < node.size(); n++) {
      if (node.get(n) instanceof JoinNode) {
        throw new StandardException("Join with multiple syntax isn't supported yet. You can only use JOIN or WHERE syntax");
      }
      final String alias = node.get(n).getCorrelationName();
      VTable vtable;
      if (node.get(n) instanceof FromSubquery) {
        vtable = (VTable) node.get(n).getUserData();
        if (vtable == null) {
          vtable = owner.parseSubQuery((FromSubquery) node.get(n), true);
          node.get(n).setUserData(vtable);
        }
      } else {
        // An element with no original name resolves to a null table, which still produces a Join
        // when a main table exists.
        final String name = node.get(n).getOrigTableName() != null ? node.get(n).getOrigTableName().getFullTableName() : null;
        vtable = name != null ? owner.parseTableName(name) : null;
        if (vtable != null && vtable.isView()) {
          vtable = owner.parseView((View) vtable, alias, true);
        }
      }

      if (sql.vtable == null) {
        sql.vtable = vtable;
      } else {
        final Join join = new Join();
        vjoins.add(join);

        join.setIsOldFormat(true);
        join.setIsInner(true);
        join.setTable(vtable);
        if (alias != null)
          join.setAlias(new TableAlias(vtable, alias));
      }
      owner.addAlias(alias, vtable);
    }

    // Falls back to element 0's name when no element set a main table.
    if (sql.vtable == null)
      sql.vtable = owner.parseTableName(node.get(0).getOrigTableName().getFullTableName());

    //Gets the trees from the old join syntax
    for (final Join join : vjoins)
      owner.getJoins().add(join);
  }

  /**
   * Sets sql.hasJoin even for cross joins. A non-null tree generates the ON clause against the
   * main table and is split by listJoinAnd into left and right column lists. Each reference in the
   * right columns is then resolved to a Field of this join's table.
   */
  public void setJoinClause(final Join join, final Tree joinTree) throws StandardException {
    sql.hasJoin = true;
    if (joinTree == null) {
      join.setIsCross(true);
      return;
    }
    join.setIsCross(false);
    join.setJoinTree(joinTree);

    join.generatetOnClause(sql.vtable);

    final VTable current = join.getVTable().orElse(null);

    // indexOf gives -1 for a Join not yet in owner.getJoins(), as in parseJoinFilter, which adds
    // its Join only afterward.
    if (!owner.listJoinAnd(joinTree, join.getLeftCols(), join.getRightCols(), join.getTableName(), join.getSchemaName(), owner.getJoins().indexOf(join))) {
      throw new StandardException("Join clauses support only AND/EQUAL operators");
    }
    final ArrayList<RefTree> vrefs = new ArrayList<>();
    // The same list is passed for both categories, so all references end up in vrefs.
    for (final Tree tree : join.getRightCols())
      tree.getReferences(vrefs, vrefs);

    // Without a join table, references are marked with -1 and left unresolved.
    if (current == null) {
      for (final RefTree ref : vrefs)
        ref.setJoinIdentifier(-1);
      return;
    }

    // The subquery table is rebuilt first so that columns referenced only by this join can be
    // resolved below.
    recreateSubQueryTableIfNeeded(current, vrefs);

    for (final RefTree ref : vrefs) {
      ref.setJoinIdentifier(-1);
      // The first physical table is preferred for lookup. The VTable itself is used when it has
      // none.
      Table t = current.tables.isEmpty() ? null : current.tables.get(0);

      Field f = t != null ? t.getField(ref) : current.getField(ref);
      if (f != null) {
        ref.field = f;
        ref.type = SQL.getType(f.type);
      }

      if (ref.field == null) {
        // As a fallback, the first field that the join table resolves from any of its references
        // in either column list is used.
        final List<RefTree> joined = lookFor(current, join);
        for (final RefTree rt : joined) {
          f = current.getField(rt);
          if (f != null) {
            ref.field = f;
            ref.type = SQL.getType(f.type);
            break;
          }
        }
      }
    }
  }

  /**
   * Only subquery tables are rebuilt. References naming this table that it cannot resolve are
   * combined with the fields of its first table into a new, created sub table. If nothing is
   * missing, the table is left as is.
   */
  private void recreateSubQueryTableIfNeeded(final VTable joinTable, final ArrayList<RefTree> refs) throws StandardException {
    if (!joinTable.isSubQuery()) {
      return;
    }

    final List<Field> fields = new ArrayList<>();
    refs.stream().filter(f -> joinTable.getField(f) == null).filter(f -> f.getTableName().equals(joinTable.getName()))
        .forEach(f -> fields.add(f.getField()));
    if (!fields.isEmpty()) {
      Table previous = joinTable.getTables().get(0);
      fields.addAll(previous.getFields());
      final Table subTable = joinTable.createSubQueryTable(fields);
      subTable.create();

      joinTable.getSubQuery().setSubTable(subTable);
    }
  }

  /**
   * References are matched to the table by name only, left columns before right. Items that are
   * not RefTree are skipped.
   */
  private List<RefTree> lookFor(final VTable t, final Join j) {
    final List<RefTree> list = new ArrayList<>();

    for (final Tree item : j.getLeftCols()) {
      if (item instanceof RefTree) {
        final RefTree r = (RefTree) item;
        if (r.getVTable().getName().equals(t.getName())) {
          list.add(r);
        }
      }
    }

    for (final Tree item : j.getRightCols()) {
      if (item instanceof RefTree) {
        final RefTree r = (RefTree) item;
        if (r.getVTable().getName().equals(t.getName())) {
          list.add(r);
        }
      }
    }

    return list;
  }

  /**
   * Builds a filter Join, which is outer for any HalfOuterJoinNode and inner otherwise. The ON
   * clause is parsed before the Join is added to owner.getJoins().
   */
  private void parseJoinFilter(final JoinNode node) throws StandardException {
    final Join j = new Join();

    j.setIsFilter(true);
    j.setIsInner(!(node instanceof HalfOuterJoinNode));

    final ResultSetNode rightNode = node.getRightResultSet();
    if (rightNode instanceof FromSubquery) {
      final VTable vTable = owner.parseSubQuery((FromSubquery) rightNode, true);
      j.setTable(vTable);
    } else {
      final FromBaseTable fromBase = (FromBaseTable) rightNode;
      String schemaName = fromBase.getOrigTableName().getSchemaName();
      schemaName = schemaName == null ? owner.getCurrentSchema().getName() : schemaName;
      final VTable vt = owner.getVTable(schemaName, fromBase.getOrigTableName().getTableName());
      j.setTable(vt);

      final VTable current = j.getVTable().orElse(null);
      if (current != null) {
        owner.addAlias(fromBase.getCorrelationName(), current);
      }
    }

    setJoinClause(j, owner.parseExpression(node.getJoinClause(), Parser.ParseContext.ON_CLAUSE));

    j.setJoinClause(node.getJoinClause());
    owner.getJoins().add(j);
  }

  /**
   * Does nothing while the owner is itself parsing a filter. A failing filter join is logged and
   * marks the main table's filters as unparsed, and the loop continues with the rest.
   */
  public void addJoinFilters() throws StandardException {
    if (owner.isFilter())
      return;

    sql.vtable.parseFilters();
    for (final VTable.Filter filter : sql.getVTable().getFilters()) {
      if (filter.joins != null) {
        for (final JoinNode joinNode : filter.joins) {
          try {
            parseJoinFilter(joinNode);
          } catch (final StandardException e) {
            sql.vtable.setFiltersParsed(false);
            LOGGER.error("Error during parsing join filter " + filter.name + " from table " + sql.vtable.getFullName(), e);
          }
        }
      }
    }
  }

  /**
   * Only the first hint, and the first index in it, is used. An empty index list or an unknown
   * index name stops parsing with a StandardException. On success, sql.table is the index table
   * and select-on-index is set.
   */
  private void useIndex(final VTable vTable, final FromTable from) throws StandardException {
    if (from instanceof FromBaseTable) {
      final FromBaseTable fromBaseTable = (FromBaseTable) from;
      final IndexHintList indexHints = fromBaseTable.getIndexHints();
      if (indexHints != null && !indexHints.isEmpty()) {
        final List<String> chosenIndexes = indexHints.get(0).getIndexes();
        if (chosenIndexes == null || chosenIndexes.isEmpty()) {
          throw new StandardException("You have to choose an index from the table " + vTable);
        }

        sql.table = vTable.getTable(chosenIndexes.get(0));
        if (sql.table == null) {
          throw new StandardException("Index " + chosenIndexes.get(0) + " doesn't exists in table " + vTable);
        }
        sql.setSelectOnIndex(true);
      }
    }
  }

}
