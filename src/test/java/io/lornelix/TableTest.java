package io.lornelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.column.Bucket;
import io.lornelix.column.BucketStats;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.server.Cluster;
import io.lornelix.server.PartitionManager;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rows of a table with a stored main index ("detail") and an aggregated index ("byregion"):
 * commit, rollback, truncate, delete, and reading back after a restart.
 */
class TableTest {

  @TempDir
  static Path warehouse;

  @BeforeAll
  static void cluster() throws Exception {
    WarehouseConfiguration.getInstance().setDirectory(warehouse.toString().replace('\\', '/'));
    Cluster.getInstance().getHost().setPrimaryMaster(true);
    Cluster.getInstance().getNodes().setupTestNodes(new String[] {"localhost"});
    PartitionManager.resetNbPartsByNode(1);
    if (Schemas.getDefault() == null) {
      Schemas.add(Schemas.DEFAULT_NAME, "admin", "CREATE SCHEMA default");
    }
    Schemas.add("lxphys", "admin", "CREATE SCHEMA lxphys");
  }

  private static VTable create(String name) throws IOException {
    String statement = "CREATE TABLE lxphys." + name + " (region STRING, qty INT, price DOUBLE,"
        + " INDEX detail (region, ALL(*)), INDEX byregion (region, SUM(qty), MAX(price)))";
    SQL sql = SQL.create(statement, null, false, "admin", true, null);
    assertNull(sql.getError(), sql.getError());
    sql.getVTable().create("admin", statement);
    return sql.getVTable();
  }

  /** Inserts the lines into every index, routed as the loaders do. */
  private static void insert(VTable vt, Object[]... lines) throws IOException {
    ValueConverter vc = new ValueConverter(false, false, false, null);
    for (Object[] line : lines) {
      for (Table t : vt.getTables()) {
        Object[] row = t.extractLine(line);
        Object[] dims = vc.extractDims(t, row);
        Object[] values = vc.extractValues(t, row);
        t.insert(PartitionManager.computePartitionIndex(dims), dims, values, null, null, 1);
      }
    }
  }

  /** region -> sum of qty, from the aggregates of byregion. */
  private static Map<String, Long> sumsFromIndex(Table t) throws IOException {
    t.loadIfNeed();
    int sum = t.haggs.get("SUM(qty)");
    Map<String, Long> sums = new TreeMap<>();
    for (Index index : t.getIndexes()) {
      for (int irow = 0; irow < index.size_vrows; irow++) {
        if (index.getCountAggregate(irow) > 0) {
          String region = index.getStr(0, index.getKeys(), index.getIndexKeyPosition(irow), 4).toString();
          sums.merge(region, index.getLongAggregate((short) sum, irow), Long::sum);
        }
      }
    }
    return sums;
  }

  /** region -> sum of qty, from the lines stored by detail. */
  private static Map<String, Long> sumsFromLines(Table t) throws IOException {
    t.loadIfNeed();
    int qty = t.getField("qty").columnId;
    Map<String, Long> sums = new TreeMap<>();
    for (Index index : t.getIndexes()) {
      index.initRowIds();
      for (Bucket bucket : index.vbuckets) {
        bucket.readLinesFastC(index, new Line(null, index), null, null, (rowId, line) -> {
          int pos = index.getIndexKeyPosition(index.getRowIdentifier(rowId));
          sums.merge(index.getStr(0, index.getKeys(), pos, 4).toString(), line.getValues().getLong(qty), Long::sum);
          return true;
        }, new BucketStats());
      }
    }
    return sums;
  }

  private static long countLines(Table t) throws IOException {
    long[] n = {0};
    for (Index index : t.getIndexes()) {
      for (Bucket bucket : index.vbuckets) {
        bucket.readLinesFastC(index, new Line(null, index), null, null, (rowId, line) -> ++n[0] > 0, new BucketStats());
      }
    }
    return n[0];
  }

  private static Map<String, Long> expected(Object... regionSums) {
    Map<String, Long> m = new TreeMap<>();
    for (int n = 0; n < regionSums.length; n += 2) {
      m.put((String) regionSums[n], ((Number) regionSums[n + 1]).longValue());
    }
    return m;
  }

