/*
 * Creates and launches data loaders. The create methods pick a concrete loader for memory,
 * select-stream, JDBC or file sources, and a file loader is chosen by the requested data format.
 * While the cluster restarts, runLoader sends a LoadErrorResponse to the master node and returns
 * an already completed future. Otherwise it registers the loader with KillQueryManager under its
 * unique id and submits it to one shared static thread pool. stop asks that pool to stop its
 * tasks.
 */
package io.lornelix.server.load;

import io.lornelix.KillQueryManager;
import io.lornelix.VTable;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.exec.StoppableTaskThreadPool;
import io.lornelix.server.Cluster;
import io.lornelix.server.clustering.ClusteringService;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.LoadErrorResponse;

import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataLoaders {
  private static final Logger LOGGER = LogManager.getLogger(DataLoaders.class);

  /**
   * Built when the class is initialised, so the LOADERS option is read once to size the pool that
   * every loader from runLoader shares.
   */
  private static final StoppableTaskThreadPool LOADERS_THREAD_POOL = new StoppableTaskThreadPool(ConfBaseOptions.LOADERS.getInt(), "DataLoader");

  public static DataLoader createMemoryLoader(LoadContext context, int masterNodeId, VTable vTable, int uniqueId, long limit, String user, String tableName) {
    return new MemoryDataLoader(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
  }

  public static DataLoader createSelectLoader(LoadContext context, int masterNodeId, VTable vTable, int uniqueId, long limit, String user, String tableName, InputStream inputStream) {
    return new SelectDataLoader(context, masterNodeId, vTable, uniqueId, limit, user, tableName, inputStream);
  }

  public static DataLoader createFileLoader(LoadContext context, int masterNodeId, VTable vTable, int uniqueId, long limit, String user, String tableName) {
    // CSV, AVRO, PARQUET, ORC and JSON get their own loaders; any other format falls back to
    // TextFileDataLoader.
    switch (context.getParams().getDataFormat()) {
      case CSV:
        return new CsvFileDataLoader(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
      case AVRO:
        return new AvroFileDataLoader(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
      case PARQUET:
        return new ParquetFileDataLoader(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
      case ORC:
        return new OrcFileDataLoader(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
      case JSON:
        return new JsonFileDataLoader(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
      default:
        return new TextFileDataLoader(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
    }
  }

  public static DataLoader createJdbcLoader(LoadContext context, int masterNodeId, VTable vTable, int uniqueId, long limit, String user, String tableName) {
    return new JdbcDataLoader(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
  }

  public static Future<?> runLoader(DataLoader dataLoader) {
    // During a restart the loader is neither registered nor submitted. The caller gets a future
    // that is already done with a null result, and the failure reaches the master node only as the
    // error response.
    if (Cluster.getInstance().getStatus().isRestarting()) {
      cannotStartLoader(dataLoader);
      return CompletableFuture.completedFuture(null);
    } else {
      // Registration comes before submission, so the loader can already be found by its unique id
      // when its task starts.
      KillQueryManager.getInstance().register(dataLoader, dataLoader.getUniqueId());
      Future<?> future = LOADERS_THREAD_POOL.submit(dataLoader);
      LOGGER.info("We pushed a loader over {}", dataLoader.getContext().getMaskedPath());
      return future;
    }
  }

  private static void cannotStartLoader(DataLoader dataLoader) {
    // The readable message uses the masked path, while the response fields carry the raw path and
    // the request id, with the reason fixed to LOAD_EXCEPTION.
    String errorMessage = "Unable to load file (" + dataLoader.getContext().getMaskedPath() + ") . Host (" + ClusteringService.instance().nodeConfiguration().nodeAddress() + ") is busy.";
    LoadErrorResponse errorResponse = LoadErrorResponse.newBuilder().setRequestUniqueId(dataLoader.getUniqueId()).setPath(dataLoader.getContext().getPath()).setErrorMessage(errorMessage).setReason(FileLoadStatus.Reason.LOAD_EXCEPTION.toString()).setPath(dataLoader.getContext().getPath()).build();
    NetworkService.instance().sendToNode(dataLoader.getMasterNodeId(), errorResponse);
  }

  public static void stop() {
    LOGGER.debug("Stopping loader..");
    LOADERS_THREAD_POOL.stopTasks();
  }
}
