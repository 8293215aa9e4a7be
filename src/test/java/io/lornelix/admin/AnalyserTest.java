/*
 * Feeds recorded queries with hit counts to an analyser that uses a fixed cardinality model, then
 * checks which index it proposes and which existing indexes it would drop. FixedCardinality
 * replaces sampling: it reports 1000 sampled lines and gives a key set the product of its columns'
 * counts, capped at 1000, with no caching. QueryAnalyser passes that computer to AbstractAnalyser
 * through init and turns each statement into requests with Req.getReqs, adding each request with
 * its hit count. singlePrimaryNode must run before any schema is added.
 */
package io.lornelix.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.Field;
import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.collection.Str;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.tree.Parser;
import io.lornelix.server.Cluster;
import io.lornelix.server.PartitionManager;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The analyser turns recorded queries into an index proposal.
 */
class AnalyserTest {

  @TempDir
  Path warehouse;

  /** Distinct values per column on 1000 sampled lines; a key set has the product of its columns. */
  private static final class FixedCardinality extends CardinalityComputer {
    /**
     * Distinct values keyed by column name; a column missing from the map counts as 1.
     */
    private final Map<String, Integer> cards;

    FixedCardinality(VTable vt, Map<String, Integer> cards) {
      // The sampling source supplies only the table and a sample count of 1000; getTable and
      // evalFunction return null, so no rows are evaluated here.
      super(new CardinalitySampling() {
        @Override
        public VTable getVTable() {
          return vt;
        }

        @Override
        public Table getTable() {
          return null;
        }

        @Override
        public Str evalFunction(Field f, Str[] row) {
          return null;
        }

        @Override
        public int getNumberOfFoundSamples() {
          return 1000;
        }
      });
      this.cards = cards;
    }

    @Override
    public int getCardinality(List<Field> cols) {
      // The product is built in a long so that large counts cannot overflow an int before the cap.
      // For example, region 5 times product 40 gives 200, while product 40 times amount 900 gives
      // 36000, which is capped to 1000.
      long card = 1;
      for (String name : getKeys(cols)) {
        card *= cards.getOrDefault(name, 1);
      }
      return (int) Math.min(card, 1000);
    }

    @Override
    public Integer getCachedCardinality(List<Field> cols) {
      // No cardinality is ever reported as cached, and the setters and copyIn below store nothing,
      // so every value comes from the fixed counts.
      return null;
    }

    @Override
    public void copyCachedCardinality(List<String> keys, int max) {
    }

    @Override
    public void setCachedCardinality(List<Field> cols, int max) {
    }

    @Override
    public void copyIn(CardinalityComputer other) {
    }
  }

  private static final class QueryAnalyser extends AbstractAnalyser {
    private final CardinalityComputer computer;

    QueryAnalyser(VTable vt, AnalyserParameters params, CardinalityComputer computer) {
      // Each analyser takes a new id from ANALYSIS_ID and a merger built from the coefMerge value
      // of the parameters' merge strategy.
      super(vt, params, ANALYSIS_ID.incrementAndGet(), new CoefIndexMerger("", params.getMergeStrategy().coefMerge()));
      this.computer = computer;
      // The field is set before init runs, so getCardinalityComputer already returns the computer
      // while init is running.
      init(computer);
    }

    @Override
    public CardinalityComputer getCardinalityComputer() {
      return computer;
    }

    void record(String statement, int times, SQLCache cache) {
      // One statement can yield several requests or none, and each request is added with the same
      // hit count.
      for (Req req : Req.getReqs("lxan", "sales", statement, parameters, computer, cache)) {
        addRequest(req, times);
      }
    }
  }

  private static Field column(String name, Field.Type type, int id) {
    Field f = new Field().init(name, type, false, false);
    f.columnId = id;
    return f;
  }

  /** This JVM as the one primary node of a cluster, on the test's warehouse. */
  private void singlePrimaryNode() {
    // Forward slashes keep the warehouse path in the same form on every platform; the node setup
    // makes this JVM the only, primary node with one partition per node.
    WarehouseConfiguration.getInstance().setDirectory(warehouse.toString().replace('\\', '/'));
    Cluster.getInstance().getHost().setPrimaryMaster(true);
    Cluster.getInstance().getNodes().setupTestNodes(new String[] {"localhost"});
    PartitionManager.resetNbPartsByNode(1);
  }

