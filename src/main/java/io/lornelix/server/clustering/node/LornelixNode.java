/*
 * Runs this node's lifecycle steps. Bootstrap starts the local server, monitor, services and
 * master. Initialize stops running work and applies a new cluster layout, connectToOtherNodes
 * links to that layout's nodes, load loads the warehouse when needed, and migrate and open finish
 * the cycle. The current and previous InitializeInfo are the shared state: doInitialize replaces
 * the current one, connectToOtherNodes reads its addresses, and loadWarehouse records it as
 * previous so a later load can skip the reload. Each step returns null so it can be submitted as a
 * Callable.
 */
package io.lornelix.server.clustering.node;

import io.lornelix.KillQueryManager;
import io.lornelix.Schemas;
import io.lornelix.Swap;
import io.lornelix.TableLock;
import io.lornelix.admin.Auth;
import io.lornelix.admin.analyser.SmartScheduler;
import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.clustering.api.common.NodeConfiguration;
import io.lornelix.clustering.api.common.PrimaryNodeAddress;
import io.lornelix.conf.ConfWebOptions;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.file.HadoopFile;
import io.lornelix.file.S3File;
import io.lornelix.hive.MasterHook;
import io.lornelix.metric.MetricFactory;
import io.lornelix.migration.MigrationHelper;
import io.lornelix.monitor.Web;
import io.lornelix.monitor.services.ExternalTableService;
import io.lornelix.server.Cluster;
import io.lornelix.server.HiveLink;
import io.lornelix.server.Master;
import io.lornelix.server.NodeServer;
import io.lornelix.server.PartitionManager;
import io.lornelix.server.RequestRunner;
import io.lornelix.server.comm.Init;
import io.lornelix.server.events.NotificationWatcher;
import io.lornelix.server.net.ConnectivityService;
import io.lornelix.server.net.NetworkManagerException;
import io.lornelix.server.spill.SpillMapFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LornelixNode {

    private static final Logger LOGGER = LogManager.getLogger(LornelixNode.class);
    /**
     * Each wait in stopAll is bounded by this value, but the wait repeats until all requests
     * finish, so it only sets how often progress is logged.
     */
    private static final long AWAIT_ALL_REQUEST_COMPLETED_TIMEOUT_MILLI = 10_000L;
    /**
     * Passed to toArray so the address list comes back as a String array.
     */
    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    private final NodeConfiguration nodeConfiguration;

    /**
     * Layout used by the last warehouse load; it stays null until the first load, and a null value
     * forces a load.
     */
    private volatile InitializeInfo previousInitialize = null;
    /**
     * Placeholder until the first doInitialize: no nodes, a random UUID as id, node id -1 and
     * reload set to true, so a load before any initialization still loads the warehouse.
     */
    private volatile InitializeInfo currentInitialize = new InitializeInfo(
            Collections.emptyList(),
            UUID.randomUUID().toString(),
            -1,
            true
    );

    public LornelixNode(NodeConfiguration nodeConfiguration) {
        this.nodeConfiguration = nodeConfiguration;
    }

    String currentInitializationId() {
        return currentInitialize.initializationId();
    }

    /**
     * Starts the local components one after another, ending with the master. MasterHook links and
     * the login come first, then spill, killer, privilege, external table and swap setup before
     * the server starts.
     */
    public Object bootstrap() throws IOException {
        MasterHook.getInstance().setLink(new HiveLink());
        MasterHook.getInstance().setAuthentication(new Auth());

        HadoopFile.initLogin();

        SpillMapFactory.checkSpillPathIsSupported();

        NodeServer.startKiller();

        PrivilegeEntryPoint.init();
        ExternalTableService.loadConfigurationAtStartup();
        Swap.init();

        // Old S3 files are cleaned only when the warehouse is on S3.
        if (WarehouseConfiguration.getInstance().isS3()) {
            S3File.cleanUpOldFiles();
        }

        // start server
        NodeServer.startServer();

        // start Monitor
        int webuiPort = ConfWebOptions.UI_PORT.getInt();
        // A UI port of zero or less skips the monitor entirely.
        if (webuiPort > 0) {
            LOGGER.info("Starting Monitor on " + webuiPort);
            Web.get();
        }

        // start services
        LOGGER.info("Starting services..");
        Cluster.getInstance().getServices().startServices();

        // create master
        LOGGER.info("Creating master..");
        // Master.get() is called only for its effect here; the returned instance is discarded.
        Master.get();

        return null;
    }

    public Object initialize(String initializationId,
                             int nodeId,
                             List<String> nodeAddresses,
                             boolean reloadWarehouse) throws IOException, InterruptedException {
        // Request handling is off while the node stops everything and applies the new layout. If
        // stopAll or doInitialize throws, enable is never reached and requests stay disabled.
        RequestRunner.disable();
        stopAll();
        doInitialize(initializationId, nodeId, nodeAddresses, reloadWarehouse);
        RequestRunner.enable();
        return null;
    }

    /**
     * Cancels open requests, stops running processes and clears pending kills, then blocks until
     * RequestRunner reports every request done. It waits up to 10 seconds per attempt and sets no
     * overall limit.
     */
    private static void stopAll() throws IOException, InterruptedException {
        Master.get().closeAllRequests("Server is initializing, cancelling request");
        Cluster.getInstance().getServices().stopRunningProcesses();
        KillQueryManager.getInstance().clear();
        while (!RequestRunner.awaitAllRequestCompleted(AWAIT_ALL_REQUEST_COMPLETED_TIMEOUT_MILLI)) {
            LOGGER.info("Waiting for all requests to stop");
        }
    }

    public void doInitialize(String initializationId,
                             int nodeId,
                             List<String> nodeAddresses,
                             boolean reloadWarehouse) throws IOException {
        // Existing connections are dropped first; connectToOtherNodes opens the new ones later
        // from currentInitialize.
        ConnectivityService.instance().stopAll();

        // This is set before the primary check, so the new layout is already recorded even when
        // the primary address is missing and the method throws.
        currentInitialize = new InitializeInfo(
                nodeAddresses,
                initializationId,
                nodeId,
                reloadWarehouse

        );
        String primaryNodeAddress = nodeConfiguration.primaryNodeAddress()
                .map(PrimaryNodeAddress::address)
                .orElseThrow(() -> new IllegalStateException("Primary-node-address is not configured"));
        // The node is primary when its address matches the configured primary ignoring case; for
        // example "Node-A" and "node-a" count as the same.
        boolean isPrimary = nodeConfiguration.nodeAddress().equalsIgnoreCase(primaryNodeAddress);
        // update the static manager with the new node identifier
        Cluster.getInstance().getHost().setHostIdentifier(nodeId);
        Cluster.getInstance().getHost().setPrimaryMaster(isPrimary);
        // Running and configured nodes each get their own copy, so neither shares the caller's
        // list or the other's.
        Cluster.getInstance().getNodes().setRunningNodes(new ArrayList<>(nodeAddresses));
        Cluster.getInstance().getNodes().setConfiguredNodes(new ArrayList<>(nodeAddresses));
        Cluster.getInstance().getNodes().setCurrentPrimaryMaster(primaryNodeAddress);
        Cluster.getInstance().getNodes().updatePrimary();

        // reload hosts
        Cluster.getInstance().load();
        // Partition bookkeeping is reset from the size of the new layout.
        PartitionManager.resetNbPartsByNode(nodeAddresses.size());

        // update local limit
        MetricFactory.getGlobalLimitChecker().clean();
    }

    public Object connectToOtherNodes() throws NetworkManagerException {
        // Uses the addresses from the last doInitialize; before any initialization this list is
        // empty.
        String[] runningNodes = currentInitialize.nodeAddresses().toArray(EMPTY_STRING_ARRAY);
        ConnectivityService.instance().runningNodesUpdated(runningNodes);
        return null;
    }

    public Object load() throws IOException, InterruptedException {
        // The warehouse thread returned by Schemas.init is joined only after the other setup
        // steps, so those steps overlap with loading. The call returns once loading has ended.
        Thread loadWarehouseThread = loadWarehouse();
        Init.registerZoo();
        // reset the table locks
        TableLock.getInstance().resetLocks();
        Cluster.getInstance().endStart();
        if (null != loadWarehouseThread) {
            loadWarehouseThread.join();
        }
        return null;
    }

    private Thread loadWarehouse() throws IOException {
        if (needLoadWarehouse()) {
            LOGGER.info("Warehouse loading is needed");
            // The current layout is recorded as previous before loading, so the next call compares
            // against it.
            previousInitialize = currentInitialize;
            return Schemas.init();
        } else {
            LOGGER.info("Warehouse loading is not needed, skip it");
            return null;
        }
    }

    /**
     * A reload happens when it is asked for, on the first load, or when this node's id or the node
     * count changed. Only the count is compared: previous id 1 with [a,b,c] and current id 1 with
     * [a,b,d] gives false.
     */
    private boolean needLoadWarehouse() {
        if (currentInitialize.reloadWarehouse()) {
            return true;
        }

        if (null == previousInitialize) {
            return true;
        }

        List<String> currentNodes = currentInitialize.nodeAddresses();
        List<String> previousNodes = previousInitialize.nodeAddresses();

        return currentInitialize.nodeId() != previousInitialize.nodeId()
                || currentNodes.size() != previousNodes.size();
    }

    public Object migrate() throws IOException {
        MigrationHelper.saveMetadata();
        return null;
    }

    public Object open() {
        // Notification data is recomputed in the background only if outdated;
        // SmartScheduler.getInstance() is called only for its effect.
        NotificationWatcher.getInstance().asyncComputeNotificationIfOutdated();
        SmartScheduler.getInstance();
        return null;
    }

}
