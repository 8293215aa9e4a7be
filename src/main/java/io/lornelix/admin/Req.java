/*
 * Turns one SQL statement into the grouped query requirements it holds for a given schema and set
 * of table or view names. A cheap name check filters the statement first. The statement is then
 * parsed through an SQLCache. The top-level query becomes a Req when it groups on one of the named
 * tables, and its root subqueries are examined unless optimization is ruled out. Every outcome
 * bumps a counter in the shared ReqStatistics. A statement that yields nothing is marked invalid
 * in the cache, so later getSQL calls return null for it without parsing again.
 */
package io.lornelix.admin;

import com.google.common.annotations.VisibleForTesting;

import io.lornelix.VTable;
import io.lornelix.tree.SQL;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Req extends AbstractReq {
  private final CardinalityComputer samp;

  /**
   * Wraps the full overload with a one-name set, fresh statistics and an empty log prefix.
   */
  @VisibleForTesting
  public static List<Req> getReqs(String schema, String tableName, String statement, AnalyserParameters params, CardinalityComputer samp, SQLCache sqlCache) {
    HashSet<String> names = new HashSet<>();
    names.add(tableName);
    ReqStatistics stats = new ReqStatistics();
    return getReqs(schema, names, statement, params, samp, sqlCache, stats, "");
  }
  
  public static List<Req> getReqs(String schema, Set<String> tableAndViewsName,
      String statement, AnalyserParameters params, CardinalityComputer samp, 
      SQLCache sqlCache, ReqStatistics stats, String logPrefix) {
    List<Req> vreq = new ArrayList<>();
    boolean hitViewOrTable = false;
    // This is a case-insensitive substring test, so a name also matches inside longer identifiers;
    // for example "ord" matches "orders". It only decides whether parsing is worth trying.
    for (String name : tableAndViewsName) {
      if (statement.toLowerCase().contains(name.toLowerCase())) {
        hitViewOrTable = true;
        break;
      }
    }
    // A statement that names none of the tables leaves both the statistics and the cache
    // untouched.
    if (!hitViewOrTable) {
      return Collections.EMPTY_LIST;
    }
    stats.incTableMatch();
    SQL sql = getSQL(statement, sqlCache);
    // A statement that fails to parse is counted as an error and marked invalid, so the cache
    // returns null for it from then on.
    if (sql == null || sql.error != null) {
      stats.incErrors();
      sqlCache.markAsInvalid(statement);
      return vreq;
    }
    boolean cannotOptimize = false;
    Req main = null;
    VTable sqlTable = sql.getVTable();
    if (sqlTable != null) {
      // A subquery or temporary table can never become the main Req, and it does not trigger the
      // external-table stop below.
      boolean isTemporary = sqlTable.isSubQuery() || sqlTable.isTemporaryTable();
      // The main Req needs four things at once: a matching schema name, a table name from the set,
      // a grouped query, and a non-temporary table.
      if (!isTemporary && schema.equals(sql.vtable.getSchema().getName()) && tableAndViewsName.contains(sql.vtable.getName()) && sql.isGroup) {
        main = new Req(sql, params, samp, logPrefix);
        if (main.isValid()) {
          stats.incCount();
          vreq.add(main);
        } else {
          stats.incNotValid();
        }
        // This flag is taken from the main Req even when that Req was rejected as not valid.
        cannotOptimize = main.noOptimization();
      }
      // An external table that produced no main Req stops all subquery analysis.
      if (main == null && !isTemporary && sql.vtable.isExternal()) {
        cannotOptimize = true;
      }
    }
    // Analysis ends here when optimization is ruled out or when there are no root subqueries. The
    // cache entry is marked invalid only if nothing was found.
    if (cannotOptimize || sql.getRootSubQueriesCount() == 0) {
      if (vreq.isEmpty()) {
        sqlCache.markAsInvalid(statement);
      }
      return vreq;
    }

    List<Req> subReqs = new ArrayList<>();
    for (SQL sub : sql.getRootSubQueries()) {
      // Each subquery is tested with the same criteria as the main query, except that there is no
      // temporary-table check.
      if (sub.vtable != null && schema.equals(sub.vtable.getSchema().getName()) && tableAndViewsName.contains(sub.vtable.getName()) && sub.isGroup) {
        Req r = new Req(sub, params, samp, logPrefix);
            if (r.isValid()) {
              stats.incCount();
              subReqs.add(r);
            } else {
              stats.incNotValid();
            }
        // Any matching subquery that cannot be optimized sets the flag, whether or not it was
        // valid.
        cannotOptimize |= r.noOptimization();
      }
    }
    // When the flag is set and the outer table is external, both the main Req and all subquery
    // Reqs are dropped. Otherwise the subquery Reqs are kept.
    if (cannotOptimize && sql.vtable.isExternal()) {
      vreq.remove(main);
    } else {
      vreq.addAll(subReqs);
    }
    if (vreq.isEmpty()) {
      sqlCache.markAsInvalid(statement);
    }
    return vreq;
  }
  
  @VisibleForTesting
  public static SQL getSQL(String statement) {
    return getSQL(statement, new SQLCache());
  }
  
  /**
   * The invalid mark is checked before the cached entry. A freshly parsed SQL is cached even when
   * it carries an error, and getReqs then marks it invalid.
   */
  public static SQL getSQL(String statement, SQLCache sqlCache) {
    if (sqlCache.isInvalid(statement)) {
      return null;
    }
    SQL sql = sqlCache.get(statement);
    if (sql != null) {
      return sql;
    }
    sql = SQL.create(statement, true);
    sqlCache.put(statement, sql);
    return sql;
  }

  /**
   * samp is assigned before parsePlan runs, so any call to getCardinalityComputer made during
   * parsing already sees it.
   */
  Req(SQL sql, AnalyserParameters params, CardinalityComputer samp, String logPrefix) {
    super(params);
    this.samp = samp;
    ParsedSQLPlan plan = new ParsedSQLPlan(sql);
    parsePlan(plan, params, samp, logPrefix);
  }

  /**
   * Returns true when the query reads no columns at all. On a joined table it returns true only if
   * every column id maps to a join-key field. For example, ids {2,5} where field 5 is not a join
   * key give false. A table without a join always gives false.
   */
  @Override
  protected boolean isFullIndex(AbstractSQLPlan sql) {
    int[] columns = ((ParsedSQLPlan) sql).getSql().columnIds;
    if (columns.length == 0) {
      return true;
    }
    if (sql.getTable() != null && sql.getTable().hasJoin()) {
      for (int c : columns) {
        if (!sql.getTable().valFields[c].isJoinKey()) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  @Override
  protected CardinalityComputer getCardinalityComputer() {
    return samp;
  }

}
