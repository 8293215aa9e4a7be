/*
 * Exercises SQL.create and Parser against a table lxparse.sales and a dimension table
 * lxparse.regions, both created once for the class. Statements are checked for the operation and
 * parts they parse to, and for the error they keep instead of throwing. Expressions are checked
 * for the types that implicit casts give them. Joins and group by are checked for how columns map
 * onto tables and results.
 */
package io.lornelix.tree;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.Field;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.server.Cluster;
import io.lornelix.server.PartitionManager;

import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Statements parsed into their SQL: operation and parts, errors, expressions, joins, group by.
 */
class ParserTest {

  @TempDir
  static Path warehouse;

  @BeforeAll
  static void tables() throws Exception {
    // Backslashes become forward slashes, so the warehouse path has one form on every platform.
    WarehouseConfiguration.getInstance().setDirectory(warehouse.toString().replace('\\', '/'));
    // Before any table is created, the host is set up as primary master of a one-node localhost
    // cluster with one partition per node.
    Cluster.getInstance().getHost().setPrimaryMaster(true);
    Cluster.getInstance().getNodes().setupTestNodes(new String[] {"localhost"});
    PartitionManager.resetNbPartsByNode(1);
    // The default schema is added only when it is absent, while lxparse is always added.
    if (Schemas.getDefault() == null) {
      Schemas.add(Schemas.DEFAULT_NAME, "admin", "CREATE SCHEMA default");
    }
    Schemas.add("lxparse", "admin", "CREATE SCHEMA lxparse");
    create("CREATE TABLE lxparse.sales (region STRING, qty INT, price DOUBLE, k INT)");
    create("CREATE DIMENSION TABLE lxparse.regions (k INT, label STRING)");
  }

  private static SQL parse(String statement) {
    return SQL.create(statement, null, false, "admin", true, null);
  }

  private static void create(String statement) throws Exception {
    SQL sql = parse(statement);
    // The error text doubles as the assertion message, so a failed create shows why it failed.
    assertNull(sql.getError(), sql.getError());
    sql.getVTable().create("admin", statement);
  }

  @Test
  void statementsParseToTheirOperation() {
    assertEquals(SQL.Operation.CREATE_SCHEMA, parse("CREATE SCHEMA lxother").getOperation());
    SQL use = parse("USE lxparse");
    assertEquals(SQL.Operation.USE, use.getOperation());
    assertEquals("lxparse", use.getSchema());
    // FORCE is kept as the statement's modifier and is not folded into the operation.
    SQL commit = parse("COMMIT TABLE lxparse.sales FORCE");
    assertEquals(SQL.Operation.COMMIT, commit.getOperation());
    assertEquals(SQL.OperationModifier.FORCE, commit.getModifier());
    assertEquals("sales", commit.getVTable().getName());
    for (String op : new String[] {"ROLLBACK", "TRUNCATE", "COMPACT"}) {
      // Backquoted names are accepted, and each keyword matches the name of its Operation
      // constant.
      SQL sql = parse(op + " TABLE `lxparse`.`sales`");
      assertEquals(SQL.Operation.valueOf(op), sql.getOperation(), op);
      assertEquals("sales", sql.getVTable().getName());
    }
    assertEquals(SQL.Operation.DROP_ANALYTICS, parse("DROP ANALYTICS lxparse.sales").getOperation());
    SQL memory = parse("SHOW MEMORY ALL");
    // SHOW comes back in lower case, with the target in showOp and the argument in getShowOpLike.
    assertEquals("memory", memory.showOp);
    assertEquals("all", memory.getShowOpLike());
    SQL tables = parse("SHOW TABLES IN lxparse");
    assertEquals(SQL.Operation.SHOW, tables.getOperation());
    assertEquals("lxparse", tables.getSchema());
    assertEquals(SQL.Operation.DESCRIBE, parse("DESCRIBE lxparse.sales").getOperation());
    assertEquals("v", parse("SET query.max=v").getEntryToSet().getValue());
    SQL insert = parse("INSERT INTO TABLE lxparse.sales VALUES ('eu', 2, 1.5, 1)");
    // INSERT with VALUES parses as a LOAD whose data holds one entry for the one row given.
    assertEquals(SQL.Operation.LOAD, insert.getOperation());
    assertEquals(1, insert.getLoadParameters().getData().size());
    SQL load = parse("LOAD DATA INPATH '" + warehouse.toString().replace('\\', '/') + "' INTO TABLE lxparse.sales");
    assertEquals(SQL.Operation.LOAD, load.getOperation());
    assertNull(load.getError(), load.getError());
    SQL addIndex = parse("ALTER TABLE lxparse.sales ADD INDEX (region, SUM(qty))");
    assertEquals(SQL.Operation.ADD_INDEX, addIndex.getOperation(), addIndex.getError());
    // ADD INDEX names a new table of the VTable, reachable through getNameInsert. DROP INDEX with
    // that name resolves to the same table.
    assertEquals(addIndex.getTableToInsert(), addIndex.getVTable().getTable(addIndex.getNameInsert()));
    SQL dropIndex = parse("ALTER TABLE lxparse.sales DROP INDEX " + addIndex.getNameInsert());
    assertEquals(SQL.Operation.DROP_INDEX, dropIndex.getOperation());
    assertEquals(addIndex.getTableToInsert(), dropIndex.getTable());
    SQL delete = parse("DELETE FROM lxparse.sales WHERE region = 'eu'");
    assertEquals(SQL.Operation.DELETE, delete.getOperation());
    // DELETE yields one delete entry for each table of the VTable.
    assertEquals(delete.getVTable().getTables().size(), delete.getDeletes().length);
    assertEquals(SQL.Operation.DROP, parse("DROP TABLE lxparse.sales").getOperation());
    // DROP SCHEMA IF EXISTS on a schema that does not exist parses to NONE rather than to an
    // error.
    assertEquals(SQL.Operation.NONE, parse("DROP SCHEMA IF EXISTS lxnone").getOperation());
  }