  @Test
  void committedRowsAreCountedAndAggregatedAndRollbackDiscardsTheOthers() throws IOException {
    VTable vt = create("sales");
    Table detail = vt.getTable("detail");
    Table byregion = vt.getTable("byregion");
    assertTrue(detail.isMain() && detail.isNeedStore() && !byregion.isNeedStore());

    insert(vt, new Object[] {"eu", 2, 1.5}, new Object[] {"us", 3, 2.0}, new Object[] {"eu", 5, 9.0});
    assertEquals(0, byregion.getNbLines(), "invisible before commit");
    assertEquals(3, byregion.getNotCommittedRows());
    assertTrue(byregion.needCommit());
    vt.commit();
    assertEquals(3, byregion.getNbLines());
    assertEquals(3, detail.getNbLines());
    assertEquals(2, byregion.getCount(), "one row per region");
    assertEquals(expected("eu", 7, "us", 3), sumsFromIndex(byregion));
    assertEquals(sumsFromIndex(byregion), sumsFromLines(detail), "the index answers as the main table");

    insert(vt, new Object[] {"asia", 100, 1.0}, new Object[] {"eu", 100, 1.0});
    vt.rollback();
    assertEquals(3, byregion.getNbLines());
    assertEquals(2, byregion.getCount(), "a new key is dropped by rollback");
    assertEquals(expected("eu", 7, "us", 3), sumsFromIndex(byregion));
    assertEquals(expected("eu", 7, "us", 3), sumsFromLines(detail));
  }

  @Test
  void truncateAndDeleteRemoveRows() throws IOException {
    VTable vt = create("deletes");
    Table byregion = vt.getTable("byregion");
    Table detail = vt.getTable("detail");
    insert(vt, new Object[] {"eu", 2, 1.0}, new Object[] {"us", 3, 1.0}, new Object[] {"eu", 4, 1.0});
    vt.commit();

    // DELETE ... WHERE region = 'eu' on an aggregated index empties the rows, COMPACT drops them
    for (Index index : byregion.getIndexes()) {
      for (int irow = 0; irow < index.size_vrows; irow++) {
        if ("eu".equals(index.getStr(0, index.getKeys(), index.getIndexKeyPosition(irow), 4).toString())) {
          index.resetAggregates(index.getRowPosition(irow));
        }
      }
    }
    assertEquals(2, byregion.getDeletedNbLines());
    byregion.commit();
    assertEquals(1, byregion.getNbLines());
    byregion.compact();
    assertEquals(1, byregion.getCount());
    assertEquals(0, byregion.getDeletedNbLines());
    assertEquals(expected("us", 3), sumsFromIndex(byregion));

    // lines deleted in a bucket are skipped, then purged
    long lines = countLines(detail);
    int marked = 0;
    for (Index index : detail.getIndexes()) {
      for (Bucket bucket : index.vbuckets) {
        if (bucket.getCount() > 0) {
          bucket.deleteRowNum(0);
          marked++;
        }
      }
    }
    assertEquals(lines - marked, countLines(detail));
    detail.compact();
    assertEquals(lines - marked, countLines(detail));

    vt.truncate();
    assertEquals(0, byregion.getCount());
    assertEquals(0, byregion.getNbLines());
    assertTrue(sumsFromLines(detail).isEmpty());
    insert(vt, new Object[] {"us", 1, 1.0});
    vt.commit();
    assertEquals(expected("us", 1), sumsFromIndex(byregion));
  }

  @Test
  void dictionaryIdsAndDataSurviveARestart() throws IOException {
    VTable vt = create("restart");
    insert(vt, new Object[] {"eu", 2, 1.0}, new Object[] {"us", 3, 4.0}, new Object[] {"fr", 1, 2.0});
    vt.commit();
    Dictionary region = vt.getDictionaries().getDico("region");
    assertNotNull(region);
    int eu = region.getDico().getId("eu");

    VTable reloaded = new VTable("restart", vt.getSchema());
    reloaded.prefetch();
    Dictionary region2 = reloaded.getDictionaries().getDico("region");
    assertEquals(eu, region2.getDico().getId("eu"), "same id after save and load");
    assertEquals("eu", region2.getDico().getStr(eu).toString());
    Table byregion = reloaded.getTable("byregion");
    assertEquals(expected("eu", 2, "fr", 1, "us", 3), sumsFromIndex(byregion));
    assertEquals(sumsFromIndex(byregion), sumsFromLines(reloaded.getTable("detail")));
    assertEquals(3, byregion.getNbLines());
    assertEquals(vt.getTable("byregion").aggTypes[byregion.haggs.get("MAX(price)")], byregion.aggTypes[byregion.haggs.get("MAX(price)")]);
  }

