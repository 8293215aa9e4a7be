/*
 * Hooks the parser calls while building a query over a table. When that table is a view, they
 * merge the view's own SQL into the query. The view's where is ANDed in, its group by expressions
 * are returned, its order by is copied with names remapped, and its limit caps the query's. Result
 * columns are resolved to the view's expressions. colsAlias is filled by onParseResultColumn and
 * read by onOrderBy, so result columns must be parsed before the order by. For any table that is
 * not a view, build returns DoNothing, whose hooks leave the query unchanged.
 */
package io.lornelix.tree;

import com.foundationdb.sql.StandardException;
import com.foundationdb.sql.parser.AllResultColumn;
import com.foundationdb.sql.parser.ResultColumn;

import io.lornelix.AbstractTable;
import io.lornelix.Field;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.View;
import io.lornelix.tree.parsers.HAggregatesData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Add possibility to build query parsers for views in the query tree.
 *
 */
public class ParserSelectHook {

  private View view;
  /**
   * Maps each output column name to the tree chosen for it, one entry per parsed non-star result
   * column.
   */
  private HashMap<String, Tree> colsAlias = new HashMap<>();

  public static ParserSelectHook build(final AbstractTable table) {
    if (table.isView()) {
      return new ParserSelectHook((View) table);
    }
    // DoNothing passes a null view, and every one of its overrides avoids touching the view.
    return new DoNothing();  
  }

  public ParserSelectHook(final View view) {
    this.view = view;
  }

  /**
   * Concatenate the where clause of a view with the query to search
   *
   * @return the tree
   * @throws StandardException the standard exception
   */
  public Tree onWhereClause(final Tree whereParam) throws StandardException {
    final SQL sql = view.getSQL();
    Tree where = whereParam;
    // The view's where is added only when it has a tree. Otherwise the query's where comes back
    // unchanged.
    if (sql.getWhere().getTree() != null) {
      where = Parser.addWhere(where, sql.getWhere().getTree());
    }

    return where;
  }

  /**
   * Concatenate the group by clause of a view with the query to search
   * 
   * @throws StandardException
   *
   */
  public List<Tree> onGroupBy(final SQL sql, final GroupBy group) throws StandardException {
    // Only the view's group by trees are returned. The view's matching group expressions are
    // appended to group by index, so the two stay aligned.
    final Tree[] viewGroupBy = view.getSQL().groupBy;
    final ArrayList<Tree> groupBy = new ArrayList<>();
    if (viewGroupBy != null) {
      for (int i = 0; i < viewGroupBy.length; i++) {
        groupBy.add(viewGroupBy[i]);
        group.add(view.getSQL().getGroup().getExpression(i));
      }
    }
    return groupBy;
  }

  /**
   * Replace the order by clause of query to search by the one on the view
   * 
   * @throws StandardException
   *
   */
  public List<SQL.Order> onOrderBy(final Parser parser, final List<String> selectName, final List<SQL.Type> selectType, final List<Boolean> selectDim,
      final List<Tree> select) throws StandardException {
    final List<SQL.Order> result = new ArrayList<>();
    HashMap<String, String> revAliasMapping = new HashMap<String, String>();

    // Builds a reverse map from the underlying field name to the alias it was selected under. If
    // two aliases share a field, the one visited last in HashMap order wins.
    for (Map.Entry<String, Tree> entry : colsAlias.entrySet()) {
      final Field field = entry.getValue().getField();
      if (field != null) {
        revAliasMapping.put(field.getName(), entry.getKey());
      }
    }

    if (view.getSQL().hasOrderBy()) {
      for (int i = 0; i < view.getSQL().orders.length; i++) {
        SQL.Order orderBy = view.getSQL().orders[i];
        orderBy = (SQL.Order) orderBy.clone();
        // Each order is cloned before asName is changed, so the view's own SQL stays as it was.
        // The name becomes the query alias if the field was selected under one, and otherwise the
        // view's public column name. For example, if the view orders by amt and the query selected
        // amt AS total, the name becomes total.
        final String fromAlias = revAliasMapping.get(orderBy.asName);
        
        if (fromAlias == null) {
          final String fromColMapping = view.getColMapping(orderBy.asName);
          orderBy.asName = fromColMapping;
        } else {
          orderBy.asName = fromAlias;
        }
        parser.buildOrder(orderBy, selectName, selectType, selectDim, select);
        result.add(orderBy);
      }
    }
    return result;
  }

