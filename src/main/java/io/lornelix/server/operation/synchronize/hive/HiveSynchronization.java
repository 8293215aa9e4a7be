package io.lornelix.server.operation.synchronize.hive;

import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.file.IO;
import io.lornelix.file.PartFile;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.server.load.LoadContext;
import io.lornelix.server.operation.load.LoadMasterOperation;
import io.lornelix.server.operation.save_partitions.SavePartitionsMasterOperation;
import io.lornelix.server.operation.send_partitions.SendPartitionsMasterOperation;
import io.lornelix.server.operation.synchronize.SynchronizeHelper;
import io.lornelix.tree.Parser;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** This class provides the business logic for the Hive synchronization */
public class HiveSynchronization {

  /** The LOGGER to used */
  private static final Logger LOGGER = LogManager.getLogger(HiveSynchronization.class);

  /**
   * Character code 1 (Ctrl-A), Hive's default field separator. It is used for text tables that
   * declare neither a delimiter nor a serialization format.
   */
  private static final char HIVE_DEFAULT_DELIMITER  = 1;
  private static final String HIVE_DEFAULT_DELIMITER_STRING = String.valueOf(HIVE_DEFAULT_DELIMITER);

  /** How does an Hive synchronization works:
   * - First get all the available partitions of the Hive table
   * - For each partition, collect the available files (including prefixed temporary directories)
   * - Compare these file to the registered partitions (using modification times)
   * - Identify:
   * * cleanup partitions (because no more available or changed)
   * * partitions to reload (because new, changed or cleaned up)
   * - For the necessary cleanup partitions:
   * * do the actual cleanup (DELETE or TRUNCATE)
   * - For the necessary reloaded partitions:
   * * send each part file to the partitions
   * * once all the part files have been sent, launch their load
   * NB: We always do the cleanup logic first to avoid having twice the same data in the end.
   */
  public static void synchronize(Request request) throws Exception
  {
    SQL sql = request.getSql();
    VTable vTable = sql.getVTable();
    LOGGER.info("Start Hive synchronization for table: {}", vTable.getFullName());
    HiveSynchronizationParameters
            parameters = fetchSynchronizationParameters(request);
    // Keys are partition strings and values are their source locations. One key may map to several
    // locations.
    Map<String, Set<String>> partitions = parameters.partitions();

    LOGGER.info("Partition listing: {} partitions found", partitions.size());

    // Format and separator go into the load parameters before any file is sent, so every load in
    // this run reads with the source table's settings.
    sql.getLoadParameters().setDataFormat(parameters.format());
    sql.getLoadParameters().setDataSep(parameters.separator());

    // We analyse each partition
    PartitionDetectionResult detectionResult = detectPartitions(request, partitions);


    // We cleanup the necessary partitions
    Set<PartFile.Partition> cleanupPartitions = cleanupPartitions(request, partitions,
                                                                  detectionResult);
    // We reload the necessary partitions
    boolean reloadedPartitions = reloadPartitions(request, detectionResult,
                                                  cleanupPartitions);

    // We flush the changes if necessary
    if (!cleanupPartitions.isEmpty() || reloadedPartitions)
    {
      // Reached only when something was deleted or loaded. Otherwise no commit is issued and the
      // registered partitions stay as they are. Load infos are added and errors checked before
      // COMMIT, and the partitions are saved only after it.
      request.addLoadInfos();
      RequestHelper.checkRequestError(request);
      executeCommit(request);
      SavePartitionsMasterOperation.execute(request, vTable);
      RequestHelper.checkRequestError(request);
    }
  }

