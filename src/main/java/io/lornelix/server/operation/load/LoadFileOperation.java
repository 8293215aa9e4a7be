/*
 * Turns one load statement into a LoadFileRequest per matching file and sends each request to a
 * node. performFileLoad lists every file under the data directory, as a proxy of the query's user
 * when impersonation is on. It keeps the files that pass the directory pattern and the file-name
 * wildcard, records each in QueryInfo and orders the parts with PartFile.orderBySize. It then
 * dispatches each part to a round-robin node, or to the local node for local SQL. The loop stops
 * with an IOException if the cluster re-initialized, or returns early if the request was killed.
 * Every send failure goes to context.addLoadInError, and the two performLoadFileForImport variants
 * build the same message for import paths and part files.
 */
package io.lornelix.server.operation.load;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.conf.ConfSecurityOptions;
import io.lornelix.file.IO;
import io.lornelix.file.PartFile;
import io.lornelix.server.Cluster;
import io.lornelix.server.ImportParameters;
import io.lornelix.server.Request;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.load.LoadHelper;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.LoadFileRequest;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.tree.LoadParameters;
import io.lornelix.tree.SQL;
import io.lornelix.util.AntPath;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Performs to load of a single file into the system from a specific node.
 * It the requested file is local for the node, load for this file is done locally
 * The load is performed asynchronously by sending load requests to nodes.
 */
class LoadFileOperation {
    private static final Logger LOGGER = LogManager.getLogger(LoadFileOperation.class);

    /**
     * Perform one node load.
     *
     * @param request request
     * @param context operation context
     * @return number of load files
     * @throws IOException if an error occur during files listening or network exception
     */
    static int performFileLoad(Request request, LoadOperationContext context) throws IOException {
        QueryInfo infos = request.getInfos();
        SQL sql = request.getSql();
        LoadParameters loadParameters = sql.getLoadParameters();
        // Only the length of the resolved root is used, to cut the root off each file's directory
        // before directory-pattern matching.
        String root = IO.getFilePath(loadParameters.getDataDir());

        List<IO.FileSpec> files = findAllFiles(request, loadParameters.getDataDir(), sql.getUser());
        List<PartFile> parts = generateParts(files, infos, loadParameters.getPattern(), root.length(), loadParameters.getDirectoryPattern());
        // Parts are dispatched in the order PartFile.orderBySize leaves them, not in listing
        // order.
        PartFile.orderBySize(parts);

        int submittedLoads = 0;
        // One supplier serves the whole load, so successive parts go to successive nodes.
        final IntSupplier nodeSupplier = NetworkService.instance().createRoundRobinNodeSupplier();
        // The initialization id is captured once before the loop. Each iteration compares against
        // it, so a cluster re-initialization in mid-load aborts the remaining parts with an
        // IOException. Parts already sent are not recalled here.
        String initializationId = Cluster.getInstance().getStatus().getCurrentInitializationId();
        for (PartFile part : parts) {
            if (Cluster.getInstance().getStatus().hasReInitSince(initializationId)) {
                throw new IOException("Load aborted due to Cluster restart.");
            }
            // A kill does not throw: the count of loads already submitted is returned and the
            // remaining parts are skipped.
            if (request.isKilled()){
                LOGGER.warn("Request {} is killed, skip load for remaining part-files", infos.getUniqueId());
                return submittedLoads;
            }
            // The result is the sum of sendToNode's return values over the parts sent.
            submittedLoads += loadPartFile(request, context, nodeSupplier, part);
        }

        return submittedLoads;
    }

    // This method could be included in IO with :
    //  - arguments pattern, directoryFilterPattern, caseSensitive
    //  - a boolean output (recursive = false)
    private static List<IO.FileSpec> findAllFiles(Request request, String dataDir, String user) throws IOException {
        // The listing context polls request::isKilled, so a killed request can cut the listing
        // short; the files found so far are collected in this context.
        IO.ListFilesContext context = IO.killableListFilesContext(request::isKilled);
        // With impersonation on, files are listed as a proxy of the query's user. A listing error
        // is logged and thrown as an IOException.
        if (ConfSecurityOptions.IMPERSONATION.getBoolean()) {
            try {
                UserGroupInformation ugi = UserGroupInformation.createProxyUser(user,
                        UserGroupInformation.getLoginUser());
                ugi.doAs((PrivilegedExceptionAction<Void>) () -> {
                    IO.listAllFiles(dataDir, context);
                    return null;
                });
            } catch (Throwable t) {
                LOGGER.error("Error performing file listing.",t);
                throw new IOException("Error performing file listing.", t);
            }
        } else {
            IO.listAllFiles(dataDir, context);
        }
        // Both branches fill the same context, and its accumulated list is returned.
        return context.result();
    }