  /**
   *
   * Parse a result column to take into account a view The column can only belong
   * to the view and must have a mapping when we switch from backend name to
   * public name.
   *
   * @return true, if on parse result column
   * @throws StandardException
   *
   */
  public boolean onParseResultColumn(final ResultColumn col, final Parser parser, final List<RefTree> vrefLeft, final List<RefTree> vrefRight,
      final Map<String, HAggregatesData> haggregates, final Set<RefTree> vrefSelect) throws StandardException {

    VTable vtable = null;
    // For a qualified column, the schema defaults to "default". If the table is not a known view,
    // the method returns false and the caller handles the column without the view.
    if (col.getExpression() != null && col.getExpression().getTableName() != null) {
      String tableNameForCol = col.getExpression().getTableName();
      String schemaNameForCol = col.getExpression().getSchemaName();
      vtable = Schemas.getVTable(schemaNameForCol == null ? "default" : schemaNameForCol, tableNameForCol);
      if (vtable == null || !vtable.isView())
        return false;

    }

    final SQL sql = view.getSQL();
    // The group flag is copied only when it is true, so a query that is already grouped stays
    // grouped.
    if (sql.isGroup) {
      parser.sql.isGroup = sql.isGroup;
    }

    if (col instanceof AllResultColumn) {
      // A star expands to every column of the view, renamed to its public name. Each view
      // expression's references and aggregates are collected as well.
      for (int i = 0; i < sql.selectDim.length; i++) {
        parser.select.add(sql.select[i]);
        parser.selectDim.add(sql.selectDim[i]);
        parser.selectType.add(sql.selectType[i]);
        parser.selectFieldType.add(sql.selectFieldType[i]);
        parser.selectName.add(view.getColMapping(sql.selectName[i]));
        sql.select[i].getReferences(vrefLeft, vrefRight);
        sql.select[i].getAggregates(sql.vtable.getName(), haggregates, true);
      }
    } else {
      Tree tree = Parser.implicitCast(parser.parseExpression(col.getExpression(), Parser.ParseContext.GENERAL));
      // A plain column reference is swapped for the view's expression at that field's position. A
      // field the view does not know leads to false.
      if (tree instanceof RefTree && tree.getField() != null) {
        final Integer position = view.getFieldPosition(tree.getField().getName());
        if (position == null) {
          return false;
        }

        tree = sql.select[position];
      }
      String colName = parser.handleFieldForSelect(col.getName(), tree, vrefLeft, vrefRight, haggregates, vrefSelect);
      colsAlias.put(colName, tree);
    }

    return true;
  }

  /**
   * Take into account the limit of the view
   * 
   * @param sql
   * @throws StandardException
   *
   */
  public boolean onLimit(final SQL sql) throws StandardException {

    final SQL viewSql = view.getSQL();
    if (viewSql.hasLimit()) {
      // -1 means the query has no limit. For example, a view limit of 100 with a query limit of 10
      // gives 10, and a query limit of -1 gives 100. The method returns true only when the view
      // has a limit.
      if (sql.limit != -1) {
        sql.limit = Math.min(viewSql.limit, sql.limit);
      } else {
        sql.limit = viewSql.limit;
      }

      return true;
    }

    return false;
  }
  
  /**
   * Base for hooks that have no view. Every hook is overridden to leave the query unchanged and to
   * report false or an empty list.
   */
  private static abstract class AbstractParserSelectHook extends ParserSelectHook {

    public AbstractParserSelectHook() {
      super(null);
    }

    @Override
    public boolean onLimit(SQL sql) {
      return false;
    }
    
    @Override
    public Tree onWhereClause(Tree where) {
      return where;
    }

    @Override
    public List<Tree> onGroupBy(SQL sql, GroupBy group) {
      return new ArrayList<Tree>(0);
    }

    @Override
    public List<SQL.Order> onOrderBy(Parser parser, List<String> selectName, List<SQL.Type> selectType, List<Boolean> selectDim, List<Tree> select) throws StandardException {
      return new ArrayList<SQL.Order>(0);
    }

    @Override
    public boolean onParseResultColumn(ResultColumn col, Parser parser, List<RefTree> vrefLeft, List<RefTree> vrefRight, Map<String, HAggregatesData> haggregates, Set<RefTree> vrefSelect) throws StandardException {
      return false;
    }

  }
  
  private static final class DoNothing extends AbstractParserSelectHook {
//    Nothing to do here
  }
  
}