  /** Fetches the synchronization parameters of the source table and validates its structure */
  private static HiveSynchronizationParameters fetchSynchronizationParameters(Request request)
          throws Exception {
    SQL sql = request.getSql();
    VTable vTable = sql.getVTable();

    HiveTableInfo hiveTableInfo = HiveRequestsHelperFactory.getHiveRequestsHelper().getHiveTableInfo(vTable.getJdbcUri(), vTable.getDriverVersion(), vTable.getJdbcTableFullName(), sql.getUser(), sql.getSynchro().getDataPartition());
    // A column count, name or type mismatch throws here, before any delete or load is run.
    hiveTableInfo.validateTableStructure(vTable);

    // The format is picked by a substring of the input format class name, tested in the order ORC,
    // Parquet, Text. Anything else is rejected.
    if (hiveTableInfo.inputFormat().contains("OrcInputFormat")) {
      // We assume the ORC Serde to be correct
      return new HiveSynchronizationParameters(hiveTableInfo.partitions(),LoadContext.Format.ORC);
    } else if (hiveTableInfo.inputFormat().contains("ParquetInputFormat"))
    {
      // we assume the parquet serde to be correct
      return new HiveSynchronizationParameters(hiveTableInfo.partitions(), LoadContext.Format.PARQUET);
    } else if (hiveTableInfo.inputFormat().contains("TextInputFormat")) {
      String separator;
      // Priority: the field delimiter, then the serialization format, then character code 1.
      if (StringUtils.isNotEmpty(hiveTableInfo.delimiter()))
      {
        separator = parseHiveDelimiter(hiveTableInfo.delimiter());
      } else if (StringUtils.isNotEmpty(hiveTableInfo.serializationFormat()))
      {
        separator = parseHiveDelimiter(hiveTableInfo.serializationFormat());
      }
      else {
        separator = HIVE_DEFAULT_DELIMITER_STRING;
      }
      return new HiveSynchronizationParameters(hiveTableInfo.partitions(), separator,
                                               LoadContext.Format.TEXT);
    } else {
      throw new IOException("Format of the source table is not supported");
    }
  }

  /** Analyzes each matching partition to classify its files as new, changed or unchanged */
  private static PartitionDetectionResult detectPartitions(Request request, Map<String,Set<String>> partitions)
          throws Exception
  {
    List<PartFile> newParts = new ArrayList<>();
    List<PartFile> changedParts = new ArrayList<>();
    List<PartFile> unchangedParts = new ArrayList<>();
    SQL sql = request.getSql();
    for (Map.Entry<String, Set<String>> entry : partitions.entrySet()) {
      // The partition string is parsed with '/' as separator both for filtering and for the new
      // part files.
      String partition = entry.getKey();
      // We filter only the ones which match the partition filter
      if (!matchPartition(sql, partition))
        continue;
      for (String location : entry.getValue()) {
        // We adjust the path to remove a leading file: (if it exists)
        String path = location.startsWith("file:") ? location.substring(5) : location;

        // We get the different files existing in the partition (NB: might require privileges to read)
        List<IO.FileSpec> files = listPartitionFiles(request, path);

        // We detect the different paths to load and the partitions to delete
        PartitionDetectionResult detectionResult = detectPartitions(request, path, partition, files);
        // Results from every location of every matching partition are merged into one result.
        newParts.addAll(detectionResult.newPartitions());
        changedParts.addAll(detectionResult.changedPartitions());
        unchangedParts.addAll(detectionResult.unchangedPartitions());
      }
    }
    return new PartitionDetectionResult(newParts, changedParts, unchangedParts);
  }

  /** Lists the files in a partition taking into account prefixed directories (special to Hive) */
  private static List<IO.FileSpec> listPartitionFiles(Request request, String path) throws Exception {
    // Top-level files keep their bare name. Files inside prefixed directories are named
    // "dir/file", so that path + "/" + name gives the full path under which part files are
    // registered. Only one level of prefixed directories is walked.
    List<IO.FileSpec> files = new ArrayList<>(listFiles(request, path, null));
    List<IO.FileSpec> directories = listPrefixedDirectories(request, path);
    for (IO.FileSpec directory : directories)
    {
      List<IO.FileSpec> subDirectoryFiles = listFiles(request, path + "/" + directory.getName(), directory.getName());
      files.addAll(subDirectoryFiles);
    }
    return files;
  }

  /** Returns the directories whose name starts with the Hive transaction prefix */
  private static List<IO.FileSpec> listPrefixedDirectories(Request request, String path) throws Exception {
    List<IO.FileSpec> directories = new ArrayList<>();
    // Listing runs as the request user, so what can be listed depends on that user's rights.
    IO.impersonate(request.getSql().getUser(), () -> {
      IO.listFiles(path, IO.Listing.DIRECTORIES, directories);
      return null;
    });
    String prefix = ConfOtherOptions.HIVE_TX_PREFIX.getString();

    // Only directories whose name starts with the configured Hive transaction prefix are kept.
    // Other sub-directories are ignored.
    return directories.stream().filter(directory -> directory.getName().startsWith(prefix)).collect(Collectors.toList());
  }

  /** Lists the files of a directory, prefixing their names with the sub directory when given */
  private static List<IO.FileSpec> listFiles(Request request, String path, String subDir) throws Exception {
    LOGGER.info("List directory: {}", path);
    List<IO.FileSpec> fileSpecs = new ArrayList<IO.FileSpec>();
    IO.impersonate(request.getSql().getUser(), () -> {
      IO.listFiles(path, IO.Listing.FILES, fileSpecs, false);
      return null;
    });
    if (null != subDir)
    {
      fileSpecs.forEach(fileSpec->fileSpec.setName(subDir + "/" + fileSpec.getName()));
    }
    return fileSpecs;
  }