  @Test
  void proposesAnIndexFromRecordedQueries() throws Exception {
    singlePrimaryNode();
    Schema schema = Schemas.add("lxan", "alice", "CREATE SCHEMA lxan");
    VTable vt = new VTable("sales", schema);
    vt.createLimitedTable(Arrays.asList(column("region", Field.Type.STRING, 0), column("product", Field.Type.STRING, 1),
        column("amount", Field.Type.BIGINT, 2)));
    vt.create("alice", "CREATE TABLE lxan.sales (region STRING, product STRING, amount BIGINT)");

    AnalyserParameters params = new AnalyserParameters();
    // A minimum of 2 hits keeps requests seen fewer than twice out of the proposals.
    params.setMinHit(2);
    QueryAnalyser analyser = new QueryAnalyser(vt, params,
        new FixedCardinality(vt, Map.of("region", 5, "product", 40, "amount", 900)));
    SQLCache cache = new SQLCache();
    analyser.record("SELECT region, SUM(amount) FROM lxan.sales GROUP BY region", 3, cache);
    analyser.record("SELECT region, product, SUM(amount) FROM lxan.sales WHERE product = 'p1' GROUP BY region, product", 2, cache);
    // below minHit: its MAX is not proposed
    analyser.record("SELECT product, MAX(amount) FROM lxan.sales GROUP BY product", 1, cache);
    // not grouped: no request
    analyser.record("SELECT amount FROM lxan.sales", 5, cache);
    // The three grouped statements give three requests; the plain SELECT gives none.
    assertEquals(3, analyser.getRequestCount());

    analyser.analyse(System.currentTimeMillis());
    List<AbstractReq> proposals = analyser.getProposals();
    assertEquals(1, proposals.size(), proposals.toString());
    AbstractReq index = proposals.get(0);
    // the filtered column first, both queries merged (5 x 40 keys on 1000 lines is small)
    assertEquals(Arrays.asList("`product`", "`region`"), index.getKeysProposal());
    assertEquals(1, index.getAggregatesProposal().size());
    assertTrue(index.getAggregatesProposal().get(0).toUpperCase().startsWith("SUM("), index.getAggregatesProposal().toString());
    // The hits add up over the merged queries: 3 + 2 = 5.
    assertEquals(5, index.getNbHit());
    assertNull(index.getIndexName());
    assertFalse(index.isBeware());
    // 200.0 is region 5 times product 40 from FixedCardinality, and the analyser rates that level
    // as BIG.
    assertEquals(200.0, index.getCardinality());
    assertEquals(AbstractReq.CardinalityLevel.BIG, index.getCardinalityName());
    // the default index holds every column: it serves other queries, not this one
    assertTrue(analyser.getIndexToDrop().isEmpty());
  }

  @Test
  void keepsAnIndexHoldingEveryColumnAndTheLastOne() throws Exception {
    singlePrimaryNode();
    VTable vt = new VTable("orders", Schemas.add("lxdrop", "alice", "CREATE SCHEMA lxdrop"));
    Table all = vt.createLimitedTable(Arrays.asList(column("region", Field.Type.STRING, 0),
        column("amount", Field.Type.BIGINT, 1)));
    // The table holding every column is marked as not main before the second index is added.
    all.setMain(false);
    Field region = vt.getField("region").clone();
    region.setAsDimension();
    // A one-key index on a dimension copy of region, with COUNT(*) as its only aggregate, built
    // with a fresh Parser on the table.
    Table byRegion = vt.addTableAndInit("byregion", new Field[] {region}, new String[] {"COUNT(*)"},
        List.of(), false, new Parser(vt));
    AnalyserParameters params = new AnalyserParameters();
    // With an empty map, every column counts as 1.
    FixedCardinality computer = new FixedCardinality(vt, Map.of());

    QueryAnalyser analyser = new QueryAnalyser(vt, params, computer);
    analyser.analyse(System.currentTimeMillis());
    // With no queries recorded, the region index serves nothing and is listed for dropping, while
    // the table holding every column is kept.
    assertEquals(List.of(byRegion), analyser.getIndexToDrop());

    // Once the all-columns table is removed, byregion is the last table left, and a new analyser
    // lists nothing to drop.
    vt.tables.remove(all);
    analyser = new QueryAnalyser(vt, params, computer);
    analyser.analyse(System.currentTimeMillis());
    assertTrue(analyser.getIndexToDrop().isEmpty());
  }
}
