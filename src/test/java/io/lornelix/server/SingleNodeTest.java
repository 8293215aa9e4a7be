/*
 * Starts one node in a daemon thread, with every path under a temporary directory and random free
 * ports, and waits up to 90 seconds for it to reach SERVE. Statements then run through its Master
 * the way the SQL front end runs them, with some sent over the front end's text socket and the
 * monitor's HTTP routes. Cases run in @Order order and share state: schema shop made at order 2 is
 * filled at 3, queried at 4 once a licence is set, and dropped at 6, while s1 made at 142 is read
 * at 143 and 147. The last case stops the node by the admin STOP command and checks that its four
 * ports are released.
 */
package io.lornelix.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.Schemas;
import io.lornelix.admin.HiveAuthProvider;
import io.lornelix.commons.license.License;
import io.lornelix.commons.license.LicenseInformations;
import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.ValueConverter;
import io.lornelix.joins.JoinTask.JoinExecution;
import io.lornelix.joins.PreJoinComputer;
import io.lornelix.admin.AnalyserFactory;
import io.lornelix.admin.analyser.IncrementalService;
import io.lornelix.admin.CardinalityComputer;
import io.lornelix.monitor.services.IndexHelper;
import io.lornelix.conf.ConfOption;
import io.lornelix.conf.ConfOptions;
import io.lornelix.conf.ConfigurationProperties;
import io.lornelix.server.clustering.ClusteringService;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.SQL;
import io.lornelix.clustering.api.node.NodeStateName;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * One node started as Base.main starts it, with a temporary warehouse and free ports, driven
 * through its master as the SQL front end drives it, then stopped by the admin STOP command.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SingleNodeTest {

  /**
   * Sums and counts by region over sales; the ordered variants append ORDER BY region.
   */
  private static final String GROUP_BY = "SELECT region, SUM(qty), COUNT(*) FROM sales GROUP BY region";

  @TempDir
  static Path dir;

  /**
   * nodePort needs nodePort + 1 free beside it, while webPort and sqlPort are single ports.
   */
  private static int nodePort;
  private static int webPort;
  private static int sqlPort;
  private static Thread node;
  /**
   * Taken once the wait for SERVE ends; every statement goes through its createRequest and
   * executeRequest.
   */
  private static Master master;

  @BeforeAll
  static void start() throws Exception {
    // nodePort is picked first, so the later picks can keep clear of it and of its neighbour.
    nodePort = freePort(true);
    webPort = freePort(false);
    sqlPort = freePort(false);
    Map<String, String> conf = new LinkedHashMap<>();
    conf.put("nodes", "localhost");
    conf.put("node.port", String.valueOf(nodePort));
    conf.put("webui.port", String.valueOf(webPort));
    conf.put("cores", "2");
    for (String key : new String[]{"warehouse", "server.root-temporary-path", "analyzer.cache.disk.path",
        "spill.disk.path", "disk.backed.request.result.output.path", "big.index.swap.path", "log.dir",
        "hive.log.dir", "history.dir", "history.export"}) {
      conf.put(key, dir.resolve(key).toString());
    }
    // Options already read by an earlier test of this JVM take the value too.
    conf.forEach((key, value) -> ConfigurationProperties.getProperties().setProperty(key, value));
    conf.forEach((key, value) -> {
      ConfOption option = ConfOptions.getOptionByName(key, null);
      // A key with no ConfOption of its name is left to the properties alone.
      if (option != null) {
        option.setOverride(value);
      }
    });
    // The front end listens on the port taken from this system property, which is why the socket
    // cases connect to sqlPort.
    System.setProperty("hive.server2.thrift.port", String.valueOf(sqlPort));

    // startServerBack blocks while the node runs, so it gets its own daemon thread; a failure is
    // rethrown unchecked and ends only that thread.
    node = new Thread(() -> {
      try {
        NodeServer.startServerBack();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }, "SingleNodeTest-node");
    node.setDaemon(true);
    node.start();
    // Polls every 100 ms for up to 90 s. If the node never serves, the loop still ends and the
    // first case's assertion reports it.
    long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(90);
    while (!serving() && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    master = Cluster.getInstance().getHost().getMaster();
  }

  @AfterAll
  static void stop() throws InterruptedException {
    // The licence set by the cases is cleared first. stopNode runs only if the node thread is
    // still alive, which is not the case once the final case has stopped it.
    if (master != null) {
      master.setLicense(null);
    }
    if (node != null && node.isAlive()) {
      NodeServer.stopNode();
      node.join(TimeUnit.SECONDS.toMillis(30));
    }
  }

  private static boolean serving() {
    try {
      return ClusteringService.instance().nodeManager().currentState().nodeState() == NodeStateName.SERVE;
    } catch (RuntimeException e) {
      // not configured yet
      return false;
    }
  }

  /**
   * A free port below the range of the ephemeral ports, so that no client socket of the node takes
   * it (or the next one) meanwhile.
   *
   * @param withNext true to also need the next port free (the admin commands listen on node.port + 1)
   */
  private static int freePort(boolean withNext) throws IOException {
    Random random = new Random();
    for (int i = 0; i < 100; i++) {
      // nextInt(12_000) gives 0 to 11999, so candidates run from 20000 to 31999.
      int port = 20_000 + random.nextInt(12_000);
      // Skips nodePort, its admin neighbour, a port whose next one is nodePort, and webPort. A
      // field not chosen yet is 0, which no candidate equals.
      if (port == nodePort || port == nodePort + 1 || port + 1 == nodePort || port == webPort) {
        continue;
      }
      // Both sockets are bound and closed at once; a bind failure means the port is taken. A null
      // resource is allowed in try-with-resources and is not closed.
      try (ServerSocket socket = new ServerSocket(port);
           ServerSocket next = withNext ? new ServerSocket(port + 1) : null) {
        return port;
      } catch (IOException e) {
        // taken: try another one
      }
    }
    // Reached after 100 taken candidates.
    throw new IOException("No free port");
  }

  /**
   * Runs a statement as the front end does: create the request, execute it, read its rows or its
   * error, clean it.
   *
   * @return the error message, or null and the rows in rows
   */
  private static String execute(String statement, List<Object[]> rows) {
    return execute("admin", statement, rows);
  }

  private static String execute(String user, String statement, List<Object[]> rows) {
    // The client address is fixed to the loopback address.
    Request request = master.createRequest(statement, user, "", "127.0.0.1");
    try {
      master.executeRequest(request);
      // Long.MAX_VALUE reads every row in one call.
      rows.addAll(request.getResults(Long.MAX_VALUE));
      // A null or blank message is returned as null, so callers test success with null.
      return StringUtils.isNotBlank(request.getErrorMessage()) ? request.getErrorMessage() : null;
    } finally {
      // close(false) then cleanup release the request on both the success and the error path, and
      // also when executeRequest throws.
      request.close(false);
      request.cleanup();
    }
  }

  /** @return the rows of a statement that must succeed, each row as text */
  private static List<String> rows(String statement) {
    return rowsAs("admin", statement);
  }

  private static List<String> rowsAs(String user, String statement) {
    List<Object[]> rows = new ArrayList<>();
    String error = execute(user, statement, rows);
    // A statement that fails here fails the case, with the statement text as the message.
    assertEquals(null, error, statement);
    // Each row is turned into Arrays.toString text, for example [east, 1, 1].
    return rows.stream().map(Arrays::toString).collect(Collectors.toList());
  }

  private static String error(String statement) {
    return execute(statement, new ArrayList<>());
  }

  @Test
  @Order(1)
  void nodeServesSqlAndMonitor() throws Exception {
    // The node must have reached SERVE within the 90 s wait of start.
    assertTrue(serving(), "the node reaches SERVE by itself");
    HttpClient http = HttpClient.newHttpClient();
    String version = http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + webPort + "/get/version")).build(),
        HttpResponse.BodyHandlers.ofString()).body();
    assertTrue(version.contains(Cluster.readProductVersion()), version);
    // The monitor reports the state the node last sent to the cluster.
    String status = "";
    // The monitor's status can lag the node's state, so it is fetched up to 100 times, 100 ms
    // apart.
    for (int i = 0; i < 100 && !status.contains("\"state\":\"SERVE\""); i++) {
      status = http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + webPort + "/status")).build(),
          HttpResponse.BodyHandlers.ofString()).body();
      Thread.sleep(100);
    }
    assertTrue(status.contains("\"state\":\"SERVE\""), status);

    // The front end: login line, then one statement a line, answered by its columns, rows and OK.
    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), sqlPort);
         BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
         Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
      // The first line is user and password separated by a tab, and each later line is one
      // statement. SHOW SCHEMAS answers OK, the column header, one row per schema and OK; the
      // unknown schema answers a line that starts with ERROR.
      out.write("admin\tsecret\nSHOW SCHEMAS\nSHOW TABLES IN nowhere\n");
      out.flush();
      assertEquals("OK", in.readLine());
      assertEquals("name", in.readLine());
      assertEquals("default", in.readLine());
      assertEquals("OK", in.readLine());
      assertTrue(in.readLine().startsWith("ERROR "));
    }
  }

  @Test
  @Order(2)
  void createSchemaAndTable() {
    assertEquals(List.of(), rows("CREATE SCHEMA shop"));
    assertEquals(List.of(), rows("USE shop"));
    assertEquals(List.of(), rows("CREATE TABLE sales (id INT, region STRING, qty INT, price DOUBLE)"));
    assertEquals(List.of("[sales]"), rows("SHOW TABLES"));
    // A second CREATE TABLE of the same name fails with a message that names the table.
    assertTrue(error("CREATE TABLE sales (id INT)").contains("sales"));
  }

  @Test
  @Order(2)
  @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void anUnclosedQuoteIsAnError() {
    // Runs in a separate thread under a 60 s limit, so a parser that never returns on the open
    // quote fails this case rather than blocking the run.
    assertTrue(error("CREATE TABLE default.t 'x y").contains("expected"));
  }

  @Test
  @Order(3)
  void loadInsertCommit() throws IOException {
    Path csv = dir.resolve("sales.csv");
    Files.write(csv, List.of("1,north,10,2.5", "2,south,5,1.0", "3,north,7,3.0", "4,east,1,10.0"));
    // The LOAD answers a single row that starts with the file path and the count of its 4 lines.
    assertEquals(List.of("[" + csv + ", 4, 0, ]"),
        rows("LOAD DATA LOCAL INPATH '" + csv + "' INTO TABLE sales FORMAT CSV SEPARATOR ','"));
    // The INSERT answers one row for the node, counting 1 row.
    assertEquals(List.of("[Node 0, 1, 0, ]"), rows("INSERT INTO TABLE sales VALUES (5, 'south', 3, 4.0)"));
    assertEquals(List.of(), rows("COMMIT sales"));
  }

  @Test
  @Order(4)
  void selectNeedsALicence() {
    // Before any licence is set a SELECT fails with the NO_LICENSE message. A licence valid for
    // one more day, 86,400,000 ms, lets it run.
    assertEquals("Your license has expired (code 'NO_LICENSE')", error(GROUP_BY));
    master.setLicense(new License(new LicenseInformations(new Date(System.currentTimeMillis() + 86_400_000L), 0, 0)));
    // north has 10 + 7 = 17 over 2 rows from the CSV, south has 5 + the inserted 3 = 8 over 2
    // rows, and east has 1 over 1.
    assertEquals(List.of("[east, 1, 1]", "[north, 17, 2]", "[south, 8, 2]"), rows(GROUP_BY + " ORDER BY region"));
    assertEquals(List.of("[3, north, 7, 3.0]"), rows("SELECT id, region, qty, price FROM sales WHERE id = 3"));
  }

  @Test
  @Order(5)
  void addIndex() {
    assertEquals(List.of(), rows("ALTER TABLE sales ADD INDEX byregion (region, SUM(qty), COUNT(*))"));
    // SHOW INDEXES lists one row per index property, and the aggregates row names the index's
    // aggregate list.
    assertTrue(rows("SHOW INDEXES IN sales").contains("[byregion, AGGREGATE, SUM(qty),COUNT(*)]"));
    // With the index in place the same grouping gives the same rows as before it existed.
    assertEquals(List.of("[east, 1, 1]", "[north, 17, 2]", "[south, 8, 2]"), rows(GROUP_BY + " ORDER BY region"));
  }

  /** Creates, once, two tables of the default schema holding NULLs, dates, timestamps and booleans. */
  private static void visitsAndPayments() throws IOException {
    // DESCRIBE succeeds once the tables exist, so several cases of the same order can each call
    // this and only the first creates the tables.
    if (error("DESCRIBE default.visits") == null) {
      return;
    }
    rows("CREATE TABLE default.visits (id INT, name STRING, score DOUBLE, born DATE, seen TIMESTAMP, active BOOLEAN, k INT)");
    rows("CREATE TABLE default.payments (id INT, amount DOUBLE, day DATE, k INT)");
    // Empty CSV fields load as NULL: row 2 has no score and no k, and row 3 has no born, seen or
    // active.
    Path visits = Files.write(dir.resolve("visits.csv"), List.of("1,ann,1.5,2024-01-03,2024-01-03 10:00:00,true,10",
        "2,bob,,2024-01-03,2024-01-04 11:30:00,false,", "3,cy,2.5,,,,20"));
    Path payments = Files.write(dir.resolve("payments.csv"), List.of("1,1.5,2024-01-03,10", "2,,,20"));
    for (Path csv : new Path[] {visits, payments}) {
      String table = csv.getFileName().toString().replace(".csv", "");
      rows("LOAD DATA LOCAL INPATH '" + csv + "' INTO TABLE default." + table + " FORMAT CSV SEPARATOR ','");
      rows("COMMIT default." + table);
    }
  }

  @Test
  @Order(5)
  void countAndAvgSkipNulls() throws IOException {
    visitsAndPayments();
    // score holds 1.5 and 2.5 with row 2's NULL skipped, so COUNT 2 and AVG 2.0; name counts 3; k
    // holds 10 and 20, so 2.
    assertEquals(List.of("[2, 2.0, 3, 2]"),
        rows("SELECT COUNT(score), AVG(score), COUNT(name), COUNT(k) FROM default.visits"));
  }

  @Test
  @Order(5)
  void datesAndTimestampsAreValues() throws IOException {
    visitsAndPayments();
    // NULL dates form one group that sorts after the dates.
    assertEquals(List.of("[2024-01-03, 2]", "[null, 1]"),
        rows("SELECT born, COUNT(*) FROM default.visits GROUP BY born ORDER BY born"));
    // The expected values show the loaded times reduced to the start of their day under the
    // default column type; the three rows stay distinct through seen.
    assertEquals(List.of("[2024-01-03, 2024-01-03 00:00:00.0]", "[2024-01-03, 2024-01-04 00:00:00.0]", "[null, null]"),
        rows("SELECT DISTINCT born, seen FROM default.visits ORDER BY born, seen"));
    // Joined on k, row 1 (k 10) meets payment 1, and row 3 (k 20) meets payment 2, whose day is
    // NULL; row 2 has a NULL k and matches nothing.
    assertEquals(List.of("[1, 2024-01-03]", "[3, null]"),
        rows("SELECT v.id, p.day FROM default.visits v JOIN default.payments p ON v.k = p.k ORDER BY v.id"));
  }

  @Test
  @Order(5)
  void functionsOfTheSqlParser() throws IOException {
    visitsAndPayments();
    // For row 1, a name of 3 letters, replacing 'a' by 'o' gives onn, and group 2 of '(.)(.)' is
    // its second letter, n.
    assertEquals(List.of("[3, 1, 5.0, 10.0, onn, n]"), rows("SELECT LENGTH(name), CAST(id AS STRING), ABS(-5), SQRT(100),"
        + " REGEXP_REPLACE(name, 'a', 'o'), REGEXP_EXTRACT(name, '(.)(.)', 2) FROM default.visits WHERE id = 1"));
    // a string function over COUNT(*), and an alias that ends with "default"
    assertEquals(List.of("[3]"), rows("SELECT UPPER(COUNT(*)) FROM default.visits"));
    assertEquals(List.of("[ann]"), rows("SELECT mydefault.name FROM default.visits mydefault WHERE mydefault.id = 1"));
    // LIKE's _ is one character and its dot only a dot, PMOD is never negative, LOG takes a base
    // below 1, and a NULL INT stays NULL in a DOUBLE sum
    assertEquals(List.of("[2, 2, -3.0, null]"), rows("SELECT id, PMOD(-7, 3), LOG(0.5, 8), k + 0.5 FROM default.visits"
        + " WHERE name LIKE '_o_' OR name LIKE 'a.%'"));
  }

  @Test
  @Order(5)
  void windowFunctionsNeedAnExternalTable() throws IOException {
    visitsAndPayments();
    // Each window form is refused on a warehouse table, with a message that starts with the
    // function's name.
    assertTrue(error("SELECT id, ROW_NUMBER() OVER (ORDER BY id) FROM default.visits").startsWith("ROW_NUMBER "));
    assertTrue(error("SELECT id, SUM(k) OVER (PARTITION BY active) FROM default.visits").startsWith("SUM OVER PARTITION "));
    assertTrue(error("SELECT id, LAG(id) FROM default.visits").startsWith("LAG "));
    assertTrue(error("SELECT id, LEAD(id) FROM default.visits").startsWith("LEAD "));
  }

  @Test
  @Order(5)
  void aJoinedTimestampKeepsItsSeconds() {
    rows("CREATE SCHEMA tsj");
    // TIMESTAMP(SECOND) keeps the time of day that the default timestamp type of the visits table
    // drops.
    rows("CREATE TABLE tsj.m (id INT, g STRING, ts TIMESTAMP(SECOND))");
    rows("CREATE TABLE tsj.k (id INT, g STRING, at TIMESTAMP(SECOND))");
    rows("INSERT INTO TABLE tsj.m VALUES (1, 'a', '2024-04-01 10:00:00'), (2, 'b', '2024-04-02 11:30:00')");
    rows("INSERT INTO TABLE tsj.k VALUES (1, 'a', '2024-04-01 08:00:00'), (2, 'b', '2024-04-05 23:59:59'), (3, 'c', '2024-04-02 11:30:00')");
    rows("COMMIT tsj.m");
    rows("COMMIT tsj.k");
    assertEquals(List.of("[1, 2024-04-01 10:00:00.0, 2024-04-01 08:00:00.0]", "[2, 2024-04-02 11:30:00.0, 2024-04-05 23:59:59.0]"),
        rows("SELECT m.id, m.ts, k.`at` FROM tsj.m m JOIN tsj.k k ON m.g = k.g ORDER BY m.id"));
    // Only m row 2 and k row 3 share the same instant, 2024-04-02 11:30:00.
    assertEquals(List.of("[2, 3]"), rows("SELECT m.id, k.id FROM tsj.m m JOIN tsj.k k ON m.ts = k.`at`"));
    assertEquals(List.of("[1, 2024-04-01 08:00:00.0]", "[1, 2024-04-01 10:00:00.0]", "[2, 2024-04-02 11:30:00.0]",
        "[2, 2024-04-05 23:59:59.0]"), rows("SELECT id, ts FROM tsj.m UNION SELECT id, `at` FROM tsj.k WHERE id < 3 ORDER BY id, ts"));
    // an INT column and a DOUBLE one gather as DOUBLE, ordered as numbers
    assertEquals(List.of("[1.0]", "[2.0]", "[10.5]"), rows("SELECT id FROM tsj.m UNION SELECT id + 9.5 FROM tsj.k WHERE id = 1 ORDER BY id"));
    rows("DROP SCHEMA tsj CASCADE");
  }

  @Test
  @Order(5)
  void eachAliasOfASelfJoinReadsItsOwnColumns() {
    rows("CREATE SCHEMA sj");
    rows("CREATE TABLE sj.t (id INT, g STRING, i INT)");
    rows("INSERT INTO TABLE sj.t VALUES (1, 'a', 10), (2, 'a', NULL), (3, 'a', 20), (4, 'b', NULL)");
    rows("COMMIT sj.t");
    // Row 1, of group a, pairs with rows 1, 2 and 3 of the same group; b.i gives 10, 20 and NULL,
    // and the NULL sorts last.
    assertEquals(List.of("[1, 10]", "[1, 20]", "[1, null]"),
        rows("SELECT a.id, b.i FROM sj.t a JOIN sj.t b ON a.g = b.g WHERE a.id = 1 ORDER BY b.i"));
    // Group a's 3 rows give 9 pairs and group b's one row 1; ordered by a.id ascending then b.id
    // descending, LIMIT 4 keeps the first four.
    assertEquals(List.of("[1, 3]", "[1, 2]", "[1, 1]", "[2, 3]"),
        rows("SELECT a.id, b.id FROM sj.t a JOIN sj.t b ON a.g = b.g ORDER BY a.id, b.id DESC LIMIT 4"));
    // a qualifier naming a FROM table means it, whatever the current schema
    assertEquals(List.of("[4]"), rows("SELECT t.id FROM sj.t WHERE t.g = 'b'"));
    rows("DROP SCHEMA sj CASCADE");
  }

  @Test
  @Order(5)
  void eachAggregateReadsTheColumnOfTheTableItNames() {
    rows("CREATE SCHEMA kb");
    rows("CREATE TABLE kb.t (k INT, cat STRING, v INT)");
    rows("INSERT INTO TABLE kb.t VALUES (1, 'p', 3), (1, 'q', 20), (2, 'q', 7), (2, 'p', 1)");
    rows("COMMIT kb.t");
    // Joined on k, cat p's row (1, 3) pairs with the k 1 rows of v 3 and 20, and row (2, 1) with
    // the k 2 rows of v 7 and 1: SUM(a.v) = 3+3+1+1 = 8, SUM(b.v) = 3+20+7+1 = 31. For q, SUM(a.v)
    // = 20+20+7+7 = 54.
    assertEquals(List.of("[p, 8, 31]", "[q, 54, 31]"),
        rows("SELECT a.cat, SUM(a.v), SUM(b.v) FROM kb.t a JOIN kb.t b ON a.k = b.k GROUP BY a.cat ORDER BY a.cat"));
    // and so is a column read beside the aggregates, under each alias
    assertEquals(List.of("[1, 1, 24, 24]", "[1, 2, 24, 10]", "[2, 1, 10, 24]", "[2, 2, 10, 10]"),
        rows("SELECT a.k, b.k, SUM(a.v) + a.k, SUM(b.v) + b.k FROM kb.t a JOIN kb.t b ON a.cat = b.cat GROUP BY a.k, b.k ORDER BY a.k, b.k"));
    // an index keyed on a joined column, holding the sum of the table's column of its name only
    rows("CREATE DIMENSION TABLE kb.c (cat STRING, v INT)");
    rows("INSERT INTO TABLE kb.c VALUES ('p', 100), ('q', 200)");
    rows("COMMIT kb.c");
    rows("ALTER TABLE kb.t ADD INDEX bv (c.v, SUM(v)) LEFT JOIN kb.c c ON t.cat = c.cat");
    // cat p has c.v 100, its t rows v 3 and 1 sum to 4, and c.v counts once per row: 200. For q,
    // 20 + 7 = 27 and 2 × 200 = 400.
    assertEquals(List.of("[100, 200, 4]", "[200, 400, 27]"),
        rows("SELECT c.v, SUM(c.v), SUM(t.v) FROM kb.t LEFT JOIN kb.c c ON t.cat = c.cat GROUP BY c.v ORDER BY c.v"));
    rows("DROP SCHEMA kb CASCADE");
  }

  @Test
  @Order(5)
  void chainedAliasesOfOneTableJoinInTurn() {
    rows("CREATE SCHEMA ch");
    rows("CREATE TABLE ch.emp (id INT, name STRING, mgr INT)");
    rows("INSERT INTO TABLE ch.emp VALUES (1, 'ann', NULL), (2, 'bob', 1), (3, 'cid', 1), (4, 'dan', 3), (5, 'eve', 3)");
    rows("COMMIT ch.emp");
    // the join of t reads m.mgr, a column of the join of m
    assertEquals(List.of("[dan, cid, ann]", "[eve, cid, ann]"), rows("SELECT e.name, m.name, t.name FROM ch.emp e "
        + "JOIN ch.emp m ON e.mgr = m.id JOIN ch.emp t ON m.mgr = t.id ORDER BY e.name"));
    // three joins of the table: each reads its key from its own alias
    assertEquals(List.of("[ann, null, null, null]", "[bob, ann, null, null]", "[cid, ann, null, null]", "[dan, cid, ann, null]",
        "[eve, cid, ann, null]"), rows("SELECT e.name, m.name, t.name, u.name FROM ch.emp e LEFT JOIN ch.emp m ON e.mgr = m.id "
        + "LEFT JOIN ch.emp t ON m.mgr = t.id LEFT JOIN ch.emp u ON t.mgr = u.id ORDER BY e.name"));
    rows("DROP SCHEMA ch CASCADE");
  }

  /** Creates schema.emp (ann heads bob and cid, cid heads dan and eve) and schema.boss (ann ceo, cid lead). */
  private static void staff(String schema) {
    // No statement here is checked beyond success, so a schema of that name must not exist yet;
    // each caller drops it at its end.
    rows("CREATE SCHEMA " + schema);
    rows("CREATE TABLE " + schema + ".emp (id INT, name STRING, mgr INT)");
    rows("INSERT INTO TABLE " + schema + ".emp VALUES (1, 'ann', NULL), (2, 'bob', 1), (3, 'cid', 1), (4, 'dan', 3), (5, 'eve', 3)");
    rows("CREATE TABLE " + schema + ".boss (id INT, title STRING)");
    rows("INSERT INTO TABLE " + schema + ".boss VALUES (1, 'ceo'), (3, 'lead')");
    rows("COMMIT " + schema + ".emp");
    rows("COMMIT " + schema + ".boss");
  }

  @Test
  @Order(5)
  @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void aJoinReadsAViewThroughItsQuery() {
    staff("vj");
    // big keeps rows whose mgr is over 1, that is rows 4 and 5 under manager 3.
    rows("CREATE VIEW vj.big AS SELECT name, mgr FROM vj.emp WHERE mgr > 1");
    rows("CREATE VIEW vj.names AS SELECT id, name FROM vj.emp");
    String join = "SELECT e.name, v.name FROM vj.emp e JOIN vj.big v ON e.id = v.mgr";
    // Joined on e.id = v.mgr, both view rows pair with employee 3.
    assertEquals(List.of("[cid, dan]", "[cid, eve]"), rows(join + " ORDER BY v.name"));
    assertEquals(List.of("[cid, dan]"), rows(join + " WHERE v.name = 'dan'"));
    // The LEFT JOIN keeps the four employees who manage no view row, each with a NULL name.
    assertEquals(List.of("[ann, null]", "[bob, null]", "[cid, dan]", "[cid, eve]", "[dan, null]", "[eve, null]"),
        rows("SELECT e.name, v.name FROM vj.emp e LEFT JOIN vj.big v ON e.id = v.mgr ORDER BY e.name, v.name"));
    assertEquals(List.of("[bob, ann]", "[cid, ann]", "[dan, cid]", "[eve, cid]"),
        rows("SELECT e.name, names.name FROM vj.emp e, vj.names WHERE e.mgr = names.id ORDER BY e.name"));
    // Boss ids 1 and 3 match the mgr of rows 2, 3, 4 and 5: 4 rows.
    assertEquals(List.of("[4]"), rows("SELECT COUNT(*) FROM vj.boss b, (SELECT name, mgr FROM vj.emp) x WHERE b.id = x.mgr"));
    // a cross join pairs each line with every row of the later side, and reads them from every node
    assertEquals(List.of("[8, 16]"), rows("SELECT COUNT(e.mgr), SUM(e.mgr) FROM vj.boss b, vj.emp e"));
    String count = "SELECT COUNT(*) FROM vj.boss b, vj.emp e";
    // 2 × 5 = 10 rows.
    assertEquals(List.of("[10]"), rows(count));
    // The cross join's plan has a single root sub-query, and isSelectFactJoin holds for it.
    assertEquals(List.of(true), SQL.create(count, true).getRootSubQueries().stream().map(SQL::isSelectFactJoin)
        .collect(Collectors.toList()));
    rows("DROP SCHEMA vj CASCADE");
  }

  @Test
  @Order(5)
  void aViewOverAJoinReadsItsJoins() {
    staff("vo");
    rows("CREATE VIEW vo.eb AS SELECT e.name AS en, b.title AS bt FROM vo.emp e JOIN vo.boss b ON e.mgr = b.id");
    assertEquals(List.of("[bob, ceo]", "[cid, ceo]", "[dan, lead]", "[eve, lead]"), rows("SELECT * FROM vo.eb ORDER BY en"));
    assertEquals(List.of("[4]"), rows("SELECT COUNT(*) FROM vo.eb"));
    assertEquals(List.of("[dan]", "[eve]"), rows("SELECT eb.en FROM vo.eb WHERE bt = 'lead' ORDER BY en"));
    // only the rows of the joined table go to every node; the view's rows are split among them
    List<SQL> subQueries = SQL.create("SELECT * FROM vo.eb", true).getRootSubQueries();
    // Two root sub-queries: the first, for the joined table, is a fact join, and the second is
    // not.
    assertEquals(List.of(true, false), subQueries.stream().map(SQL::isSelectFactJoin).collect(Collectors.toList()));
    rows("CREATE VIEW vo.chain (who, boss, top) AS SELECT e.name, m.name, t.name FROM vo.emp e "
        + "JOIN vo.emp m ON e.mgr = m.id JOIN vo.emp t ON m.mgr = t.id");
    assertEquals(List.of("[dan, cid, ann]", "[eve, cid, ann]"), rows("SELECT who, boss, top FROM vo.chain ORDER BY who"));
    // a view over such a view, or over a FROM sub-query holding a join, reads it through its query
    rows("CREATE VIEW vo.eb3 AS SELECT en FROM vo.eb WHERE bt = 'lead'");
    assertEquals(List.of("[dan]", "[eve]"), rows("SELECT * FROM vo.eb3 ORDER BY en"));
    // The join sits inside a FROM sub-query, and the view reads the 4 joined rows through it.
    rows("CREATE VIEW vo.sq AS SELECT x.en FROM (SELECT e.name AS en FROM vo.emp e JOIN vo.boss b ON e.mgr = b.id) x");
    assertEquals(List.of("[4]"), rows("SELECT COUNT(*) FROM vo.sq"));
    rows("DROP SCHEMA vo CASCADE");
  }

  @Test
  @Order(5)
  @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void aViewOrSubQueryKeepsItsOrderAndLimit() {
    staff("vl");
    // ordered by a column it doesn't select: only the selected ones reach the sub-query's table
    String top = "SELECT name FROM vl.emp ORDER BY id DESC LIMIT 2";
    // The inner query takes ids 5 and 4 before the outer query orders those two rows by name.
    assertEquals(List.of("[dan]", "[eve]"), rows("SELECT x.name FROM (" + top + ") x ORDER BY x.name"));
    rows("CREATE VIEW vl.top2 AS " + top);
    assertEquals(List.of("[dan]", "[eve]"), rows("SELECT * FROM vl.top2 ORDER BY name"));
    rows("CREATE VIEW vl.ebtop AS SELECT e.name AS en, b.title AS bt FROM vl.emp e JOIN vl.boss b ON e.mgr = b.id "
        + "ORDER BY e.id DESC LIMIT 2");
    // Of the four joined rows, for ids 2 to 5, the two highest ids are 4 and 5.
    assertEquals(List.of("[dan, lead]", "[eve, lead]"), rows("SELECT * FROM vl.ebtop ORDER BY en"));
    // a view's columns leave out its hidden ones; its order, DISTINCT, grouping and aggregates stay its own
    assertEquals(List.of("[name, string, ]"), rows("DESCRIBE vl.top2"));
    rows("CREATE VIEW vl.vord AS SELECT name FROM vl.emp ORDER BY id DESC");
    // ORDER BY with no LIMIT keeps all 5 rows.
    assertEquals(List.of("[5]"), rows("SELECT COUNT(*) FROM vl.vord"));
    assertEquals(List.of("[ann]", "[bob]", "[cid]", "[dan]", "[eve]"), rows("SELECT * FROM vl.vord ORDER BY name"));
    rows("CREATE VIEW vl.d AS SELECT DISTINCT mgr FROM vl.emp");
    // DISTINCT mgr gives NULL, 1 and 3: 3 rows.
    assertEquals(List.of("[3]"), rows("SELECT COUNT(*) FROM vl.d"));
    rows("CREATE VIEW vl.g AS SELECT mgr, COUNT(*) AS n FROM vl.emp GROUP BY mgr");
    // Grouped by mgr, NULL has 1 row, 1 has 2 and 3 has 2; n > 1 keeps 1 and 3, and the three n
    // add up to 5.
    assertEquals(List.of("[1]", "[3]"), rows("SELECT mgr FROM vl.g WHERE n > 1 ORDER BY mgr"));
    assertEquals(List.of("[5]"), rows("SELECT SUM(n) FROM vl.g"));
    rows("DROP SCHEMA vl CASCADE");
  }

  @Test
  @Order(5)
  void anAggregateOverAJoinedSubQueryReadsItsColumn() {
    rows("CREATE SCHEMA sa");
    rows("CREATE TABLE sa.cust (cid INT, region STRING)");
    rows("INSERT INTO TABLE sa.cust VALUES (1, 'east'), (2, 'west'), (3, 'east')");
    rows("CREATE TABLE sa.orders (oid INT, cid INT, amount INT)");
    rows("INSERT INTO TABLE sa.orders VALUES (10, 1, 5), (11, 1, 7), (12, 2, 100), (13, 3, 1000), (14, 9, 3)");
    rows("COMMIT sa.cust");
    rows("COMMIT sa.orders");
    rows("CREATE VIEW sa.ov AS SELECT oid, cid, amount FROM sa.orders");
    String by = " x ON c.cid = x.cid GROUP BY c.region ORDER BY c.region";
    // East holds customers 1 and 3, whose orders 5, 7 and 1000 sum to 1012, with max 1000 and min
    // 5. West has one order of 100. Order 14, of customer 9, joins nobody.
    assertEquals(List.of("[east, 1012, 1000, 5]", "[west, 100, 100, 100]"), rows("SELECT c.region, SUM(x.amount), "
        + "MAX(x.amount), MIN(x.amount) FROM sa.cust c JOIN (SELECT oid, cid, amount FROM sa.orders)" + by));
    // The same sum read through a view over orders gives the same groups.
    assertEquals(List.of("[east, 1012]", "[west, 100]"), rows("SELECT c.region, SUM(x.amount) FROM sa.cust c JOIN sa.ov" + by));
    rows("DROP SCHEMA sa CASCADE");
  }

  @Test
  @Order(5)
  void havingAndOrderByAggregatesOverAJoinReadTheColumnTheyName() {
    rows("CREATE SCHEMA hv");
    rows("CREATE DIMENSION TABLE hv.d (k INT, cat STRING, v INT)");
    rows("INSERT INTO TABLE hv.d VALUES (1, 'a', 10), (2, 'b', 70), (3, 'a', 30)");
    rows("CREATE TABLE hv.f (k INT, v INT)");
    rows("INSERT INTO TABLE hv.f VALUES (1, 5), (1, 5), (2, 1), (3, 2)");
    rows("COMMIT hv.d");
    rows("COMMIT hv.f");
    String join = "FROM hv.f f JOIN hv.d d ON f.k = d.k GROUP BY d.cat ";
    // Per joined row d.v is summed: cat a has two rows of k 1 at 10 and one of k 3 at 30, 50 in
    // all; cat b has one row at 70, the only sum over 60.
    assertEquals(List.of("[b, 1]"), rows("SELECT d.cat, COUNT(*) " + join + "HAVING SUM(d.v) > 60"));
    // SUM(f.v) gives a 5 + 5 + 2 = 12 and b 1, and the descending order puts a first.
    assertEquals(List.of("[a, 50, 12]", "[b, 70, 1]"), rows("SELECT d.cat, SUM(d.v), SUM(f.v) " + join + "ORDER BY SUM(f.v) DESC"));
    rows("DROP SCHEMA hv CASCADE");
  }

  @Test
  @Order(5)
  void aJoinChecksTheColumnsOfItsOnClauseAndTheViewItReads() {
    staff("vg");
    rows("CREATE VIEW vg.names AS SELECT id, name FROM vg.emp");
    // The user may read id and name of emp, but not mgr, and all of boss.
    rows("GRANT SELECT(id, name) ON vg.emp TO USER yan");
    rows("GRANT SELECT ON vg.boss TO USER yan");
    String refused = "no select right on table 'vg.emp'";
    // A join that reads emp.mgr in its ON clause or its WHERE is refused, with or without JOIN
    // syntax; joining on e.id = b.id reads only granted columns and runs.
    assertTrue(as("yan", "SELECT e.name, m.name FROM vg.emp e JOIN vg.emp m ON e.mgr = m.id").contains(refused));
    assertTrue(as("yan", "SELECT e.name, b.title FROM vg.emp e JOIN vg.boss b ON e.mgr = b.id").contains(refused));
    assertTrue(as("yan", "SELECT e.name, b.title FROM vg.emp e, vg.boss b WHERE e.mgr = b.id").contains(refused));
    assertEquals(null, as("yan", "SELECT e.name, b.title FROM vg.emp e, vg.boss b WHERE e.id = b.id"));
    String joinView = "SELECT e.name, n.name FROM vg.emp e JOIN vg.names n ON e.id = n.id";
    // Before the grant on the view the join is refused with the emp message; after it, the join
    // runs.
    assertTrue(as("yan", joinView).contains(refused));
    rows("GRANT SELECT ON vg.names TO USER yan");
    assertEquals(null, as("yan", joinView));
    rows("DROP SCHEMA vg CASCADE");
  }

  @Test
  @Order(5)
  void countOverAJoinReadsItsKeyFromAStoringIndex() {
    rows("CREATE SCHEMA jj");
    rows("CREATE TABLE jj.cats (cat STRING, dept STRING)");
    rows("CREATE TABLE jj.it (id INT, cat STRING, qty INT, tag STRING)");
    rows("INSERT INTO TABLE jj.cats VALUES ('a', 'food'), ('b', 'tools'), ('c', 'tools')");
    rows("INSERT INTO TABLE jj.it VALUES (1, 'a', 5, 'x'), (2, 'b', 7, 'y'), (3, 'a', 1, 'x'), (4, 'c', 2, 'x'), (5, 'b', 3, 'y')");
    rows("COMMIT jj.cats");
    rows("COMMIT jj.it");
    rows("ALTER TABLE jj.it ADD INDEX bytag (tag, COUNT(*))");
    // Joined on cat, food has items 1 and 3, of cat a, and tools has items 2, 4 and 5, of cats b
    // and c.
    assertEquals(List.of("[food, 2]", "[tools, 3]"),
        rows("SELECT c.dept, COUNT(*) FROM jj.it i JOIN jj.cats c ON i.cat = c.cat GROUP BY c.dept ORDER BY c.dept"));
    // a DIMENSION table whose main index only stores the join key
    rows("CREATE DIMENSION TABLE jj.catd (cat STRING, dept STRING, INDEX detail (dept, ALL(*)))");
    rows("INSERT INTO TABLE jj.catd VALUES ('a', 'food'), ('b', 'tools'), ('c', 'tools')");
    rows("COMMIT jj.catd");
    assertEquals(List.of("[food, 2]", "[tools, 3]"),
        rows("SELECT c.dept, COUNT(*) FROM jj.it i JOIN jj.catd c ON i.cat = c.cat GROUP BY c.dept ORDER BY c.dept"));
    rows("DROP SCHEMA jj CASCADE");
  }

  @Test
  @Order(5)
  void nullJoinKeysJoinNothing() throws IOException {
    visitsAndPayments();
    // score and amount are both 1.5 for id 1, so they match. Row 2's NULL score and payment 2's
    // NULL amount match nothing, not even each other.
    assertEquals(List.of("[1, 1]"),
        rows("SELECT v.id, p.id FROM default.visits v JOIN default.payments p ON v.score = p.amount ORDER BY v.id"));
  }

  @Test
  @Order(5)
  void frontEndPrintsBooleans() throws Exception {
    visitsAndPayments();
    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), sqlPort);
         BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
         Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
      // The answer is OK, a tab-separated header, one line per row and OK: six lines, with
      // booleans as true or false and NULL as the text NULL.
      out.write("admin\tsecret\nSELECT id, active FROM default.visits ORDER BY id\n");
      out.flush();
      List<String> lines = new ArrayList<>();
      for (int i = 0; i < 6; i++) {
        lines.add(in.readLine());
      }
      assertEquals(List.of("OK", "id\tactive", "1\ttrue", "2\tfalse", "3\tNULL", "OK"), lines);
    }
  }

  @Test
  @Order(6)
  void dropTableAndSchema() {
    // Drops the table and schema made at order 2; SHOW SCHEMAS then lists only default.
    assertEquals(List.of(), rows("DROP TABLE sales"));
    assertEquals(List.of(), rows("SHOW TABLES"));
    assertEquals(List.of(), rows("DROP SCHEMA shop"));
    assertEquals(List.of("[default]"), rows("SHOW SCHEMAS"));
  }

  /**
   * Loads one file into a new table loading.t of the given columns, then drops the table.
   *
   * @return the answer of the LOAD
   */
  private static List<String> loadInto(String columns, Path file, String options) {
    // The table and schema are dropped in finally, so a failed LOAD still leaves none behind and
    // the next call can create them again.
    rows("CREATE SCHEMA loading");
    rows("CREATE TABLE loading.t (" + columns + ")");
    try {
      return rows("LOAD DATA LOCAL INPATH '" + file + "' INTO TABLE loading.t " + options);
    } finally {
      rows("DROP TABLE loading.t");
      rows("DROP SCHEMA loading");
    }
  }

  @Test
  @Order(6)
  void jsonArrayLoadsEachObjectOnce() throws IOException {
    Path json = Files.writeString(dir.resolve("a.json"), "[{\"id\": 1, \"region\": \"north\"}, {\"id\": 2, \"region\": \"south\"}]");
    // Two objects in the array load as two rows.
    assertEquals(List.of("[" + json + ", 2, 0, ]"), loadInto("id INT, region STRING", json, "FORMAT JSON"));
    // a nested object is a value of its object, not an object of the array
    Path nested = Files.writeString(dir.resolve("n.json"), "[{\"id\": 1, \"a\": {\"b\": 2}, \"region\": \"north\"}, {\"id\": 2, \"region\": \"south\"}]");
    // The nested object is read as a value, so the count stays at 2.
    assertEquals(List.of("[" + nested + ", 2, 0, ]"), loadInto("id INT, region STRING", nested, "FORMAT JSON"));
  }

  @Test
  @Order(6)
  void avroSkipDropsTheFirstRecords() throws IOException {
    // A record of a required int id and a required string region, matching the table's two
    // columns.
    Schema schema = SchemaBuilder.record("r").fields().requiredInt("id").requiredString("region").endRecord();
    Path avro = dir.resolve("a.avro");
    try (DataFileWriter<GenericRecord> writer = new DataFileWriter<GenericRecord>(new GenericDatumWriter<>(schema))) {
      writer.create(schema, avro.toFile());
      for (int id = 1; id <= 3; id++) {
        writer.append(new GenericRecordBuilder(schema).set("id", id).set("region", "north").build());
      }
    }
    // Three records written; SKIP 1 drops the first, so 2 are loaded.
    assertEquals(List.of("[" + avro + ", 2, 0, ]"), loadInto("id INT, region STRING", avro, "FORMAT AVRO SKIP 1"));
  }

  @Test
  @Order(6)
  void prefixFillsTheFirstColumnsOfOneFile() throws IOException {
    Path csv = Files.write(dir.resolve("p.csv"), List.of("1,north", "2,south"));
    // The file has two columns and the table three; with PREFIX given, both lines of the file
    // load.
    assertEquals(List.of("[" + csv + ", 2, 0, ]"),
        loadInto("tag STRING, id INT, region STRING", csv, "FORMAT CSV SEPARATOR ',' PREFIX 'x'"));
  }

  @Test
  @Order(6)
  void parquetTextLoadsIntoADoubleColumn() throws IOException {
    rows("CREATE SCHEMA pq");
    rows("CREATE TABLE pq.s (price STRING)");
    rows("INSERT INTO TABLE pq.s VALUES ('12.5')");
    rows("COMMIT pq.s");
    Path export = dir.resolve("pq-export");
    // The export writes a directory tree; the first file in it ending in .parquet.snappy is the
    // one loaded.
    rows("EXPORT TABLE pq.s TO '" + export + "' FORMAT PARQUET");
    Path file;
    try (java.util.stream.Stream<Path> files = Files.walk(export)) {
      file = files.filter(f -> f.toString().endsWith(".parquet.snappy")).findFirst().get();
    }
    rows("CREATE TABLE pq.d (price DOUBLE)");
    // The text '12.5' of the exported STRING column loads into a DOUBLE column as 12.5.
    rows("LOAD DATA LOCAL INPATH '" + file + "' INTO TABLE pq.d FORMAT PARQUET");
    rows("COMMIT pq.d");
    assertEquals(List.of("[12.5]"), rows("SELECT price FROM pq.d"));
    rows("DROP SCHEMA pq CASCADE");
  }

  @Test
  @Order(6)
  void externalTableOnH2() throws Exception {
    // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after the setup connection closes,
    // so the external table can still reach it.
    String url = "jdbc:h2:mem:external;DB_CLOSE_DELAY=-1";
    try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement()) {
      st.execute("CREATE TABLE ITEMS(ID INT, NAME VARCHAR(10))");
      st.execute("INSERT INTO ITEMS VALUES (1, 'a'), (2, 'b')");
    }
    rows("CREATE SCHEMA ext");
    try {
      // The external table maps PUBLIC.ITEMS of the given JDBC URL; its lower-case column names
      // reach the upper-case H2 columns.
      assertEquals(List.of(), rows("CREATE EXTERNAL TABLE ext.items FROM PUBLIC.ITEMS IN '" + url + "'"));
      assertEquals(List.of("[2, b]"), rows("SELECT id, name FROM ext.items WHERE id = 2"));
    } finally {
      rows("DROP TABLE ext.items");
      rows("DROP SCHEMA ext");
    }
  }

  @Test
  @Order(141)
  void useHoldsForTheWorkAFrontEndStatementStarts() throws Exception {
    // The SELECT of INSERT ... SELECT runs on a loader thread, in the connection's session.
    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), sqlPort);
         BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
         Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
      // All statements go in one write, and shutdownOutput ends the input, so lines() collects
      // every answer until the server closes its side.
      out.write("admin\tsecret\nCREATE SCHEMA io\nUSE io\nCREATE TABLE ins (id INT)\nINSERT INTO TABLE ins VALUES (7)\n"
          + "COMMIT ins\nCREATE TABLE ins2 (id INT)\nINSERT INTO TABLE ins2 SELECT id FROM ins\nCOMMIT ins2\n");
      out.flush();
      socket.shutdownOutput();
      List<String> answers = in.lines().collect(Collectors.toList());
      assertTrue(answers.stream().noneMatch(line -> line.startsWith("ERROR")), answers.toString());
    }
    // The INSERT ... SELECT names ins without a schema, which only the connection's USE io lets it
    // find.
    assertEquals(List.of("[7]"), rows("SELECT id FROM io.ins2"));
  }

  @Test
  @Order(142)
  void viewQueryResolvesInTheViewSchema() {
    rows("CREATE SCHEMA s1");
    rows("USE s1");
    rows("CREATE TABLE orders (id INT, amount DOUBLE)");
    rows("INSERT INTO TABLE orders VALUES (1, 5.0), (2, 20.0)");
    rows("COMMIT orders");
    // Created while s1 is current, then again from default under the name s1.big2; both name
    // orders without a schema, and both return id 2, whose amount 20 is over 10.
    assertEquals(List.of(), rows("CREATE VIEW big AS SELECT id FROM orders WHERE amount > 10"));
    rows("USE default");
    assertEquals(List.of(), rows("CREATE VIEW s1.big2 AS SELECT id FROM orders WHERE amount > 10"));
    assertEquals(List.of("[2]"), rows("SELECT id FROM s1.big"));
    assertEquals(List.of("[2]"), rows("SELECT id FROM s1.big2"));
  }

  @Test
  @Order(142)
  void anIndexWhoseSwapCannotBeWrittenKeepsItsRows() throws IOException {
    Path swap = dir.resolve("big.index.swap.path");
    // The index size limit is set to 0 MB with big indexes on; the finally sets them to false and
    // 5000 and removes the file whatever the outcome.
    rows("SET big.index.limit.mb = 0");
    rows("SET big.index.enable = true");
    try {
      FileUtils.deleteDirectory(swap.toFile());
      // A plain file takes the swap directory's place, so nothing can be created under that path.
      Files.createFile(swap);
      plainTable("bi");
      rows("ALTER TABLE bi.t ADD INDEX byregion (region, SUM(qty))");
      String query = "SELECT region, SUM(qty) FROM bi.t GROUP BY region ORDER BY region";
      assertEquals(List.of("[north, 17]", "[south, 5]"), rows(query));
      // Read a second time, the sums must be the same: north 10 + 7, south 5.
      assertEquals(List.of("[north, 17]", "[south, 5]"), rows(query));
    } finally {
      Files.delete(swap);
      rows("SET big.index.enable = false");
      rows("SET big.index.limit.mb = 5000");
      dropTable("bi");
    }
  }

  @Test
  @Order(143)
  void createViewIfNotExists() {
    // s1.big already exists, so IF NOT EXISTS leaves it unchanged: it still returns id 2, not the
    // amount < 10 row.
    assertEquals(List.of(), rows("CREATE VIEW IF NOT EXISTS s1.big AS SELECT id FROM s1.orders WHERE amount < 10"));
    assertEquals(List.of("[2]"), rows("SELECT id FROM s1.big"));
    // s1.small is new and is created with its column named cheap_id; amount < 10 gives id 1.
    assertEquals(List.of(), rows("CREATE VIEW IF NOT EXISTS s1.small (cheap_id) AS SELECT id FROM s1.orders WHERE amount < 10"));
    assertEquals(List.of("[1]"), rows("SELECT cheap_id FROM s1.small"));
  }

  @Test
  @Order(144)
  void failureWithoutMessageIsAnError() {
    // Both statements end before a required part, and each must come back with a message, not
    // null.
    assertNotNull(error("DROP USER"));
    assertNotNull(error("CREATE USER dave IDENTIFIED BY"));
  }

  @Test
  @Order(145)
  void quotedSetValueLosesItsQuotes() {
    String option = "[Node 0, timestamp.precision, ";
    // SHOW CONFIG rows start with the node and the option's name; the old value is taken from
    // between that prefix and ']' and set back at the end.
    String old = rows("SHOW CONFIG").stream().filter(row -> row.startsWith(option)).findFirst().orElseThrow();
    rows("SET timestamp.precision = 'MINUTE'");
    // Set with quotes, the value is shown as MINUTE without them.
    assertTrue(rows("SHOW CONFIG").contains(option + "MINUTE]"));
    rows("SET timestamp.precision = " + StringUtils.substringBetween(old, option, "]"));
  }

  @Test
  @Order(146)
  void usersKeptAcrossRestart() throws Exception {
    rows("CREATE USER carol IDENTIFIED BY c1");
    // A restart starts with no user in memory.
    HiveAuthProvider.clear();
    rows("CREATE USER erin IDENTIFIED BY e1");
    HiveAuthProvider.clear();
    HiveAuthProvider auth = new HiveAuthProvider();
    // Both users, one created before each clear, must authenticate with their passwords after the
    // last clear.
    auth.Authenticate("carol", "c1");
    auth.Authenticate("erin", "e1");
  }

  @Test
  @Order(147)
  void reloadKeepsTablesUnderALicenceWithNoTableLimit() throws Exception {
    // The test's licence has a table limit of 0.
    Schemas.init().join();
    assertTrue(rows("SHOW TABLES IN s1").contains("[orders]"));
  }

  @Test
  @Order(6)
  void columnGrantsAndViewsProtectTheTable() {
    rows("CREATE SCHEMA us");
    rows("CREATE TABLE us.t (id INT, name STRING, amount DOUBLE)");
    // One user has INSERT and SELECT on id only, a second INSERT on the whole table, and a third
    // SELECT and INSERT on every table of us.
    rows("GRANT INSERT(id) ON us.t TO USER carol");
    rows("GRANT SELECT(id) ON us.t TO USER carol");
    rows("GRANT INSERT ON us.t TO USER bob");
    rows("GRANT SELECT, INSERT ON us.* TO USER dave");
    // an unknown name after a column list does not widen that list to every column
    assertEquals("Unknown privilege foo", error("GRANT SELECT(id), FOO ON us.t TO USER carol"));
    String insert = "INSERT INTO TABLE us.t VALUES (5, 'carol', 5.5)";
    // The INSERT writes every column, so an id-only grant is refused, while the table-wide and
    // schema-wide grants let it run.
    assertTrue(as("carol", insert).contains("no insert right on table 'us.t'"));
    assertEquals(null, as("bob", insert));
    assertEquals(null, as("dave", insert));
    // a user is shown his own grants only, on the schema as on the warehouse
    assertEquals(List.of(), rowsAs("dave", "SHOW GRANT ON us"));
    assertEquals(List.of(), rowsAs("dave", "SHOW GRANT ON warehouse"));

    String refused = "no select right on table 'us.t'";
    // Creating a view over the table needs the select right on it, which a user with no grant
    // lacks.
    assertTrue(as("eve", "CREATE VIEW evev AS SELECT id, name, amount FROM us.t").contains(refused));
    rows("CREATE VIEW us.v AS SELECT id, name, amount FROM us.t");
    rows("GRANT SELECT ON us.* TO USER dave");
    // a grant on a view checks nothing: the table behind it keeps its rows
    assertEquals(null, as("eve", "GRANT SELECT ON us.v TO USER eve"));
    assertTrue(as("eve", "SELECT * FROM us.v").contains(refused));
    assertTrue(as("eve", "SELECT COUNT(*) FROM us.v").contains(refused));
    assertEquals(null, as("dave", "SELECT * FROM us.v"));
    rows("DROP VIEW us.v");
    rows("DROP TABLE us.t");
    rows("DROP SCHEMA us");
  }

  /** @return the error of a statement run by the user, or null */
  private static String as(String user, String statement) {
    return execute(user, statement, new ArrayList<>());
  }

  /** Creates schema.t (id INT, region STRING, qty INT) holding three rows. */
  private static void plainTable(String schema) throws IOException {
    Path csv = dir.resolve(schema + ".csv");
    // Three rows: north 10, south 5, north 7, so north sums to 17 and counts 2.
    Files.write(csv, List.of("1,north,10", "2,south,5", "3,north,7"));
    rows("CREATE SCHEMA " + schema);
    rows("CREATE TABLE " + schema + ".t (id INT, region STRING, qty INT)");
    rows("LOAD DATA LOCAL INPATH '" + csv + "' INTO TABLE " + schema + ".t FORMAT CSV SEPARATOR ','");
    rows("COMMIT " + schema + ".t");
  }

  private static void dropTable(String schema) {
    rows("DROP TABLE " + schema + ".t");
    rows("DROP SCHEMA " + schema);
  }

  @Test
  @Order(5)
  void addIndexKeepsTheRowsAndFillsFromAnIndexHoldingItsColumns() throws IOException {
    plainTable("ix1");
    rows("ALTER TABLE ix1.t ADD INDEX byregion (region, SUM(qty))");
    assertEquals(List.of("[1, north, 10]", "[2, south, 5]", "[3, north, 7]"), rows("SELECT * FROM ix1.t ORDER BY id"));
    // The index added first has become the main one, and a main index can't be dropped.
    assertTrue(error("ALTER TABLE ix1.t DROP INDEX byregion").contains("main index"));

    // No main index (as a table saved so before): the new index is filled from one holding its columns.
    rows("ALTER TABLE ix1.t ADD INDEX byqty (qty, COUNT(*))");
    // byregion is taken from the schema and changed in place.
    Table byregion = Schemas.getVTable("ix1", "t").getTable("byregion");
    byregion.setMain(false);
    // byregion holds region, so counts is filled from it and answers north 2, south 1.
    rows("ALTER TABLE ix1.t ADD INDEX counts (region, COUNT(*))");
    assertEquals(List.of("[north, 2]", "[south, 1]"), rows("SELECT region, COUNT(*) FROM ix1.t GROUP BY region ORDER BY region"));
    // Once byregion stores nothing, no index holds id, and byid is refused.
    byregion.setNeedStore(false);
    assertTrue(error("ALTER TABLE ix1.t ADD INDEX byid (id, COUNT(*))").startsWith("No index of table"));
    dropTable("ix1");
  }

  @Test
  @Order(5)
  void droppingATableDropsItsAnalysis() throws IOException {
    plainTable("ixd");
    rows("SELECT region, SUM(qty) FROM ixd.t GROUP BY region");
    dropTable("ixd");
    // the flush of the analyser's stores writes nothing back, so the schema does not come back at restart
    assertTrue(IncrementalService.getStores().keySet().stream().noneMatch(s -> s.getTarget().getFullName().equals("ixd.t")));
    // The schema's warehouse directory is gone as well.
    assertFalse(Files.exists(dir.resolve("warehouse").resolve("ixd.db")));
  }

  @Test
  @Order(5)
  void anIndexCountsTheValuesOfAStringColumn() throws IOException {
    plainTable("ixs");
    rows("INSERT INTO TABLE ixs.t VALUES (4, NULL, 10)");
    rows("COMMIT ixs.t");
    // COUNT(region) skips the new row's NULL region, so qty 10 counts 1, not 2.
    assertEquals(List.of(), rows("ALTER TABLE ixs.t ADD INDEX c (qty, COUNT(region))"));
    assertEquals(List.of("[5, 1]", "[7, 1]", "[10, 1]"), rows("SELECT qty, COUNT(region) FROM ixs.t GROUP BY qty ORDER BY qty"));
    dropTable("ixs");
  }

  @Test
  @Order(5)
  void aPreJoinIndexAnswersItsJoin() throws Exception {
    // in the current schema (shop), which the ON clauses name the table of
    rows("CREATE TABLE items (id INT, cat STRING, qty INT)");
    rows("CREATE TABLE cats (cat STRING, dept STRING)");
    rows("INSERT INTO TABLE items VALUES (1, 'a', 2), (2, 'b', 7), (3, 'a', 4)");
    rows("INSERT INTO TABLE cats VALUES ('a', 'food'), ('b', 'tools')");
    rows("COMMIT items");
    rows("COMMIT cats");
    assertEquals(List.of(), rows("ALTER TABLE items ADD INDEX bydept (c.dept, SUM(qty)) LEFT JOIN cats c ON items.cat = c.cat"));
    // The index's COUNT row is 2: food and tools.
    assertTrue(rows("SHOW INDEXES IN items").contains("[bydept, COUNT, 2]"));
    // food gets 2 + 4 from items 1 and 3, tools 7 from item 2.
    assertEquals(List.of("[food, 6]", "[tools, 7]"),
        rows("SELECT c.dept, SUM(qty) FROM items LEFT JOIN cats c ON items.cat = c.cat GROUP BY c.dept ORDER BY c.dept"));
    // rows loaded later join the committed rows of the joined table, a key added since included
    rows("INSERT INTO TABLE cats VALUES ('s', 'sports')");
    rows("COMMIT cats");
    rows("INSERT INTO TABLE items VALUES (4, 'b', 1), (5, 's', 10)");
    rows("COMMIT items");
    // Item 4 adds 1 to tools, making 8, and item 5 joins the cat s added earlier, sports 10.
    assertEquals(List.of("[food, 6]", "[sports, 10]", "[tools, 8]"),
        rows("SELECT c.dept, SUM(qty) FROM items LEFT JOIN cats c ON items.cat = c.cat GROUP BY c.dept ORDER BY c.dept"));
    // a WHERE and an aggregate on the pre-joined column read it from the index
    assertEquals(List.of("[tools, 8]"),
        rows("SELECT c.dept, SUM(qty) FROM items LEFT JOIN cats c ON items.cat = c.cat WHERE c.dept = 'tools' GROUP BY c.dept"));
    // Three distinct depts, and the greatest of the strings is tools.
    assertEquals(List.of("[3, tools]"), rows("SELECT COUNT(DISTINCT c.dept), MAX(c.dept) FROM items LEFT JOIN cats c ON items.cat = c.cat"));
    // added over a table holding repeated rows, each row is counted
    rows("CREATE TABLE reps (cat STRING, qty INT)");
    rows("INSERT INTO TABLE reps VALUES ('a', 2), ('a', 2), ('b', 7)");
    rows("COMMIT reps");
    rows("ALTER TABLE reps ADD INDEX bydept (c.dept, SUM(qty), COUNT(*)) LEFT JOIN cats c ON reps.cat = c.cat");
    // The two identical rows both count: food 2 + 2 = 4 over 2 rows, tools 7 over 1.
    assertEquals(List.of("[food, 4, 2]", "[tools, 7, 1]"),
        rows("SELECT c.dept, SUM(qty), COUNT(*) FROM reps LEFT JOIN cats c ON reps.cat = c.cat GROUP BY c.dept ORDER BY c.dept"));
    // an aggregate over a column of the joined table named as one of the table's, also when the
    // table is read back at start before the joined table
    rows("CREATE TABLE lvls (grp STRING, qty INT)");
    rows("INSERT INTO TABLE lvls VALUES ('a', 100), ('b', 300)");
    rows("COMMIT lvls");
    rows("ALTER TABLE reps ADD INDEX bylvl (l.grp, SUM(l.qty), COUNT(*)) LEFT JOIN lvls l ON reps.cat = l.grp");
    String byLvl = "SELECT l.grp, SUM(l.qty), COUNT(*) FROM reps LEFT JOIN lvls l ON reps.cat = l.grp GROUP BY l.grp ORDER BY l.grp";
    // Each reps row of cat a joins lvls a at qty 100, so its two rows give 200; b's one row gives
    // 300. SUM(l.qty) reads lvls' qty, not reps'.
    assertEquals(List.of("[a, 200, 2]", "[b, 300, 1]"), rows(byLvl));
    // that column as the key, and in an aggregate after the table's column of its name
    rows("ALTER TABLE reps ADD INDEX byqty (l.qty, SUM(qty), SUM(l.qty)) LEFT JOIN lvls l ON reps.cat = l.grp");
    // Keyed by l.qty, 100 holds the two a rows, with reps qty 2 + 2 = 4 and l.qty 200; 300 holds
    // the b row, 7 and 300.
    assertEquals(List.of("[100, 4, 200]", "[300, 7, 300]"),
        rows("SELECT l.qty, SUM(reps.qty), SUM(l.qty) FROM reps LEFT JOIN lvls l ON reps.cat = l.grp GROUP BY l.qty ORDER BY l.qty"));
    // a WHERE on a column that an index reads only inside an aggregate is read through the join
    assertEquals(List.of("[b, 300, 1]"), rows(byLvl.replace("GROUP BY", "WHERE l.qty > 150 GROUP BY")));
    io.lornelix.Schema shop = Schemas.get("shop");
    VTable lvls = shop.get("lvls");
    // A new reps object prefetches while lvls is out of the schema, and lvls is put back in
    // finally. Only then is reps added and its prefetch completed, and the query must still give
    // the same answer.
    VTable reps = new VTable("reps", shop);
    shop.remove(lvls);
    try {
      reps.prefetch();
    } finally {
      shop.add(lvls);
    }
    shop.add(reps);
    reps.prefetchComplete();
    assertEquals(List.of("[a, 200, 2]", "[b, 300, 1]"), rows(byLvl));
    rows("DROP TABLE reps");
    rows("DROP TABLE lvls");
    // an analysed plan of the join, saved and read back twice, keeps its pre-joined column
    Field dept = Schemas.getVTable("shop", "items").getTable("bydept").getFields().stream()
        .filter(f -> f.getName().equals("dept")).findFirst().get();
    // The reference to items' dept field goes through serialization twice, and its full name still
    // names the cats column.
    assertEquals("shop.cats.dept", readBack(readBack(new RefTree(Schemas.getVTable("shop", "items"), dept))).getFullName());
    // exported, then imported under another name
    Path export = dir.resolve("prejoin-export");
    rows("EXPORT TABLE shop.items TO '" + export + "' FORMAT CSV");
    // The export writes under export/shop/items; the table imported as kept keeps the pre-join
    // index, whose count is now 3 depts.
    rows("IMPORT TABLE shop.kept FROM '" + export.resolve("shop").resolve("items") + "' FORMAT CSV");
    assertTrue(rows("SHOW INDEXES IN kept").contains("[bydept, COUNT, 3]"));
    assertEquals(List.of("[food, 6]", "[sports, 10]", "[tools, 8]"),
        rows("SELECT c.dept, SUM(qty) FROM kept LEFT JOIN cats c ON kept.cat = c.cat GROUP BY c.dept ORDER BY c.dept"));
    rows("DROP TABLE kept");
    // a DIMENSION table whose main index only stores the pre-joined column, also for rows loaded after a SELECT
    rows("CREATE DIMENSION TABLE catk (cat STRING, dept STRING, INDEX detail (cat, ALL(*)))");
    rows("INSERT INTO TABLE catk VALUES ('a', 'food'), ('b', 'tools'), ('s', 'sports')");
    rows("COMMIT catk");
    // The index is added after the SELECTs above have already read catk.
    assertEquals(List.of(), rows("ALTER TABLE items ADD INDEX bykept (k.dept, SUM(qty)) LEFT JOIN catk k ON items.cat = k.cat"));
    String byKept = "SELECT k.dept, SUM(qty) FROM items LEFT JOIN catk k ON items.cat = k.cat GROUP BY k.dept ORDER BY k.dept";
    assertEquals(List.of("[food, 6]", "[sports, 10]", "[tools, 8]"), rows(byKept));
    rows("INSERT INTO TABLE items VALUES (6, 'a', 1)");
    rows("COMMIT items");
    // Item 6, cat a with qty 1, adds to food: 6 + 1 = 7.
    assertEquals(List.of("[food, 7]", "[sports, 10]", "[tools, 8]"), rows(byKept));
    rows("DROP TABLE items");
    rows("DROP TABLE catk");
    rows("DROP TABLE cats");
  }

  /** Creates schema.t (see plainTable), and schema.s (k INT, n INT) with an index byregion pre-joining t on k. */
  private static Table preJoinIndex(String schema) throws IOException {
    plainTable(schema);
    rows("CREATE TABLE " + schema + ".s (k INT, n INT)");
    // The index keys s rows by t's region through s.k = t.id and sums n.
    assertEquals(List.of(), rows("ALTER TABLE " + schema + ".s ADD INDEX byregion (t.region, SUM(n)) LEFT JOIN " + schema + ".t t ON s.k = t.id"));
    return Schemas.getVTable(schema, "s").getTable("byregion");
  }

  /** @return a line of s for a pre-join computer of byregion: key k, n 4 */
  private static Object[] preJoinLine(Table index, String k) {
    // Each field of the index gets k's value when it is named k, "4" when it is named n, and null
    // otherwise.
    return Arrays.stream(index.getFieldArray()).map(f -> f.getName().equals("k") ? k : f.getName().equals("n") ? "4" : null).toArray();
  }

  @Test
  @Order(5)
  void aPreJoinOnANodeHoldingPartOfThePartitionsReadsTheJoinedRowsOfTheCluster() throws Exception {
    Table index = preJoinIndex("pj");
    License licence = master.getLicense();
    // another node holds the rest of the joined rows: they are read by a SELECT of the cluster,
    // refused without a licence as any SELECT
    PartitionManager.resetNbPartsByNode(2);
    try {
      master.setLicense(null);
      try (PreJoinComputer refused = new PreJoinComputer(index)) {
        // With no licence the computer's SELECT is refused, and it reports an emergency stop.
        assertTrue(refused.isEmergencyStop());
      }
      master.setLicense(licence);
      try (PreJoinComputer computer = new PreJoinComputer(index)) {
        computer.insertLine(preJoinLine(index, "3"));
        List<String> joined = new ArrayList<>();
        // The callback takes only the joined row and adds its text to the list.
        computer.compute(new JoinExecution(null, (vt, t, row, raw, keys, id, c) -> joined.add(Arrays.toString(row)), null, index, 0,
            new Object[0]), new ValueConverter(false, true));
        // Key 3 matches t's row 3, north, so the line comes back with region north beside n 4 and
        // k 3.
        assertEquals(List.of("[north, 4, 3]"), joined);
      }
    } finally {
      PartitionManager.resetNbPartsByNode(1);
      master.setLicense(licence);
    }
    rows("DROP TABLE pj.s");
    dropTable("pj");
  }

  @Test
  @Order(5)
  void aJoinGoesOnReadingItsCacheWhenTheJoinedTableCommits() throws Exception {
    Table index = preJoinIndex("pc");
    List<String> joined = new ArrayList<>();
    try (PreJoinComputer computer = new PreJoinComputer(index)) {
      for (String k : List.of("1", "2")) {
        // Keys 1 and 2 match t's rows 1, north, and 2, south.
        computer.insertLine(preJoinLine(index, k));
      }
      // After each joined line the callback inserts and commits a row of t; the two lines still
      // come back with north and south.
      computer.compute(new JoinExecution(null, (vt, t, row, raw, keys, id, c) -> {
        joined.add(Arrays.toString(row));
        // the joined table commits between the rows the load joins
        rows("INSERT INTO TABLE pc.t VALUES (" + (8 + joined.size()) + ", 'west', 1)");
        rows("COMMIT pc.t");
      }, null, index, 0, new Object[0]), new ValueConverter(false, true));
    }
    assertEquals(List.of("[north, 4, 1]", "[south, 4, 2]"), joined);
    rows("DROP TABLE pc.s");
    dropTable("pc");
  }

  @Test
  @Order(5)
  void samplingReadsAnIndexWithoutStoredLines() throws IOException {
    plainTable("ix4");
    VTable vt = Schemas.getVTable("ix4", "t");
    CardinalityComputer computer = AnalyserFactory.createSample(vt, "", "admin");
    // All 3 rows are sampled, and region has 2 distinct values.
    assertEquals(3, computer.getNumberOfFoundSamples());
    assertEquals(2, computer.getCardinality(vt.getField("region")));
    computer.close();
    dropTable("ix4");
  }

  @Test
  @Order(5)
  void bulkIndexesOnAPlainTable() throws Exception {
    plainTable("ix5");
    // with the monitor's security on, a user without the right adds no index
    IndexHelper refused = new IndexHelper(Schemas.getVTable("ix5", "t"), "nobody", "127.0.0.1", true);
    refused.addCreate("ix5", "t", "region, COUNT(*)", "", false);
    refused.runIndexes();
    Thread.sleep(2000);
    assertEquals(List.of("[default_index, KEY, id,region,qty]"),
        rows("SHOW INDEXES IN ix5.t").stream().filter(r -> r.contains(", KEY, ")).collect(Collectors.toList()));
    IndexHelper helper = new IndexHelper(Schemas.getVTable("ix5", "t"), "admin", "127.0.0.1", false);
    helper.addCreate("ix5", "t", "region, SUM(qty)", "", false);
    helper.addCreate("ix5", "t", "id, region", "", false);
    helper.runAsync(master);
    List<String> counts = List.of();
    // Polls up to 200 times, 100 ms apart, until both new indexes report a count other than 0.
    for (int i = 0; i < 200 && (counts.size() != 2 || counts.stream().anyMatch(c -> c.endsWith(" 0]"))); i++) {
      Thread.sleep(100);
      counts = rows("SHOW INDEXES IN ix5.t").stream().filter(r -> r.contains(", COUNT, ")).collect(Collectors.toList());
    }
    // index_2, on id and region, counts 3 keys; index_1, on region, counts 2.
    assertEquals(List.of("[index_2, COUNT, 3]", "[index_1, COUNT, 2]"), counts);
    assertEquals(List.of("[1, north, 10]", "[2, south, 5]", "[3, north, 7]"), rows("SELECT * FROM ix5.t ORDER BY id"));
    dropTable("ix5");
  }

  @Test
  @Order(5)
  void privilegesAreCheckedOnTheMasterUnlessBypassed() throws IOException {
    plainTable("ix7");
    // a refused statement leaves nothing behind, not even the name of its index
    String addIndex = "ALTER TABLE ix7.t ADD INDEX ax (region, COUNT(*))";
    Request refused = master.createRequest(addIndex, "nobody", "", "127.0.0.1");
    // createRequest already holds the error for a user without the right, so the request is never
    // executed.
    assertTrue(refused.getErrorMessage().startsWith("User nobody cannot perform ADD_INDEX"), refused.getErrorMessage());
    refused.cleanup();
    // as the smart scheduler creates its indexes: bypassed, with no user
    Request bypassed = master.createRequest(addIndex, "", "", "127.0.0.1", true);
    master.executeRequest(bypassed);
    // defaultString turns a null message into "".
    assertEquals("", StringUtils.defaultString(bypassed.getErrorMessage()));
    bypassed.cleanup();
    assertEquals(List.of("[north, 2]", "[south, 1]"), rows("SELECT region, COUNT(*) FROM ix7.t GROUP BY region ORDER BY region"));
    dropTable("ix7");
  }

  @Test
  @Order(5)
  void droppingAnIndexLeavesThePartitionsOfAnotherNode() throws IOException {
    plainTable("ix8");
    // the shared warehouse also holds the partitions of a second node, after this node's ones
    int other = PartitionManager.getPartitions(Schemas.getVTable("ix8", "t")).getLast() + 1;
    Path index = dir.resolve("warehouse").resolve("ix8.db").resolve("t").resolve("default_index");
    Files.createDirectories(index.resolve("part-" + other));
    // A 16-byte file is written beside the other node's part directory, under a name built from
    // other and other + 1.
    Files.write(index.resolve("_counts-" + other + "_" + (other + 1)), new byte[16]);
    // the first index replaces the main one, which each node drops
    assertEquals(List.of(), rows("ALTER TABLE ix8.t ADD INDEX byqty (qty, COUNT(*))"));
    try (var left = Files.list(index)) {
      // Only the other node's two entries remain in default_index, sorted by name.
      assertEquals(List.of("_counts-" + other + "_" + (other + 1), "part-" + other), left.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList()));
    }
    dropTable("ix8");
  }

  /** @return the reference written and read as the analyser's plan store does */
  private static RefTree readBack(RefTree ref) throws Exception {
    // Java serialization into memory and back again.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(ref);
    }
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      return (RefTree) in.readObject();
    }
  }

  /** @return the body of the monitor's answer to a POST of a form */
  private static String post(String route, String form) throws Exception {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + webPort + route))
        .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
        HttpResponse.BodyHandlers.ofString()).body();
  }

  @Test
  @Order(5)
  void anUnknownOptimizerIsAnswered() throws Exception {
    // An unknown optimizer name is answered with a JSON error.
    assertEquals("{\"error\":\"Parameters 'Nope' is not a valid optimization option.\"}",
        post("/optimize/index", "optimizer=Nope&table=shop.sales"));
  }

  @Test
  @Order(5)
  void theDefaultOptimizerResolves() throws Exception {
    plainTable("ixo");
    // A known optimizer on an existing table answers with a requests list.
    assertTrue(post("/optimize/index", "optimizer=Default&table=ixo.t").startsWith("{\"requests\":"));
    dropTable("ixo");
  }

  @Test
  @Order(5)
  void theMonitorCountsANewIndex() throws Exception {
    plainTable("ix10");
    rows("ALTER TABLE ix10.t ADD INDEX byregion (region, SUM(qty))");
    String indexes = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + webPort
        + "/get/indexes")).build(), HttpResponse.BodyHandlers.ofString()).body();
    // byregion over ix10.t counts 2 keys, north and south, and its size starts with a digit other
    // than 0.
    assertTrue(indexes.matches(".*\\{\"name\":\"byregion\",\"count\":2,\"size\":[1-9].*"), indexes);
    byte[] gzipped = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + webPort
        + "/get/memory/biggesttables?count=1000")).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
    // The table is dropped before the gzipped body is read; the body was received in full by then.
    dropTable("ix10");
    String biggest = new String(new GZIPInputStream(new ByteArrayInputStream(gzipped)).readAllBytes(), StandardCharsets.UTF_8);
    // The entry for ix10.t shows one index and one dictionary.
    assertTrue(biggest.contains("{\"name\":\"t\",\"schema\":\"ix10\",\"nbIndexes\":1,\"nbDictionaries\":1,"), biggest);
  }

  @Test
  @Order(5)
  void theDefaultOptimizerKeysAPreJoinIndexByTheJoinedColumn() throws Exception {
    plainTable("ixp");
    rows("CREATE TABLE ixp.zones (region STRING, zone STRING)");
    rows("INSERT INTO TABLE ixp.zones VALUES ('north', 'cold'), ('south', 'warm')");
    rows("COMMIT ixp.zones");
    String join = "SELECT z.zone, SUM(qty) FROM ixp.t LEFT JOIN ixp.zones z ON t.region = z.region GROUP BY z.zone";
    // The join is run three times so the optimizer has queries to work from.
    for (int i = 0; i < 3; i++) {
      rows(join);
    }
    // The optimizer answers one index to create and none to drop; the creation runs on its own, so
    // SHOW INDEXES is polled up to 200 times, 100 ms apart.
    assertEquals("{\"requests\":[{\"create\":1},{\"drop\":0}]}", post("/optimize/index", "optimizer=Default&table=ixp.t"));
    List<String> indexes = List.of();
    for (int i = 0; i < 200 && !indexes.contains("[index_1, KEY, zones.zone]"); i++) {
      Thread.sleep(100);
      indexes = rows("SHOW INDEXES IN ixp.t");
    }
    assertTrue(indexes.contains("[index_1, KEY, zones.zone]"), indexes.toString());
    // cold, from north, gets 10 + 7 = 17; warm, from south, gets 5.
    assertEquals(List.of("[cold, 17]", "[warm, 5]"), rows(join + " ORDER BY z.zone"));
    rows("DROP TABLE ixp.t");
    rows("DROP TABLE ixp.zones");
    rows("DROP SCHEMA ixp");
  }

  @Test
  @Order(5)
  void queriesLeadTheOptimizerToBuildIndexes() throws Exception {
    plainTable("ixe");
    for (int i = 0; i < 3; i++) {
      rows("SELECT region, SUM(qty) FROM ixe.t GROUP BY region");
      rows("SELECT id, COUNT(*) FROM ixe.t WHERE region = 'north' GROUP BY id");
    }
    String analyse = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + webPort
        + "/get/analyse?table=ixe.t&minHit=1&nbDays=30")).build(), HttpResponse.BodyHandlers.ofString()).body();
    // Three runs of two queries make 6 hits on the table.
    assertTrue(analyse.contains("\"hits\":6,\"new\":true"), analyse);
    assertEquals("{\"requests\":[{\"create\":1},{\"drop\":0}]}",
        post("/optimize/index", "optimizer=Last%20month%20tuning&table=ixe.t"));
    List<String> indexes = List.of();
    for (int i = 0; i < 200 && !indexes.contains("[index_1, COUNT, 3]"); i++) {
      Thread.sleep(100);
      indexes = rows("SHOW INDEXES IN ixe.t");
    }
    // the index built on the table declared without index is its main one, storing its rows
    assertTrue(indexes.containsAll(List.of("[index_1, MAIN, true]", "[index_1, VALUE, qty]")), indexes.toString());
    assertEquals(List.of("[1, north, 10]", "[2, south, 5]", "[3, north, 7]"), rows("SELECT * FROM ixe.t ORDER BY id"));
    dropTable("ixe");
  }

  @Test
  @Order(Integer.MAX_VALUE)
  void stopsOnAdminStop() throws Exception {
    // STOP is sent as an admin command to this node's address; the node thread must then end
    // within 30 s.
    Cluster.getInstance().getCommands().sendAdmin("localhost:" + nodePort, ClusterCommands.AdminCommand.STOP, null, false);
    node.join(TimeUnit.SECONDS.toMillis(30));
    assertFalse(node.isAlive(), "startServerBack returns once the node is stopped");
    // The servers close their sockets asynchronously: each port gets a few seconds to be free.
    for (int port : new int[]{nodePort, nodePort + 1, sqlPort, webPort}) {
      // Each port is tried again every 200 ms for up to 10 s, and a successful bind shows it is
      // free.
      for (long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10); ; Thread.sleep(200)) {
        try (ServerSocket socket = new ServerSocket(port)) {
          assertEquals(port, socket.getLocalPort());
          break;
        } catch (IOException e) {
          if (System.currentTimeMillis() > end) {
            throw new AssertionError("port " + port + " still bound (node " + nodePort + ", web " + webPort
                + ", sql " + sqlPort + ")", e);
          }
        }
      }
    }
  }
}