  /**
   * Classifies the files of a partition location as new, changed or unchanged.
   */
  private static PartitionDetectionResult detectPartitions(Request request, String path, String partition,
                                                           List<IO.FileSpec> files) {
    LOGGER.info("Detecting partitions: {} paths to analyze", files.size());

    List<PartFile> newParts = new ArrayList<>();
    List<PartFile> changedParts = new ArrayList<>();
    List<PartFile> unchangedParts = new ArrayList<>();

    VTable vTable = request.getSql().getVTable();
    // We go thru all the existing part files
    for (IO.FileSpec file : files) {
      String fullPath = path + "/" + file.getName();
      // A registered file is looked up by its full path. Its modification time is compared by
      // inequality, so an older time counts as a change too. Size is not compared.
      PartFile partFile = vTable.getPartition(fullPath);
      if (partFile != null) {
        // We found the file in the existing one
        if (partFile.getTime() != file.getLastModification()) {
          LOGGER.info("Detected change in {}" ,partFile.getPath());
          changedParts.add(new PartFile(fullPath, file.getLastModification(), file.getSize(), partFile.getPartition().getPartition()));
        } else {
          LOGGER.info("No change in {}", partFile.getPath());
          unchangedParts.add(partFile);
        }
      } else {
        // The file is not registered yet
        LOGGER.info("Detected new in {}", fullPath);
        // A new part file records the source modification time and size, so the next run can
        // detect changes.
        newParts.add(new PartFile(fullPath, file.getLastModification(), file.getSize(), PartFile.parsePartition(partition, "/")));
      }
    }
    return new PartitionDetectionResult(newParts, changedParts, unchangedParts);
  }

  /**
   * Cleanup the partitions which have no more data behind or have changed files
   */
  private static Set<PartFile.Partition> cleanupPartitions(Request request, Map<String, Set<String>> partitions, PartitionDetectionResult detectionResult)
          throws IOException
  {
    Stream<PartFile.Partition> noMoreFoundPartitions = findNoMoreExistingPartitions(request, partitions, detectionResult);
    Stream<PartFile.Partition> changedPartitions = findChangedPartitions(detectionResult);
    // A set, so a partition is deleted once even when several of its files changed or vanished.
    // The returned set also decides which unchanged files must be reloaded.
    Set<PartFile.Partition> partitionsToDelete = Stream.concat(noMoreFoundPartitions, changedPartitions).collect(Collectors.toSet());
    for (PartFile.Partition partition : partitionsToDelete) {
      cleanUpPartition(request, partition);
    }
    return partitionsToDelete;
  }

  /** Identifies the partitions of registered part files which are no more found in the source */
  private static Stream<PartFile.Partition> findNoMoreExistingPartitions(Request request,
                                                                Map<String, Set<String>> partitions,
                                                                PartitionDetectionResult detectionResult) {
    SQL sql = request.getSql();
    VTable vTable = sql.getVTable();
    Set<String> allFiles = partitions.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
    // A registered file counts as gone when its path is not among the source locations, it matches
    // the partition filter, and this run did not see it as changed or unchanged.
    return vTable.getPartitions()
            .filter(partFile -> !allFiles.contains(partFile.getPath()))
            .filter(partFile -> matchPartition(sql, partFile.getPartition().getPartition()))
            // NB: changed part files are handled by findChangedPartitions()
            .filter(partFile -> !detectionResult.changedPartitions().contains(partFile))
            // NB: unchanged part files still exist in the source
            .filter(partFile -> !detectionResult.unchangedPartitions().contains(partFile))
            .map(PartFile::getPartition);
  }

  /** Identifies the partitions having a changed file */
  private static Stream<PartFile.Partition> findChangedPartitions(PartitionDetectionResult detectionResult) {
    return detectionResult.changedPartitions().stream().map(PartFile::getPartition);
  }

