/*
 * Builds a dimension table with its columns, a partition field, properties, a join filter, grants,
 * a part file and an optimizer setting, saves it in a temporary warehouse, then loads it again
 * through a fresh VTable and checks that the saved settings come back. The test then creates a
 * view over the table, removes the view from the schema and reloads it from its metadata file name
 * with Views.init. Last, it overwrites the table's metadata with broken JSON and checks that
 * loading fails with a failure reason. The schema helper must run first, because it sets the
 * warehouse and makes this JVM the only node before the schema is added.
 */
package io.lornelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.file.IO;
import io.lornelix.file.PartFile;
import io.lornelix.server.Cluster;
import io.lornelix.server.PartitionManager;
import io.lornelix.validation.FailureReason;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * VTable and View metadata written to the warehouse are read back as at start.
 */
class VTableMetadataTest {

  /**
   * JUnit gives the test an empty directory here, and the helper makes it the warehouse root, so
   * each run starts with no saved metadata.
   */
  @TempDir
  Path warehouse;

  /**
   * Builds a field with a given column id; the tests pass ids from 0 in the order the columns are
   * declared.
   */
  private static Field column(String name, Field.Type type, int id) {
    Field f = new Field().init(name, type, false, false);
    f.columnId = id;
    return f;
  }

  private Schema schema(String name) throws IOException {
    // Backslashes become slashes, so a Windows temporary path uses the same separator as the '/'
    // paths built later in the test.
    WarehouseConfiguration.getInstance().setDirectory(warehouse.toString().replace('\\', '/'));
    // This JVM is the primary master and the only node, with one partition per node, before any
    // schema or table is created.
    Cluster.getInstance().getHost().setPrimaryMaster(true);
    Cluster.getInstance().getNodes().setupTestNodes(new String[] {"localhost"});
    PartitionManager.resetNbPartsByNode(1);
    // Registers the schema with its owner and creating statement; every table and view in the test
    // is built on the Schema returned here.
    return Schemas.add(name, "alice", "CREATE SCHEMA " + name);
  }