  @Test
  void errorsAreKeptInTheStatement() {
    // Each case has its own cause: a misspelled keyword, an unknown column that the message names,
    // a missing table, COMMIT without TABLE and with an extra word, and an aggregate in WHERE.
    assertNotNull(parse("SELEC region FROM lxparse.sales").getError());
    assertTrue(parse("SELECT nope FROM lxparse.sales").getError().contains("nope"));
    assertNotNull(parse("SELECT * FROM lxparse.missing").getError());
    assertNotNull(parse("COMMIT lxparse.sales NOW").getError());
    assertNotNull(parse("SELECT region FROM lxparse.sales WHERE SUM(qty) > 1").getError());
    // Passing an Operation that does not match the statement, CREATE for a COMMIT, also leaves an
    // error.
    assertNotNull(SQL.create("COMMIT lxparse.sales", Collections.emptyList(), false, "admin", true, null,
        SQL.Operation.CREATE).getError());
  }

  @Test
  void expressionsGetImplicitCasts() throws Exception {
    VTable sales = Schemas.getVTable("lxparse", "sales");
    Parser parser = new Parser(sales);
    // Comparing the INT column with a string literal turns the literal into a number and makes the
    // comparison LONG.
    BoolEqual eq = (BoolEqual) Parser.implicitCast(parser.parseExpression("qty = '5'", sales));
    assertTrue(eq.op2 instanceof ValNum);
    assertEquals(SQL.Type.LONG, eq.type);
    assertEquals(SQL.Type.DOUBLE, ((OpTree) Parser.implicitCast(parser.parseExpression("qty < price", sales))).type);
    // Multiplication binds first, so 1 + 6 gives 7. A constant needs no row, hence the null
    // argument.
    assertEquals(7, parser.parseExpression("1 + 2 * 3", sales).evalLong(null));
    // Dividing an integer column gives a DOUBLE, not an integer quotient.
    assertEquals(SQL.Type.DOUBLE, parser.parseExpression("qty / 2", sales).getType());
    Tree cast = parser.parseExpression("CAST(region AS INT)", sales);
    assertTrue(cast instanceof OpCast);
    assertEquals(Field.Type.INT, cast.getFieldType());
    // unhex reads pairs of hex digits as bytes: 41 and 42 give "AB".
    assertEquals("AB", parser.parseExpression("unhex('4142')", sales).evalStr(null).toString());
    assertEquals(SQL.Type.STRING, parser.parseExpression("CASE WHEN qty > 1 THEN 'n' ELSE 'o' END", sales).getType());
  }

  @Test
  void joinKeepsItsOnClause() {
    SQL sql = parse("SELECT s.region, r.label FROM lxparse.sales s JOIN lxparse.regions r ON s.k = r.k");
    assertNull(sql.getError(), sql.getError());
    assertTrue(sql.hasJoin());
    assertEquals(1, sql.getJoins().length);
    Join join = sql.getJoins()[0];
    assertEquals("regions", join.getTableName());
    assertEquals("sales", ((RefTree) join.getLeftCols().get(0)).getTableName());
    assertEquals("regions", ((RefTree) join.getRightCols().get(0)).getTableName());
    // Join identifiers show where a column comes from: -1 for the FROM table and 0 for the first
    // joined table.
    assertEquals(-1, ((RefTree) sql.select[0]).getJoinIdentifier());
    assertEquals(0, ((RefTree) sql.select[1]).getJoinIdentifier());
  }

  @Test
  void groupByWithAggregates() {
    SQL sql = parse("SELECT region, SUM(qty) AS total, COUNT(*) FROM lxparse.sales WHERE price > 1"
        + " GROUP BY region ORDER BY total DESC LIMIT 3");
    assertNull(sql.getError(), sql.getError());
    assertTrue(sql.isGroup());
    // selectDim marks which selected columns are group-by dimensions: region is, while SUM and
    // COUNT are not.
    assertArrayEquals(new boolean[] {true, false, false}, sql.selectDim);
    assertEquals(1, sql.getGroup().size());
    assertEquals(2, sql.results.size());
    // SUM over the INT column qty gives LONG.
    assertEquals(SQL.Type.LONG, sql.getSelectType(1));
    assertEquals(3, sql.getLimit());
    // ORDER BY total resolves through the alias to select index 1, and DESC makes isAsc false.
    assertEquals(1, sql.getOrders()[0].isel);
    assertFalse(sql.getOrders()[0].isAsc);
    assertNotNull(sql.getTable());
    assertNotNull(sql.getWhere().getDimensions());
    assertTrue(sql.dimIds.length >= 2);
    SQL hidden = parse("SELECT SUM(qty) FROM lxparse.sales GROUP BY region");
    // A group-by column that is not selected is still tracked, at index 1 after the one selected
    // column. It is kept out of the one-column result schema.
    assertEquals(Collections.singletonList(1), hidden.getMaskGroupByColumns());
    assertEquals(1, hidden.getResultSchema().length);
  }
}