    // Creates PartFile filtering by patterns
    private static List<PartFile> generateParts(List<IO.FileSpec> files, QueryInfo infos, String pattern, int rootLength, String directoryFilterPattern) {
        // Directory filtering is active only when a directory pattern is given, and it then
        // matches case-insensitively.
        AntPath directoryFilterPathMatcher = StringUtils.isEmpty(directoryFilterPattern) ? null : new AntPath();
        if(directoryFilterPathMatcher != null){
            directoryFilterPathMatcher.setCaseSensitive(false);
        }
        boolean checkPattern = !StringUtils.isEmpty(pattern);
        List<PartFile> parts = new ArrayList<>(files.size());
        for (IO.FileSpec fs : files) {
            String file = fs.getName();
            String path = FilenameUtils.getFullPath(file);
            String filename = FilenameUtils.getName(file);
            // With a directory pattern, a file lying directly in the root (its directory no longer
            // than the root) is always skipped. Otherwise the directory is taken relative to the
            // root, minus its trailing separator, and matched. For example, with root "/data/"
            // (length 6) and file "/data/2020/a.csv", the full path "/data/2020/" gives
            // substring(6, 10) = "2020", which is matched against the pattern.
            if ((directoryFilterPathMatcher != null) && (path.length() <= rootLength) ||
                    ((directoryFilterPathMatcher != null) && (path.length() > rootLength)
                            && !directoryFilterPathMatcher.match(directoryFilterPattern, path.substring(rootLength, path.length()-1)))) {
                continue;
            }
            // The wildcard applies to the file name only, not its directory, using the
            // case-sensitive FilenameUtils.wildcardMatch(String, String) overload.
            if (checkPattern
                    && !FilenameUtils.wildcardMatch(filename, pattern)) {
                continue;
            }
            final long fileSize = fs.getSize();
            parts.add(new PartFile(file, fs.getLastModification(), fileSize, new ArrayList<>()));
            // Each kept file and its size are registered in QueryInfo at selection time, before
            // any request is sent.
            infos.addFile(file, fileSize);

        }
        return parts;
    }

    // Load a single part
    private static int loadPartFile(Request request, LoadOperationContext context, IntSupplier nodeSupplier, PartFile part) {
        SQL sql = request.getSql();
        LoadParameters loadParameters = sql.getLoadParameters();
        String dataDir = loadParameters.getDataDir();
        String path = part.getPath();
        // On Windows with a data directory starting with "/", the part path gets the same leading
        // slash, so that cutting dataDir's length off the path lines up.
        if (SystemUtils.IS_OS_WINDOWS && dataDir.startsWith("/")) {
            path = "/" + path;
        }
        // The directory relative to the data directory, with one leading slash removed, feeds the
        // row prefix. For example, dataDir "/data" and path "/data/2020/a.csv" give "/2020/a.csv",
        // then "2020/a.csv".
        String dir = path.substring(dataDir.length());
        if (dir.startsWith("/")) {
            dir = dir.substring(1);
        }
        String prefixRow = LoadHelper.getPrefixRow(loadParameters, dir, loadParameters.getDataPrefix());
        // Local SQL pins every part to this host's node; otherwise the node comes from the shared
        // round-robin supplier.
        int nodeId = sql.isLocal ? Cluster.getInstance().getHost().getNodeIdentifier() : nodeSupplier.getAsInt();

        return performLoadFile(request, context, nodeId, prefixRow, path);
    }