  @Test
  void metadataSavedAndLoadedBack() throws Exception {
    Schema schema = schema("lxmeta");
    VTable vt = new VTable("sales", schema);
    vt.setFlag(VTable.Flag.DIMENSION, true);
    List<Field> columns = Arrays.asList(column("region", Field.Type.STRING, 0),
        column("amount", Field.Type.BIGINT, 1), column("day", Field.Type.TIMESTAMP, 2));
    // Only the third column gets HOUR precision, and the read-back checks that this precision
    // survives the round trip.
    columns.get(2).setTimestampPrecision(Field.TimeStampPrecision.HOUR);
    vt.createDimensionTable(columns);
    vt.addPartitionByField(vt.getField("region"));
    vt.setProperties(Collections.singletonList("k"), Collections.singletonList("v"));
    // The filter is a join clause naming a table that is never created; it is kept as text and
    // checked only by its name.
    vt.getFilters().add(new VTable.Filter("f1", "LEFT JOIN lxmeta.other o ON o.id = sales.amount"));
    // The owner gets privilege 16 on every column (the keys of hfields), and a second user gets
    // privilege 1 on region only; isGranted and revoke below rely on these two grants.
    vt.grant("alice", 16, vt.hfields.keySet());
    vt.grant("bob", 1, Collections.singleton("region"));
    vt.setSmartOptimizer("None");
    vt.create("alice", "CREATE DIMENSION TABLE lxmeta.sales (region STRING, amount BIGINT, day TIMESTAMP)");
    // The part file is added after create and before saveLink, so the saved link includes it; its
    // third number, 34, is read back as its size, and region=eu is parsed with ',' as the
    // separator.
    vt.addPartition(new PartFile("/src/p1", 12L, 34L, PartFile.parsePartition("region=eu", ",")));
    vt.saveLink();

    // read back as at start
    VTable back = new VTable("sales", schema);
    // A new VTable with the same name holds nothing until prefetch reads the saved metadata;
    // prefetchComplete must follow before the fields and the other settings can be checked.
    back.prefetch();
    back.prefetchComplete();
    assertEquals(Arrays.asList("region", "amount", "day"),
        Arrays.stream(back.getFields()).map(Field::getName).collect(Collectors.toList()));
    // Field lookup ignores case: AMOUNT finds the column declared as amount.
    assertEquals(Field.Type.BIGINT, back.getField("AMOUNT").type);
    assertEquals(Field.TimeStampPrecision.HOUR, back.getField("day").getTimestampPrecision());
    assertTrue(back.isDimensionTable() && back.isOnLatestVersion() && !back.isLimited());
    assertEquals(vt.getCreationTimeStamp(), back.getCreationTimeStamp());
    // Partition fields are looked up by their full schema.table.column name.
    assertEquals("region", back.getPartitionsField("lxmeta.sales.region").getName());
    assertEquals(Map.of("k", "v"), back.getProperties());
    assertEquals("f1", back.getFilters().get(0).name);
    // Filter lookup by name also ignores case and returns the filter's index, 0 here.
    assertEquals(0, back.getFilter("F1"));
    assertEquals("None", back.getSmartOptimizer());
    // Grants are checked column by column: the one granted column passes, adding an ungranted
    // column fails, and a user with no grant fails even for an empty column set.
    assertTrue(back.isGranted("bob", 1, Collections.singleton("region")));
    assertFalse(back.isGranted("bob", 1, Set.of("region", "amount")));
    assertFalse(back.isGranted("carol", 1, Collections.emptySet()));
    // Only the default index exists, because no other index was added.
    assertEquals(Collections.singletonList(VTable.DEFAULT_INDEX_NAME),
        back.getTables().stream().map(Table::getName).collect(Collectors.toList()));
    assertNotNull(back.getMain());
    assertEquals(34L, back.getPartition("/src/p1").getSize());

    // revoking one column of a whole-table privilege keeps the others
    back.revoke("alice", 16, Collections.singleton("amount"));
    assertTrue(back.isGranted("alice", 16, Collections.singleton("region")));
    assertFalse(back.isGranted("alice", 16, Collections.singleton("amount")));

    // a view is read back from the schema directory once its table is known (the filter names a
    // table that does not exist, it would be applied to the view query)
    vt.getFilters().clear();
    // The view renames region to zone; if parsing fails, the SQL's error text becomes the
    // assertion message.
    View view = new View("eu_sales", schema, "SELECT region, amount FROM lxmeta.sales",
        Arrays.asList(column("zone", Field.Type.STRING, 0)), "alice");
    assertFalse(view.hasParseError(), () -> view.getSQL().error);
    view.create("alice", "CREATE VIEW lxmeta.eu_sales (zone) AS SELECT region, amount FROM lxmeta.sales");
    String file = "eu_sales.view.json";
    // The view's file name is accepted as view metadata and the schema file is not.
    assertTrue(View.isViewMetadataFile(file) && !View.isViewMetadataFile("_schema.json"));
    // With the view removed from the schema, the table found below can only come from Views.init
    // reading the file back.
    schema.remove(view);
    Views.init(Map.of("lxmeta", Collections.singletonList(file)));
    View loaded = (View) schema.getTable("eu_sales");
    assertEquals("SELECT region, amount FROM lxmeta.sales", loaded.getStatement());
    // Positions count from 0 in the SELECT list, so amount is 1, and region maps to the view
    // column zone.
    assertEquals(Integer.valueOf(1), loaded.getFieldPosition("amount"));
    assertEquals("zone", loaded.getColMapping("region"));
    assertFalse(loaded.hasFailureReason());
    assertEquals(1, vt.getViewCount());

    // unreadable metadata: the table is refused with a failure reason
    try (OutputStream out = IO.getOutputStream(vt.getDirPath() + "/_vtable.json", false)) {
      // Only the start of a JSON object replaces the saved _vtable.json, because the stream is
      // opened without append, so parsing it fails.
      out.write("{\"version\":".getBytes(StandardCharsets.UTF_8));
    }
    VTable broken = new VTable("sales", schema);
    // prefetch throws, and the table keeps INDEX_LOADING_FAILURE as its failure reason.
    assertThrows(IOException.class, broken::prefetch);
    assertEquals(FailureReason.INDEX_LOADING_FAILURE, broken.getFailureReason());
  }
}