  /** Cleanup a partition (needs to be a particular case for the 'default' partition) */
  private static void cleanUpPartition(Request request, PartFile.Partition partition) throws IOException {
    SQL sql = request.getSql();
    String user = sql.getUser();
    VTable vTable = sql.getVTable();

    LOGGER.info("Cleanup partition: {} of table: {}", partition.getPartition(), vTable.getFullName());
    List<PartFile.KeyValue> values = partition.getPartition();
    // An empty key-value list is the default partition: the whole table is truncated.
    if (values.isEmpty()) {
      String statement = "TRUNCATE TABLE " + vTable.getQuotedFullName();
      RequestHelper.executeHiddenRequestAndCheckError(user, statement);
    } else {
      StringBuilder statement = new StringBuilder();
      statement.append("DELETE FROM ").append(vTable.getQuotedFullName());
      Field[] fields = vTable.getFields();
      // Key-values are matched by position to the leading fields of the table, and their keys are
      // ignored. For example, [(k1,a),(k2,b)] gives "WHERE <field 0> = a AND <field 1> = b", with
      // each value rendered for the field's type. More key-values than fields throws
      // ArrayIndexOutOfBoundsException.
      int idx = 0;
      statement.append(" WHERE ");
      boolean first = true;
      for (PartFile.KeyValue v : values) {
        if (first) {
          first = false;
        } else {
          statement.append(" AND ");
        }
        Field f = fields[idx];
        statement.append(f.getFullQuotedName());
        statement.append(" = ");
        statement.append(SynchronizeHelper.getValue(f.type, v.getValue()));
        idx++;
      }
      RequestHelper.executeHiddenRequestAndCheckError(user, statement.toString());
    }
  }

  /** Reload the partitions necessary */
  private static boolean reloadPartitions(Request request, PartitionDetectionResult detectionResult,
                                          Set<PartFile.Partition> cleanupPartitions)
          throws Exception {

    // Unchanged files of a cleaned partition are added back as well, because the DELETE or
    // TRUNCATE also removed their rows.
    List<PartFile> partitionsToReload = new ArrayList<>(detectionResult.newPartitions());
    partitionsToReload.addAll(detectionResult.changedPartitions());

    // Keep the unchanged partition which have been cleanup
    detectionResult.unchangedPartitions().stream()
            .filter(unchangedPart -> cleanupPartitions.contains(unchangedPart.getPartition()))
            .forEach(partitionsToReload::add);

    // Returning false lets synchronize skip the commit when no cleanup happened either.
    if (partitionsToReload.isEmpty()) {
      LOGGER.info("No need to reload any partition");
      return false;
    }

    PartFile.orderBySize(partitionsToReload);
    loadPartitions(request, partitionsToReload);
    return true;
  }

  /** Sends the given part files to the partitions and loads them */
  private static void loadPartitions(Request request, List<PartFile> partitions) throws Exception {
    VTable vTable = request.getSql().getVTable();
    // We send the file to reload to the partitions
    for (PartFile partition : partitions) {
      LOGGER.info("Load partition: {} of table: {} with file: {}", partition.getPartition().getPartition(), vTable.getFullName(), partition.getPath());
      SendPartitionsMasterOperation.execute(request, vTable, partition);
      RequestHelper.checkRequestError(request);
    }
    // Each file is sent and checked for errors on its own. The load is then launched once for all
    // of them, after every send has succeeded.
    LoadMasterOperation.executeForImport(request, partitions);
    RequestHelper.checkRequestError(request);
  }

  /** Checks if a partition matched the requested partition (from the plugin) */
  private static boolean matchPartition(SQL sql, List<PartFile.KeyValue> partitions) {
    List<PartFile.KeyValue> dataPartition = sql.getSynchro().getDataPartition();
    // An empty filter matches every partition. Otherwise the partition must contain every filter
    // key-value, in any order; extra key-values are allowed.
    if (dataPartition.isEmpty()) {
      return true;
    }
    return partitions.containsAll(dataPartition);
  }

  /** Checks if a partition matched the requested partition (from the plugin) */
  private static boolean matchPartition(SQL sql, String partitionString) {
    List<PartFile.KeyValue> partitions = PartFile.parsePartition(partitionString, "/");
    return matchPartition(sql, partitions);
  }

  /** Commits the current synchronization transaction */
  private static void executeCommit(Request request) throws IOException {
    SQL sql = request.getSql();
    String user = sql.getUser();
    String statement = "COMMIT " + sql.getVTable().getQuotedFullName();
    RequestHelper.executeHiddenRequestAndCheckError(user, statement);
  }

  /** Parses an hive separator as it might be escaped or be an integer string. */
  private static String parseHiveDelimiter(String value) {
    value = value.trim();
    // The value is unescaped as if it were a quoted SQL string. A numeric result is then taken as
    // a character code, so "44" gives ','.
    value = Parser.unescapeSQLString("'" + value + "'");

    if (NumberUtils.isCreatable(value)) {
      int charCode = NumberUtils.createInteger(value);
      return Character.toString((char) charCode);
    }
    return value;
  }
}