  /**
   * An index added on a node that gets none of its rows still has its dictionaries: the primary
   * numbers the count-distinct values of the other nodes and lists the dictionaries read at start.
   */
  @Test
  void anIndexAddedWithoutRowsOnTheNodeKeepsItsDictionaries() throws IOException {
    VTable vt = create("added");
    SQL sql = SQL.create("ALTER TABLE lxphys.added ADD INDEX kd (region, COUNT(DISTINCT qty))", List.of("kd"), false, "admin", true, null);
    assertNull(sql.getError(), sql.getError());
    sql.getTableToInsert().validate();
    VTable restarted = new VTable("added", vt.getSchema());
    restarted.prefetch();
    assertNotNull(restarted.getDictionaries().getDico("cd$qty"));
  }

  /** Runs as node of a cluster of count nodes. */
  private static void asNode(int node, int count) {
    Cluster.getInstance().getNodes().setupTestNodes(count == 1 ? new String[] {"localhost"} : new String[] {"localhost:1", "localhost:2"});
    PartitionManager.resetNbPartsByNode(count);
    Cluster.getInstance().getHost().setHostIdentifier(node);
  }

  /**
   * As the node set by asNode, started on the table of vt, commits the words r0, r1... among the
   * first words whose partitions are its own, with qty n for rn.
   */
  private static void fillRange(VTable vt, int words, Map<String, Long> all) throws IOException {
    VTable onNode = new VTable(vt.getName(), vt.getSchema());
    onNode.prefetch();
    PartitionManager.PartitionRange range = PartitionManager.getPartitions(onNode);
    for (int n = 0; n < words; n++) {
      int ipart = PartitionManager.computePartitionIndex(new Object[] {"r" + n});
      if (ipart >= range.getFirst() && ipart <= range.getLast()) {
        insert(onNode, new Object[] {"r" + n, n, 1.0}, new Object[] {"r" + n, 0, 1.0});
        all.put("r" + n, (long) n);
      }
    }
    onNode.commit();
  }

  /**
   * Two nodes commit their partitions, each with dictionaries of its range; one node then reads
   * them all, as after the other one left: one id stands for one word in every partition, as the
   * GROUP BY merges the partitions by id. When the other node is back, both start (the table was
   * read lately), then each reads its range.
   */
  @Test
  void dictionariesOfTwoNodesAreMergedBeforeOneNodeReadsThem() throws IOException {
    try {
      asNode(0, 2);
      VTable vt = create("elastic");
      Map<String, Long> all = new TreeMap<>();
      for (int node = 0; node < 2; node++) {
        asNode(node, 2);
        fillRange(vt, 40, all);
      }
      asNode(0, 1);
      VTable restarted = new VTable("elastic", vt.getSchema());
      restarted.prefetch();
      assertTrue(restarted.isElasticMerge());
      Table byregion = restarted.getTable("byregion");
      assertEquals(all, sumsFromIndex(byregion));
      Map<Integer, String> words = new HashMap<>();
      for (Index index : byregion.getIndexes()) {
        for (int irow = 0; irow < index.size_vrows; irow++) {
          String word = index.getStr(0, index.getKeys(), index.getIndexKeyPosition(irow), 4).toString();
          int id = index.getDicos()[0].getDico().getId(word);
          assertEquals(word, words.computeIfAbsent(id, k -> word), "id " + id);
        }
      }
      assertFalse(restarted.isElasticMerge());

      Files.write(Paths.get(vt.getDirPath(), VTable.LAST_ACCESS_FILE), String.valueOf(Instant.now().getEpochSecond()).getBytes());
      Map<String, Long> back = new TreeMap<>();
      VTable[] rejoined = new VTable[2];
      for (int node = 0; node < 2; node++) {
        asNode(node, 2);
        rejoined[node] = new VTable("elastic", vt.getSchema());
        rejoined[node].prefetch();
        rejoined[node].preload(new AtomicBoolean());
      }
      for (int node = 0; node < 2; node++) {
        asNode(node, 2);
        back.putAll(sumsFromIndex(rejoined[node].getTable("byregion")));
      }
      assertEquals(all, back);
      assertEquals(2, vt.getDictionaries().getDictionaryFiles().stream().filter(f -> f.startsWith("region-")).count(),
          "the files of the former ranges are gone");
    } finally {
      asNode(0, 1);
    }
  }