    private static int performLoadFile(Request request, LoadOperationContext context, int nodeId, String prefix, String path) {
        QueryInfo infos = request.getInfos();
        SQL sql = request.getSql();
        VTable vTable = sql.getVTable();
        LoadParameters loadParameters = sql.getLoadParameters();

        // Optional parameters (suffix, locale, separator) are sent as "" when null; the limit
        // comes from LoadHelper.retrieveLimit.
        LoadFileRequest loadFileRequest = LoadFileRequest.newBuilder()
                .setRequestUniqueId(infos.getUniqueId())
                .setUser(sql.getUser())
                .setSchemaName(vTable.getSchema().getName())
                .setVTableName(vTable.getName())
                .setPath(path)
                .setFormat(loadParameters.getDataFormat().toString())
                .setPrefix(prefix)
                .setSuffix(null == loadParameters.getDataSuffix() ? "" : loadParameters.getDataSuffix())
                .setLimit(LoadHelper.retrieveLimit(loadParameters))
                .setSkip(loadParameters.getSkip())
                .setNoCheck(loadParameters.isNoCheck())
                .setLocale(null == loadParameters.getLocale() ? "" : loadParameters.getLocale())
                .setSeparator(null == loadParameters.getDataSep() ? "" : loadParameters.getDataSep())
                .build();

        // On a send error the failure is recorded in the operation context; the return value is
        // what the caller sums as submitted loads.
        return NetworkService.instance().sendToNode(nodeId, loadFileRequest, ChannelFutureUtils.doOnError(context::addLoadInError));
    }

    /**
     * Performs load for an import file.
     *
     * @param request         request
     * @param context         context
     * @param schemaTable     target table information
     * @param importParameters import type and separator
     * @param nodeId          target node identifier
     * @param path            file path to load
     * @return number of submitted LoadFileRequest requests
     */
    static int performLoadFileForImport(Request request,
                                        LoadOperationContext context,
                                        Schemas.SchemaTable schemaTable,
                                        ImportParameters importParameters,
                                        int nodeId,
                                        String path
    ) {
        QueryInfo infos = request.getInfos();
        SQL sql = request.getSql();

        // The target comes from schemaTable rather than the request's VTable. The format is the
        // import type's enum name, with no prefix, suffix or skip, NO_LIMIT, checks enabled and an
        // empty locale; only the separator comes from importParameters.
        LoadFileRequest loadFileRequest = LoadFileRequest.newBuilder()
                .setRequestUniqueId(infos.getUniqueId())
                .setUser(sql.getUser())
                .setSchemaName(schemaTable.getSchema())
                .setVTableName(schemaTable.getTable())
                .setPath(path)
                .setFormat(importParameters.getType().name())
                .setPrefix("")
                .setSuffix("")
                .setLimit(LoadHelper.NO_LIMIT)
                .setSkip(0)
                .setNoCheck(false)
                .setLocale("")
                .setSeparator(null == importParameters.getSeparator() ? "" : importParameters.getSeparator())
                .build();

        // Send failures are recorded in the operation context, the same way as for regular loads.
        return NetworkService.instance().sendToNode(nodeId, loadFileRequest, ChannelFutureUtils.doOnError(context::addLoadInError));
    }

    // Note: this method can be factorized with performLoadFile but we keep only one limit to -1
    static int performLoadFileForImport(Request request,
                                        LoadOperationContext context,
                                        int nodeId,
                                        PartFile partFile) {
        // The table and load parameters come from the request's SQL, while the target node is
        // chosen by the caller.
        QueryInfo infos = request.getInfos();
        SQL sql = request.getSql();
        VTable vTable = sql.getVTable();
        LoadParameters loadParameters = sql.getLoadParameters();

        // Unlike performLoadFile, the limit is forced to -1 and the prefix is derived from the full
        // part path; a null suffix or locale is sent as "".
        LoadFileRequest loadFileRequest = LoadFileRequest.newBuilder()
                .setRequestUniqueId(infos.getUniqueId())
                .setUser(sql.getUser())
                .setSchemaName(vTable.getSchema().getName())
                .setVTableName(vTable.getName())
                .setPath(partFile.getPath())
                .setFormat(loadParameters.getDataFormat().toString())
                .setPrefix(LoadHelper.getPrefixRow(loadParameters, partFile.getPath()))
                .setSuffix(null == loadParameters.getDataSuffix() ? "" : loadParameters.getDataSuffix())
                .setLimit(LoadHelper.NO_LIMIT)
                .setSkip(loadParameters.getSkip())
                .setNoCheck(loadParameters.isNoCheck())
                .setLocale(null == loadParameters.getLocale() ? "" : loadParameters.getLocale())
                .setSeparator(null == loadParameters.getDataSep() ? "" : loadParameters.getDataSep())
                .build();

        // The return value and error handling are the same as for the other send paths.
        return NetworkService.instance().sendToNode(nodeId, loadFileRequest, ChannelFutureUtils.doOnError(context::addLoadInError));
    }

}
