package io.lornelix.server;

import io.lornelix.KillQueryManager;
import io.lornelix.Table;
import io.lornelix.ValueConverter;
import io.lornelix.atlas.IndeximaAtlasFactory;
import io.lornelix.conf.CommunicationConfiguration;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.ConfLimitOptions;
import io.lornelix.conf.ConfOption;
import io.lornelix.conf.ConfOptions;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.conf.ConfStorageOptions;
import io.lornelix.conf.ConfigurationProperties;
import io.lornelix.conf.DeprecatedProperties;
import io.lornelix.conf.LogConfiguration;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.file.IO;
import io.lornelix.monitor.Web;
import io.lornelix.server.clustering.ClusteringService;
import io.lornelix.server.net.ConnectivityService;
import io.lornelix.server.net.NetworkManager;
import io.lornelix.server.net.NetworkManagerException;
import io.lornelix.tree.SQL;
import io.lornelix.tree.ValStr;
import io.lornelix.util.NamedThreadFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The node process: its start ({@link #startServerBack()}), its servers ({@link #startServer()}: the
 * node network and the admin listener on node.port + 1), its stop (admin STOP or a kill signal) and the
 * pools that run the work the other nodes send (requests, inserts, sub-query rows).
 */
public final class NodeServer {

  private static final Logger LOGGER = LogManager.getLogger(NodeServer.class);

  /**
   * Rows of a sub-query result are inserted by batches of this size, each batch on the send-row pool.
   */
  private static final int SEND_ROW_BATCH_SIZE = 1000;

  /**
   * Delay between two looks for the statement that the rows of a sub-query are meant for.
   */
  private static final long WAIT_REQUEST_STEP_MS = 10L;

  /**
   * Delay between two looks at a table whose commit delays an insert.
   */
  private static final long WAIT_COMMIT_STEP_MS = 10L;

  /**
   * Admin log files older than this are removed by PURGE_LOG.
   */
  private static final long LOG_RETENTION_MS = TimeUnit.DAYS.toMillis(7);

  /**
   * Released once the node is stopped; {@link #startServerBack()} waits on it.
   */
  private static final CountDownLatch STOPPED = new CountDownLatch(1);
  private static final AtomicBoolean STOPPING = new AtomicBoolean(false);
  private static final AtomicBoolean KILLER_STARTED = new AtomicBoolean(false);
  private static final AtomicBoolean SERVER_STARTED = new AtomicBoolean(false);

  private static volatile AdminListener adminListener;

  private NodeServer() {
  }

  /**
   * Pools, created on first use so that the configuration is read only once the node starts.
   */
  private static final class Pools {
    /**
     * Work that other nodes ask for (node.queries threads).
     */
    static final ExecutorService REQUESTS = Executors.newFixedThreadPool(
        Math.max(1, ConfBaseOptions.NODE_QUERIES.getInt()), new NamedThreadFactory("NodeServer"));
    /**
     * Inserts of received rows (insert.poolsize threads).
     */
    static final ExecutorService INSERTS = Executors.newFixedThreadPool(
        Math.max(1, ConfOtherOptions.INSERT_POOL.getInt()), new NamedThreadFactory("NodeInsert"));
    /**
     * Bytes of the records queued or running on the insert pool (insert.queue.mem.size.mb).
     */
    static final int INSERT_MEMORY = (int) Math.max(1L,
        Math.min(Integer.MAX_VALUE, ConfLimitOptions.INSERT_QUEUE_MEM_SIZE.getLong()));
    static final Semaphore INSERT_MEMORY_SLOTS = new Semaphore(INSERT_MEMORY);
    /**
     * Inserts of the sub-query rows the master pushes (dedicated.socket.pool.size threads).
     */
    static final ExecutorService SEND_ROWS = Executors.newFixedThreadPool(
        Math.max(1, ConfOtherOptions.DEDICATED_SOCKET_POOL_SIZE.getInt()), new NamedThreadFactory("NodeSendRow"));
    /**
     * One thread per admin connection: some commands (ACK_KILL) wait long.
     */
    static final ExecutorService ADMIN = Executors.newCachedThreadPool(new NamedThreadFactory("NodeAdmin"));

    private Pools() {
    }
  }

  // ---------------------------------------------------------------------------------------- start

  /**
   * Starts the node: checks the configuration, hands this node's address and the primary's to the
   * clustering, which then drives the node through bootstrap, initialize, connect, load and serve,
   * and waits until the node is stopped (admin STOP or a kill signal).
   *
   * @param args the start arguments, see {@link #startAddresses(String[], String[])}
   * @throws InterruptedException when the waiting thread is interrupted
   */
  public static void startServerBack(String... args) throws InterruptedException {
    LogConfiguration.initLog();
    // The cluster sets nodes.requested from the node list, on which the partitions default rests.
    Cluster.getInstance();
    applyRenamedProperties();
    WarehouseConfiguration.getInstance().init();
    StartupChecks.checkMandatoryFiles();
    StartupChecks.checkConfigurationProperties();
    StartupChecks.checkConfigurationValidity();
    StartupChecks.checkWorkingDirectoriesAreUsable();
    ConfOptions.dumpAtStartup();

    String[] nodes = ConfBaseOptions.NODES.getArray();
    String[] addresses = startAddresses(nodes, args);
    String nodeAddress = addresses[0];
    String primaryNodeAddress = addresses[1];
    LOGGER.info("Starting node '{}' (primary '{}', cluster of {} node(s))", nodeAddress, primaryNodeAddress, nodes.length);
    Cluster.getInstance().getHost().setHostName(nodeAddress);
    Cluster.getInstance().getHost().setPrimaryHostName(primaryNodeAddress);

    ClusteringService.instance().configure(nodeAddress, primaryNodeAddress);

    STOPPED.await();
    LOGGER.info("Node '{}' stopped", nodeAddress);
  }

  /**
   * This node's address and the primary's. In dynamic mode (no node configured), a node started by
   * start-node.sh --host H --attach M (as the YARN application starts it) is H and its primary M,
   * both on node.port unless they give a port; nodes.primary, when set, is the primary in either mode.
   *
   * @param nodes the configured nodes
   * @param args the start arguments
   * @return this node's address, then the primary's (host:port)
   * @throws IllegalStateException when no configured node is this machine
   */
  static String[] startAddresses(String[] nodes, String[] args) {
    String host = argument(args, "--host");
    String attach = argument(args, "--attach");
    boolean dynamic = nodes.length == 0 && host != null && attach != null;
    String nodeAddress = dynamic ? toAddress(host) : findNodeAddress(nodes);
    String primary = StringUtils.isNotBlank(ConfBaseOptions.NODES_PRIMARY.getString(""))
        ? ConfBaseOptions.NODES_PRIMARY.getString().trim()
        : dynamic ? attach : nodes[0];
    return new String[]{nodeAddress, toAddress(primary)};
  }

  /**
   * @return the value following the argument name, null when absent
   */
  private static String argument(String[] args, String name) {
    int index = Arrays.asList(args).indexOf(name);
    return index >= 0 && index + 1 < args.length ? args[index + 1] : null;
  }

  /**
   * An option still configured under its former name takes that value, unless its new name is
   * configured too; the monitor then reports the former name as deprecated.
   */
  static void applyRenamedProperties() {
    DeprecatedProperties.renamedProperties().forEach((oldKey, newKey) -> {
      String value = ConfigurationProperties.getProperty(oldKey);
      if (value != null && !ConfigurationProperties.containsKey(newKey)) {
        ConfigurationProperties.useOldPropertyValue(oldKey, newKey, value);
        // The option may have been read already (by the static part of its class).
        ConfOption option = ConfOptions.getOptionByName(newKey, null);
        if (option != null) {
          option.updateValue(option.transformIn(value));
        }
        LOGGER.warn("Option '{}' is deprecated, its value is used for '{}'", oldKey, newKey);
      }
    });
  }

  /**
   * @return the address (host:port, as the clustering addresses the nodes) of the configured node
   *     that designates this machine on node.port
   * @throws IllegalStateException when none does
   */
  static String findNodeAddress(String[] nodes) {
    if (nodes.length == 0) {
      throw new IllegalStateException("No node is configured, set the option '" + ConfBaseOptions.NODES.getKey() + "'");
    }
    int port = ConfBaseOptions.NODE_PORT.getInt();
    for (String node : nodes) {
      if (Cluster.getPort(node) == port && isLocalHost(Cluster.getHost(node))) {
        return toAddress(node);
      }
    }
    throw new IllegalStateException("None of the configured nodes " + String.join(",", nodes)
        + " is this machine on port " + port);
  }

  /**
   * @return host:port of a configured node ("host" alone is on node.port)
   */
  static String toAddress(String node) {
    return Cluster.getHost(node) + ":" + Cluster.getPort(node);
  }

  private static boolean isLocalHost(String host) {
    try {
      for (InetAddress address : InetAddress.getAllByName(host)) {
        if (address.isLoopbackAddress() || address.isAnyLocalAddress()
            || NetworkInterface.getByInetAddress(address) != null) {
          return true;
        }
      }
    } catch (UnknownHostException | SocketException e) {
      LOGGER.warn("Cannot resolve configured node host '{}': {}", host, e.getMessage());
    }
    return false;
  }

  /**
   * Starts listening to the other nodes (node.port) and to the admin commands (node.port + 1).
   *
   * @throws IOException when a port can't be listened to
   */
  public static void startServer() throws IOException {
    try {
      NetworkManager.instance().startListening();
    } catch (NetworkManagerException e) {
      throw new IOException(e.getMessage(), e);
    }
    startAdminListener(ConfBaseOptions.NODE_PORT.getInt() + 1);
    SERVER_STARTED.set(true);
  }

  /**
   * Starts the admin listener once.
   *
   * @param port the port to listen to, 0 for any free one
   * @return the port listened to
   */
  static synchronized int startAdminListener(int port) throws IOException {
    if (adminListener == null) {
      adminListener = new AdminListener(SocketManager.getInstance().createServer(port));
      adminListener.start();
    }
    return adminListener.getPort();
  }

  /**
   * Installs, once, the handler of the kill signals (Ctrl-C, SIGTERM): the node is stopped cleanly
   * before the process ends.
   */
  public static void startKiller() {
    if (KILLER_STARTED.compareAndSet(false, true)) {
      Runtime.getRuntime().addShutdownHook(new Thread(NodeServer::stopNode, "NodeKiller"));
    }
  }

  /**
   * Stops the node once: no more requests, running ones cancelled, services stopped, journals saved,
   * listeners closed; then {@link #startServerBack()} returns.
   */
  static void stopNode() {
    if (!STOPPING.compareAndSet(false, true)) {
      return;
    }
    LOGGER.info("Stopping node");
    try {
      if (SERVER_STARTED.get()) {
        RequestRunner.disable();
        Master master = Cluster.getInstance().getHost().getMaster();
        if (master != null) {
          master.closeAllRequests("Node is stopping, cancelling request");
        }
        Cluster.getInstance().getServices().stopRunningProcesses();
        Cluster.getInstance().getServices().stopServices();
        // the monitor (webui.port) that the node started
        Web.stop();
        try {
          Cluster.getInstance().saveAll();
        } catch (IOException e) {
          LOGGER.error("Fail saving the node state while stopping", e);
        }
        ConnectivityService.instance().stopAll();
        try {
          NetworkManager.instance().stopListening();
        } catch (NetworkManagerException e) {
          LOGGER.error("Fail closing the node network", e);
        }
      }
      closeAdminListener();
    } catch (RuntimeException e) {
      LOGGER.error("Fail stopping node", e);
    } finally {
      STOPPED.countDown();
    }
  }

  static synchronized void closeAdminListener() {
    if (adminListener != null) {
      adminListener.close();
      adminListener = null;
    }
  }

  // ---------------------------------------------------------------------------------------- pools

  /**
   * Runs a task asked by another node on the node pool; a failure is logged.
   */
  public static void executeOnPool(Runnable task) {
    Pools.REQUESTS.execute(() -> runLogged(task));
  }

  /**
   * Runs an insert task on the insert pool. The tasks queued or running may hold at most
   * insert.queue.mem.size.mb bytes: the caller waits until the memory of this record is free.
   *
   * @param memoryUsed bytes of the record the task inserts
   * @throws InterruptedException when interrupted while waiting for memory
   */
  public static void executeOnInsertPool(Runnable task, int memoryUsed) throws InterruptedException {
    // A record bigger than the whole queue takes the whole queue, so it still runs.
    final int permits = Math.max(0, Math.min(memoryUsed, Pools.INSERT_MEMORY));
    Pools.INSERT_MEMORY_SLOTS.acquire(permits);
    try {
      Pools.INSERTS.execute(() -> {
        try {
          runLogged(task);
        } finally {
          Pools.INSERT_MEMORY_SLOTS.release(permits);
        }
      });
    } catch (RejectedExecutionException e) {
      Pools.INSERT_MEMORY_SLOTS.release(permits);
      throw e;
    }
  }

  private static void runLogged(Runnable task) {
    try {
      task.run();
    } catch (RuntimeException | Error e) {
      LOGGER.error("NodeServer task failure.", e);
    }
  }

  /**
   * Inserts one row routed to this node into its partition of the table. Nothing is inserted for a
   * killed request; an insert waits while the table commits.
   *
   * @param ipart global partition of the row
   * @param nbRows number of source rows the row stands for
   * @param requestId request the row belongs to
   * @throws IOException when the insert fails ({@link io.lornelix.exception.IndexTooBigException} when
   *     the index is over its limits)
   * @throws InterruptedException when interrupted while waiting for a commit
   */
  public static void executeInsert(int ipart, Table table, Object[] dims, Object[] values, Object[] aggregates,
                                   Object[] countDistinct, long nbRows, int requestId)
      throws IOException, InterruptedException {
    if (KillQueryManager.getInstance().isKilled(requestId)) {
      return;
    }
    while (table.hasFlag(Table.Flag.TABLE_COMMITING)) {
      Thread.sleep(WAIT_COMMIT_STEP_MS);
      if (KillQueryManager.getInstance().isKilled(requestId)) {
        return;
      }
    }
    long start = System.nanoTime();
    table.insert(ipart, dims, values, aggregates, countDistinct, nbRows);
    MonitorLoading.getInstance().addInsert(System.nanoTime() - start);
  }

  /**
   * Reads the rows of a sub-query result that the master sends to this node, inserts them into the
   * table of the sub-query, then marks the sub-query complete, so that the statements waiting for it
   * run.
   * Rows of a statement that did not reach this node within tempo.request.wait.ms are dropped.
   *
   * @param in rows, each a byte 1 then its values by the sub-query column types
   * @param master the master node of the request
   * @param node this node, as the master addressed it
   * @param requestId the request
   * @param subId the sub-request (1 for the first root sub-query)
   */
  public static void executeSendRow(DataInputStream in, int master, int node, int requestId, int subId)
      throws IOException {
    final ClusterRequests requests = Cluster.getInstance().getRequestManager();
    SQL sql = waitRequest(requests, master, requestId, node);
    if (sql == null) {
      if (!requests.isBannedRequest(master, requestId, node)) {
        LOGGER.warn("[{}:{}] No statement received from master {} for the rows sent, rows dropped", requestId, subId, master);
        requests.banRequest(master, requestId, node);
      }
      drain(in);
      return;
    }
    if (subId < 1 || subId > sql.getRootSubQueriesCount()) {
      drain(in);
      throw new IOException("Unexpected sub-request " + subId + " for request " + requestId);
    }
    final SQL sub = sql.getRootSubQuery(subId - 1);
    final Table table = sub.getSubTable();
    if (table == null) {
      drain(in);
      throw new IOException("No table receives the rows of sub-request " + subId + " of request " + requestId);
    }
    // The rows hold the columns the result keeps: the hidden ones, last in the select list, are not sent.
    final SQL.Type[] types = Arrays.copyOf(sub.getSelectType(),
        sub.getSelectType().length - sub.getMaskGroupByColumns().size());
    final List<Future<?>> inserts = new ArrayList<>();
    List<Object[]> batch = new ArrayList<>(SEND_ROW_BATCH_SIZE);
    long count = 0;
    while (in.read() != -1) {
      batch.add(readRow(in, types));
      count++;
      if (batch.size() == SEND_ROW_BATCH_SIZE) {
        inserts.add(submitRows(table, batch));
        batch = new ArrayList<>(SEND_ROW_BATCH_SIZE);
      }
    }
    if (!batch.isEmpty()) {
      inserts.add(submitRows(table, batch));
    }
    try {
      for (Future<?> insert : inserts) {
        insert.get();
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted while inserting the rows of request " + requestId, e);
    } catch (ExecutionException e) {
      throw new IOException("Fail inserting the rows of request " + requestId + ": " + e.getCause().getMessage(), e.getCause());
    }
    table.fastCommit();
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("[{}:{}] {} sub-query rows received", requestId, subId, count);
    }
    // The sub-query is complete: the statements waiting for it may run.
    sub.subQueryFinished();
  }

  private static SQL waitRequest(ClusterRequests requests, int master, int requestId, int node) {
    final long end = System.currentTimeMillis() + ConfOtherOptions.TEMPO_WAIT_REQUEST.getLong();
    SQL sql = requests.getRequest(master, requestId, node);
    while (sql == null && !requests.isBannedRequest(master, requestId, node)
        && !KillQueryManager.getInstance().isKilled(requestId) && System.currentTimeMillis() < end) {
      try {
        Thread.sleep(WAIT_REQUEST_STEP_MS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return null;
      }
      sql = requests.getRequest(master, requestId, node);
    }
    return sql;
  }

  /**
   * Reads one row as {@link SendRowSession} writes it; the null markers come back as null.
   */
  static Object[] readRow(DataInputStream in, SQL.Type[] types) throws IOException {
    Object[] row = new Object[types.length];
    for (int n = 0; n < types.length; n++) {
      switch (types[n]) {
        case STRING: {
          String s = IO.loadString(in);
          row[n] = ValStr.NULL_STRING.equals(s) ? null : s;
          break;
        }
        case LONG: {
          long l = in.readLong();
          row[n] = l == Long.MIN_VALUE ? null : l;
          break;
        }
        case DOUBLE: {
          double d = in.readDouble();
          row[n] = Double.isNaN(d) ? null : d;
          break;
        }
        default:
          break;
      }
    }
    return row;
  }

  private static Future<?> submitRows(Table table, List<Object[]> rows) {
    return Pools.SEND_ROWS.submit(() -> {
      ValueConverter converter = new ValueConverter(false, true);
      PartitionManager.PartitionRange partitions = PartitionManager.getPartitions(table.getVTable());
      int partitionCount = Math.max(1, partitions.getCount());
      for (Object[] row : rows) {
        Object[] line = table.extractLine(row);
        Object[] dims = converter.extractDims(table, line);
        Object[] values = converter.extractValues(table, line);
        int ipart = partitions.getFirst() + (dims.length == 0 ? 0 : PartitionManager.computePartitionIndex(dims, partitionCount));
        table.insertRow(ipart, dims, values);
      }
      return null;
    });
  }

  private static void drain(DataInputStream in) throws IOException {
    byte[] buffer = new byte[8192];
    while (in.read(buffer) != -1) {
      // the rows are dropped
    }
  }

  // ---------------------------------------------------------------------------------------- admin

  /**
   * Answers the admin commands that {@link ClusterCommands} and {@link ClusterDiagnostic} send: the
   * communication key, the command name, its arguments, then the answer the sender reads.
   */
  static final class AdminListener implements Runnable {

    private final ServerSocket serverSocket;
    private final Thread thread;

    AdminListener(ServerSocket serverSocket) {
      this.serverSocket = serverSocket;
      this.thread = new Thread(this, "NodeAdminListener");
      this.thread.setDaemon(true);
    }

    void start() {
      LOGGER.info("Admin commands listened on port {}", getPort());
      thread.start();
    }

    int getPort() {
      return serverSocket.getLocalPort();
    }

    void close() {
      try {
        serverSocket.close();
      } catch (IOException e) {
        LOGGER.warn("Fail closing the admin listener", e);
      }
    }

    @Override
    public void run() {
      while (!serverSocket.isClosed()) {
        try {
          Socket socket = serverSocket.accept();
          Pools.ADMIN.execute(() -> handle(socket));
        } catch (IOException e) {
          if (!serverSocket.isClosed()) {
            LOGGER.error("Admin listener failure", e);
          }
        }
      }
    }

    private void handle(Socket socket) {
      try (Socket s = socket;
           DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
           DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()))) {
        String key = IO.loadString(in);
        // A node of another version has another key: it gets no answer.
        if (!CommunicationConfiguration.key().equals(key)) {
          LOGGER.warn("Admin command from {} refused: wrong communication key", s.getRemoteSocketAddress());
          return;
        }
        String name = IO.loadString(in);
        ClusterCommands.AdminCommand command;
        try {
          command = ClusterCommands.AdminCommand.valueOf(name);
        } catch (IllegalArgumentException e) {
          LOGGER.warn("Unknown admin command '{}' from {}", name, s.getRemoteSocketAddress());
          return;
        }
        LOGGER.info("Admin command {} from {}", command, s.getRemoteSocketAddress());
        answer(command, in, out);
        out.flush();
      } catch (IOException e) {
        LOGGER.warn("Admin command failure: {}", e.getMessage());
      }
    }
  }

  static void answer(ClusterCommands.AdminCommand command, DataInputStream in, DataOutputStream out) throws IOException {
    switch (command) {
      case STOP:
        IO.save(out, "OK");
        out.flush();
        new Thread(NodeServer::stopNode, "NodeStop").start();
        break;
      case LOG:
        sendLogFile(IO.loadString(in), out);
        break;
      case THREADDUMP:
        out.writeBoolean(Cluster.getInstance().getHost().isPrimaryMaster());
        out.write(threadDump().getBytes(StandardCharsets.UTF_8));
        break;
      case ARCH_INFO:
        IO.save(out, archInfo());
        break;
      case GC_INFO:
        List<String> infos = gcInfos();
        out.writeInt(infos.size());
        for (String info : infos) {
          IO.save(out, info);
        }
        break;
      case PURGE_LOG:
        IO.save(out, purgeLogs() ? "OK" : "KO");
        break;
      case GC:
        System.gc();
        break;
      case VERSION:
        IO.save(out, Cluster.readProductVersion());
        break;
      case IOSTAT:
        IO.save(out, ChannelMonitor.getInstance().format());
        break;
      case KILL:
        kill(in);
        break;
      case ACK_KILL:
        KillQueryManager.waitKill(in.readInt());
        IO.save(out, "OK");
        break;
      case IMPORT_ATLAS: {
        boolean deleteNonExisting = in.readBoolean();
        executeOnPool(() -> IndeximaAtlasFactory.getInstance().getWarehouseImporter().importWarehouse(deleteNonExisting));
        break;
      }
      case SWAP:
        ConfStorageOptions.BIG_INDEX_SWAP_PATH.updateValue(IO.loadString(in));
        break;
      default:
        throw new IOException("Admin command " + command + " is not handled");
    }
  }

  /**
   * KILL carries its argument count, then the request id, the user ("" for the node itself), the
   * reason and whether the operation check is skipped. Only the node holding the request kills it.
   */
  private static void kill(DataInputStream in) throws IOException {
    int count = in.readInt();
    if (count != 4) {
      throw new IOException("KILL expects 4 arguments, not " + count);
    }
    int uniqueId = in.readInt();
    String user = IO.loadString(in);
    String reason = IO.loadString(in);
    boolean forceKill = in.readBoolean();
    Request request = Master.getRequest(uniqueId);
    if (request != null) {
      request.getInfos().kill(user.isEmpty() ? null : user, reason, forceKill);
    }
  }

  /**
   * Sends "OK" then the file, or "KO" when it is not a file of a log folder.
   */
  private static void sendLogFile(String fileName, DataOutputStream out) throws IOException {
    Path file = Paths.get(fileName).toAbsolutePath().normalize();
    if (isInFolder(file, LogConfiguration.logDir()) || isInFolder(file, LogConfiguration.hiveLogDir())) {
      if (Files.isRegularFile(file)) {
        IO.save(out, "OK");
        Files.copy(file, out);
        return;
      }
    } else {
      LOGGER.warn("Log file '{}' refused: not in a log folder", fileName);
    }
    IO.save(out, "KO");
  }

  private static boolean isInFolder(Path file, String folder) {
    return folder != null && file.startsWith(Paths.get(folder).toAbsolutePath().normalize());
  }

  /**
   * Removes the log files older than a week and the temporary log archives.
   *
   * @return false when one could not be removed
   */
  static boolean purgeLogs() {
    String logDir = LogConfiguration.logDir();
    if (logDir == null) {
      return true;
    }
    File[] files = new File(logDir).listFiles(File::isFile);
    if (files == null) {
      return true;
    }
    long limit = System.currentTimeMillis() - LOG_RETENTION_MS;
    boolean purged = true;
    for (File file : files) {
      if (file.getName().startsWith("tmp-") || file.lastModified() < limit) {
        if (!file.delete()) {
          LOGGER.warn("Cannot purge log file {}", file);
          purged = false;
        }
      }
    }
    return purged;
  }

  static String threadDump() {
    StringBuilder sb = new StringBuilder(16 * 1024);
    for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
      Thread t = entry.getKey();
      sb.append('"').append(t.getName()).append("\" #").append(t.getId())
          .append(t.isDaemon() ? " daemon" : "").append(" prio=").append(t.getPriority())
          .append(' ').append(t.getState()).append('\n');
      for (StackTraceElement element : entry.getValue()) {
        sb.append("\tat ").append(element).append('\n');
      }
      sb.append('\n');
    }
    return sb.toString();
  }

  /**
   * @return os name, os version, architecture, processors, max heap bytes, java version
   */
  static String archInfo() {
    return String.join(",",
        System.getProperty("os.name"),
        System.getProperty("os.version"),
        System.getProperty("os.arch"),
        String.valueOf(Runtime.getRuntime().availableProcessors()),
        String.valueOf(Runtime.getRuntime().maxMemory()),
        System.getProperty("java.version"));
  }

  /**
   * @return one "collector,count,time ms" line per garbage collector
   */
  static List<String> gcInfos() {
    List<String> infos = new ArrayList<>();
    for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
      infos.add(gc.getName() + "," + gc.getCollectionCount() + "," + gc.getCollectionTime());
    }
    return infos;
  }
}