  /**
   * After a restart each node counts its own rows and lines while its data is not in memory, as
   * SHOW MEMORY and SHOW TABLECOUNT show them, whichever node writes the table's metadata.
   */
  @Test
  void eachNodeReadsItsOwnCountsBack() throws IOException {
    try {
      asNode(0, 2);
      VTable vt = create("counts");
      List<Map<String, Long>> rows = new ArrayList<>();
      for (int node = 0; node < 2; node++) {
        asNode(node, 2);
        rows.add(new TreeMap<>());
        fillRange(vt, node == 0 ? 40 : 10, rows.get(node));
      }
      for (int node = 0; node < 2; node++) {
        asNode(node, 2);
        VTable restarted = new VTable("counts", vt.getSchema());
        restarted.prefetch();
        Table byregion = restarted.getTable("byregion");
        assertEquals(rows.get(node).size(), byregion.getCount(), "node " + node);
        assertEquals(2L * rows.get(node).size(), byregion.getNbLines(), "node " + node);
        assertFalse(byregion.isLoaded());
      }
    } finally {
      asNode(0, 1);
    }
  }

  /**
   * Every node holds all the rows of a DIMENSION table, each numbering its words in the order it
   * met them, and they share its files: only the primary writes them, so a restarted node reads
   * the words and the rows of one copy.
   */
  @Test
  void onlyThePrimaryWritesTheFilesOfADimensionTable() throws IOException {
    try {
      asNode(0, 2);
      String statement = "CREATE DIMENSION TABLE lxphys.dim (region STRING, qty INT)";
      SQL sql = SQL.create(statement, null, false, "admin", true, null);
      assertNull(sql.getError(), sql.getError());
      sql.getVTable().create("admin", statement);
      // both nodes start empty and meet the same words in another order (qty's in the same one)
      Object[][] lines = {{"eu", 2}, {"us", 3}};
      VTable[] nodes = new VTable[2];
      for (int node = 0; node < 2; node++) {
        asNode(node, 2);
        nodes[node] = new VTable("dim", sql.getVTable().getSchema());
        nodes[node].prefetch();
        insert(nodes[node], new Object[] {"fr", 2}, lines[node]);
      }
      int[] usIds = new int[2];
      for (int node = 0; node < 2; node++) {
        asNode(node, 2);
        Cluster.getInstance().getHost().setPrimaryMaster(node == 0);
        insert(nodes[node], lines[1 - node]);
        nodes[node].commit();
        usIds[node] = nodes[node].getDictionaries().getDico("region").getDico().getId("us");
      }
      assertTrue(usIds[0] != usIds[1]);
      // once it is the primary, the other node writes its own copy whole at its next commit
      for (int writer = 0; writer < 2; writer++) {
        if (writer == 1) {
          Cluster.getInstance().getHost().setPrimaryMaster(true);
          nodes[1].commit();
        }
        VTable restarted = new VTable("dim", sql.getVTable().getSchema());
        restarted.prefetch();
        assertEquals(usIds[writer], restarted.getDictionaries().getDico("region").getDico().getId("us"));
        Table main = restarted.getMain();
        main.loadIfNeed();
        Map<String, Long> rows = new TreeMap<>();
        for (Index index : main.getIndexes()) {
          for (int irow = 0; irow < index.size_vrows; irow++) {
            int pos = index.getIndexKeyPosition(irow);
            rows.put(index.getStr(0, index.getKeys(), pos, 4).toString(), index.getLong(1, index.getKeys(), pos));
          }
        }
        assertEquals(expected("eu", 2, "fr", 2, "us", 3), rows);
      }
    } finally {
      Cluster.getInstance().getHost().setPrimaryMaster(true);
      asNode(0, 1);
    }
  }
}
