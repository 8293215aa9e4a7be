/*
 * Handles LOAD orders on a node: for file, JDBC and memory messages it rebuilds LoadParameters and
 * a LoadContext from the message fields, looks up the VTable by schema and name, builds the
 * matching DataLoader with the master node id and starts it. The three message handlers hand the
 * work to the node pool, so the network thread returns at once. executeLoadSelect instead runs on
 * the caller's thread, reads rows from the given stream and blocks until its loader ends.
 */
package io.lornelix.server.operation.load;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.jdbc.JDBCConnect;
import io.lornelix.server.Client;
import io.lornelix.server.NodeServer;
import io.lornelix.server.load.DataLoader;
import io.lornelix.server.load.DataLoaders;
import io.lornelix.server.load.LoadContext;
import io.lornelix.server.load.LoadHelper;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.LoadFileRequest;
import io.lornelix.server.net.message.LoadJdbcRequest;
import io.lornelix.server.net.message.LoadMemoryRequest;
import io.lornelix.tree.LoadParameters;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

/**
 * Exécution d'une requête LOAD sur un node du cluster.
 *
 * <p>Le node reçoit l'ordre de chargement depuis le master et lance un DataLoader qui réalise l'ajout des données dans le cluster. Les
 * résultats, nombre de lignes correctes et nombres d'erreurs, sont envoyés au master.
 */
public class LoadNodeOperation {

  /**
   * Shared empty array passed to toArray, which then allocates an array sized to each line.
   */
  public static final String[] EMPTY_STRING_ARRAY = new String[0];

  @NetMessageHandler
  public static void executeLoadFile(int masterNodeId, LoadFileRequest loadFileRequest) {
    // Runs on the node pool so the message handler returns without waiting for the load.
    NodeServer.executeOnPool(() -> doExecuteLoadFile(masterNodeId, loadFileRequest));
  }

  /**
   * Copies the file settings from the message; data is an empty list because rows are read from
   * the path.
   */
  private static void doExecuteLoadFile(int masterNodeId, LoadFileRequest loadFileRequest) {
    LoadContext.Format format = LoadContext.Format.valueOf(loadFileRequest.getFormat());
    LoadParameters params = new LoadParameters();
    params.setDataSep(loadFileRequest.getSeparator());
    params.setDataFormat(format);
    params.setSkip(loadFileRequest.getSkip());
    params.setNoCheck(loadFileRequest.getNoCheck());
    params.setLocale(loadFileRequest.getLocale());
    params.setData(Collections.emptyList());
    params.setDataSuffix(loadFileRequest.getSuffix());
    // The file path names the load source and is given with the prefix from the message.
    LoadContext context = new LoadContext(loadFileRequest.getPath(), loadFileRequest.getPrefix(), params);
    VTable vTable = Schemas.getVTable(loadFileRequest.getSchemaName(), loadFileRequest.getVTableName());
    DataLoader dataLoader = DataLoaders.createFileLoader(
        context,
        masterNodeId,
        vTable,
        loadFileRequest.getRequestUniqueId(),
        loadFileRequest.getLimit(),
        loadFileRequest.getUser(),
        loadFileRequest.getVTableName()
    );
    DataLoaders.runLoader(dataLoader);
  }

  @NetMessageHandler
  public static void executeLoadJdbc(int masterNodeId, LoadJdbcRequest loadJdbcRequest) {
    NodeServer.executeOnPool(() -> doExecuteLoadJdbc(masterNodeId, loadJdbcRequest));
  }

  private static void doExecuteLoadJdbc(int masterNodeId, LoadJdbcRequest loadJdbcRequest) {
    // construction de la configuration de chargement
    JDBCConnect jdbcConnect = new JDBCConnect(
        loadJdbcRequest.getJdbcUrl(),
        loadJdbcRequest.getJdbcUser(),
        loadJdbcRequest.getJdbcPassword(),
        loadJdbcRequest.getJdbcDriverVersion()
    );
    LoadParameters params = new LoadParameters();
    params.setDataJdbc(jdbcConnect);
    params.setDataFormat(LoadContext.Format.JDBC);
    params.setSkip(loadJdbcRequest.getSkip());
    params.setNoCheck(loadJdbcRequest.getNoCheck());
    params.setData(Collections.emptyList());

    // The JDBC URL serves as the source name and the statement takes the prefix slot, matching the
    // master, which sent its data prefix as the statement.
    LoadContext context = new LoadContext(loadJdbcRequest.getJdbcUrl(), loadJdbcRequest.getJdbcStatement(), params);

    // construction du data loader à partir de la configuration de chargement.
    VTable vTable = Schemas.getVTable(loadJdbcRequest.getSchemaName(), loadJdbcRequest.getVTableName());
    DataLoader dataLoader = DataLoaders.createJdbcLoader(
        context,
        masterNodeId,
        vTable,
        loadJdbcRequest.getRequestUniqueId(),
        loadJdbcRequest.getLimit(),
        loadJdbcRequest.getUser(),
        loadJdbcRequest.getVTableName()
    );
    // execution asynchrone du data loader.
    DataLoaders.runLoader(dataLoader);
  }

  @NetMessageHandler
  public static void executeLoadMemory(int masterNodeId, LoadMemoryRequest loadMemoryRequest) {
    NodeServer.executeOnPool(() -> doExecuteLoadMemory(masterNodeId, loadMemoryRequest));
  }

  private static void doExecuteLoadMemory(int masterNodeId, LoadMemoryRequest loadMemoryRequest) {
    // Each DataLine is turned back into a String array, in the order the master added the rows.
    List<String[]> data = loadMemoryRequest
        .getDataLinesList()
        .stream()
        .map(l -> l.getLineList().toArray(EMPTY_STRING_ARRAY))
        .collect(Collectors.toList());
    LoadParameters params = new LoadParameters();
    params.setDataFormat(LoadContext.Format.MEMORY);
    params.setData(data);
    // Memory data has no file, so the source is named after this node, with an empty prefix and no
    // row limit.
    LoadContext context = new LoadContext("Node " + Client.get().getNodeIdentifier(), "", params);
    VTable vTable = Schemas.getVTable(loadMemoryRequest.getSchemaName(), loadMemoryRequest.getVTableName());
    DataLoader dataLoader = DataLoaders.createMemoryLoader(
        context,
        masterNodeId,
        vTable,
        loadMemoryRequest.getRequestUniqueId(),
        LoadHelper.NO_LIMIT,
        loadMemoryRequest.getUser(),
        loadMemoryRequest.getVTableName()
    );
    DataLoaders.runLoader(dataLoader);
  }

  /**
   * Blocks the caller until the select loader finishes, so the caller can rely on the stream
   * having been consumed.
   */
  public static void executeLoadSelect(
      int masterNodeId,
      int uniqueId,
      String user,
      String schemaName,
      String vTableName,
      InputStream inputStream
  ) throws ExecutionException, InterruptedException {
    LoadParameters params = new LoadParameters();
    params.setDataFormat(LoadContext.Format.SELECT);
    LoadContext context = new LoadContext("Node " + Client.get().getNodeIdentifier(), "", params);
    VTable vTable = Schemas.getVTable(schemaName, vTableName);
    DataLoader dataLoader = DataLoaders.createSelectLoader(
        context,
        masterNodeId,
        vTable,
        uniqueId,
        LoadHelper.NO_LIMIT,
        user,
        vTableName,
        inputStream
    );
    Future<?> future = DataLoaders.runLoader(dataLoader);
    // On attend la fin du chargement.
    future.get();
  }
}
