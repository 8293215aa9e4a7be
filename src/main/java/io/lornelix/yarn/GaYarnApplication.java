/*
 * Runs as a YARN application master that starts one node server per container and then supervises
 * them until they end. start initializes the ResourceManager and NodeManager clients, fills the
 * resource capability, registers, and submits container requests: one per configured host, or a
 * configured count with no location in dynamic mode. allocate then launches node servers until the
 * requested count is reached. After that a monitoring loop polls completed containers, pings hosts
 * and applies stop or restart requests flagged on each NodeServerLaunchContext. The nodeServers
 * list, dynamicMasterHost and the static progress counter are shared by these steps, and the
 * single instance comes from get().
 */
package io.lornelix.yarn;

import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.ConfYarnOptions;
import io.lornelix.exec.Executor;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.yarn.api.protocolrecords.AllocateResponse;
import org.apache.hadoop.yarn.api.records.Container;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.api.records.ContainerStatus;
import org.apache.hadoop.yarn.api.records.FinalApplicationStatus;
import org.apache.hadoop.yarn.api.records.Priority;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.client.api.AMRMClient;
import org.apache.hadoop.yarn.client.api.NMClient;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.security.AMRMTokenIdentifier;
import org.apache.hadoop.yarn.util.Records;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Start a new cluster within Hadoop / Yarn
 */
public class GaYarnApplication {
    private static final Logger LOGGER = LogManager.getLogger(GaYarnApplication.class);

    private static final int OBSERVE_CONTAINERS_INTERVAL = 1000; // ms
    private static final int COMPLETED_CONTAINER_EXIT_STATUS = 0;
    /**
     * askForNewContainer stops polling after this long; with a 1000 ms pause that is about ten
     * allocate calls.
     */
    private static final long REQUEST_NEW_CONTAINER_TIMEOUT = 10000; // ms
    /**
     * Number of ping attempts made when each one ends in a timeout, before a host is declared
     * unreachable.
     */
    private static final int TIMEOUT_RETRY = 3;
    private static final int YARN_ALLOCATE_PAUSE = 1000; // ms

    /**
     * Both clients stay null until initializeClients runs at the start of start().
     */
    private AMRMClient resourceManager = null;
    private NMClient nodeManager = null;

    /**
     * Priority 0 is set in the constructor and used for every request and every
     * getMatchingRequests lookup.
     */
    private final Priority priority = Records.newRecord(Priority.class);
    /**
     * Filled by initializeResources; requests hold this object, so it must be set before
     * createAllNeededContainers.
     */
    private final Resource capability = Records.newRecord(Resource.class);

    /**
     * A node's id is its position in this list, because ids are taken from the list size just
     * before each add.
     */
    private final List<NodeServerLaunchContext> nodeServers = new LinkedList<>();

    /**
     * Static and grows by one on every allocate call, giving 1/2, 2/3, 3/4… as the progress value.
     */
    private static int progressIndicator = 0;
    /**
     * The host passed as --attach to every started node; set by whichever command builder ran
     * last.
     */
    private String dynamicMasterHost;
    private int memory;
    private int vcores;

    /**
     * Private so the only instance is the one created by the holder class.
     */
    private GaYarnApplication() {
        priority.setPriority(0);
    }

    private void initializeClients() {
        LOGGER.info("Clients for ResourceManager and NodeManager are initializing...");
        resourceManager = AMRMClient.createAMRMClient();
        resourceManager.init(ConfYarnOptions.YARN_CONFIGURATION);
        resourceManager.start();
        LOGGER.info("ResourceManager client has been initialized.");
        nodeManager = NMClient.createNMClient();
        nodeManager.init(ConfYarnOptions.YARN_CONFIGURATION);
        nodeManager.start();
        LOGGER.info("NodeManager client has been initialized.");
    }

    /**
     * The order matters: capability must be filled before requests are built, and the application
     * master must be registered before any allocate call. The method blocks until the monitoring
     * loop ends, then always unregisters with SUCCEEDED.
     */
    public void start() throws IOException, YarnException {
        initializeClients();
        initializeResources();

        if (ConfYarnOptions.GAYARN_API.getBoolean()) {
            LOGGER.info("Starting GaYarn web server api...");
            GaYarnWebServer.get().start();
        }

        LOGGER.info("Starting nodes allocation...");
        // Registers with an empty host, port 0 and an empty tracking URL.
        resourceManager.registerApplicationMaster("", 0, "");

        // Send the constructed container requests to the ResourceManager
        int requestedContainers = createAllNeededContainers();
        LOGGER.info(String.format("Allocating %d container ..", requestedContainers));
        allocate(requestedContainers);

        waitAllNodeServerEnd();

        // Un-register with ResourceManager
        resourceManager.unregisterApplicationMaster(FinalApplicationStatus.SUCCEEDED, "", "");
    }

    /**
     * Each pass sends one allocate heartbeat and then pauses. The loop ends only once count
     * reaches requestedContainers, and count grows only when a node server actually started.
     */
    private void allocate(int requestedContainers) throws YarnException, IOException {
        Set<String> usedHosts = new HashSet<String>();
        int count = 0;

        // Get remote containers
        while (count < requestedContainers) {
            AllocateResponse response = resourceManager.allocate(getProgressIndicator());

            Resource resource = response.getAvailableResources();
            LOGGER.info("Allocate: resource: available resources: (" + resource + ")." +
                    " We are asking for: memory: " + (requestedContainers * memory) +
                    " vcores: " + (requestedContainers * vcores) + ".");

            // Retrieve list of allocated containers from the response
            for (Container container : response.getAllocatedContainers()) {
                String host = container.getNodeId().getHost();
                LOGGER.info("Get allocated container : " + host);
                // In dynamic mode a second container on a host that is already in use is released,
                // so each host runs at most one node. Static requests name their host, so no such
                // filter applies there.
                if (GaYarnUtils.isDynamicMode() && usedHosts.contains(host)) {
                    LOGGER.info("Releasing used-node container " + container.getId());
                    resourceManager.releaseAssignedContainer(container.getId());
                    continue;
                }

                try {
                    ContainerLaunchContext context = GaYarnUtils.getContext(getNextStartingCommand(container),
                            false, getTokens());
                    // Ids run 0, 1, 2 and so on; a failed start adds nothing, so it leaves no gap.
                    int id = nodeServers.size();
                    NodeServerLaunchContext node = new NodeServerLaunchContext(id);
                    node.setContainer(container);
                    node.setContainerLaunchContext(context);
                    startNodeServer(node);
                    // The host is recorded only after a successful start, so a host whose start
                    // failed can be given a container again.
                    usedHosts.add(container.getNodeId().getHost());
                    nodeServers.add(node);
                    count++;
                    LOGGER.info("Added node " + container.getNodeId().toString());
                } catch (Exception e) {
                    LOGGER.error("Fail starting Lornelix on the requested container.", e);
                    resourceManager.releaseAssignedContainer(container.getId());
                    // On failure the container is released and one matching pending request is
                    // removed and re-added to trigger a replacement. The match is "*" in dynamic
                    // mode because those requests name no host.
                    String match = GaYarnUtils.isDynamicMode() ? "*" : host;
                    List<? extends Collection<AMRMClient.ContainerRequest>> pending =
                            resourceManager.getMatchingRequests(priority, match, capability);
                    if (!pending.isEmpty() && !pending.get(0).isEmpty()) {
                        // Send the pending request again so that a replacement container is allocated
                        AMRMClient.ContainerRequest req = pending.get(0).iterator().next();
                        resourceManager.removeContainerRequest(req);
                        resourceManager.addContainerRequest(req);
                    }
                }
            }

            Executor.pause(YARN_ALLOCATE_PAUSE);
        }
    }

    /**
     * Wait the end of the nodes cluster
     */
    private void waitAllNodeServerEnd() throws YarnException, IOException {

        LOGGER.info("Wait completion of all NodeServers");

        // Watch the status of the running nodes
        while (atLeastOneNodeIsRunning() || ConfYarnOptions.GAYARN_STAY_ALONE.getBoolean()) {
            // Completed containers are processed first, so stopped nodes are marked not running
            // before the reachability check, which only pings running nodes.
            checkCompletedContainers();
            checkNodeHosts();
            applyRequestsOnNodeServers();

            Executor.pause(OBSERVE_CONTAINERS_INTERVAL);
        }

        LOGGER.info("All nodes are completed. GaYarn is closing...");

        GaYarnWebServer.get().stop();
    }

    private void applyRequestsOnNodeServers() {
        // Stops are applied before restarts in each monitoring pass.
        List<NodeServerLaunchContext> nodesToStop = getNodeServerWithRequest(NodeServerLaunchContext.StatusRequest.STOPPING);
        if (!nodesToStop.isEmpty()) {
            LOGGER.info(nodesToStop.size() + " NodeServer(s) will be stopped.");
            nodesToStop.forEach(this::stopNodeServer);
        }
        List<NodeServerLaunchContext> nodesToRestart = getNodeServerWithRequest(NodeServerLaunchContext.StatusRequest.STARTING);
        if (!nodesToRestart.isEmpty()) {
            LOGGER.info(nodesToRestart.size() + " NodeServer(s) will be restarted.");
            nodesToRestart.forEach(this::restartNodeServer);
        }
    }

    private List<NodeServerLaunchContext>  getNodeServerWithRequest(NodeServerLaunchContext.StatusRequest request) {
        return nodeServers.stream()
                .filter(node -> node.hasStatusRequest(request))
                .collect(Collectors.toList());
    }

    private void checkNodeHosts() {
        for (NodeServerLaunchContext node : getNodeServers()) {
            // An unreachable running node has its container released and is flagged STARTING, so
            // applyRequestsOnNodeServers restarts it in the same pass.
            if (node.isRunning() && !nodeIsReachable(node)) {
                LOGGER.info("Node " + node.getId() + " is not reachable: release his container");
                resourceManager.releaseAssignedContainer(node.getContainer().getId());
                LOGGER.info("Node " + node.getId() + " will be started on new container.");
                node.setStatusRequest(NodeServerLaunchContext.StatusRequest.STARTING);
            }
        }
    }

    private boolean nodeIsReachable(NodeServerLaunchContext node) {
        String host = node.getHost();
        try {
            InetAddress address = InetAddress.getByName(host);
            // The timeout is read from configuration on each attempt.
            for (int i = 1; i <= TIMEOUT_RETRY; i++) {
                long start = System.currentTimeMillis();
                int timeoutPingNode = ConfYarnOptions.TIMEOUT.getInt();
                if (address.isReachable(timeoutPingNode)) {
                    return true;
                }

                long end = System.currentTimeMillis();
                // Connection come back immediately, it means that the connection is rejected,
                // and not a timeout
                if (end - start < timeoutPingNode - 100) {
                    LOGGER.info("Host (" + host + ") is not reachable." +
                            " (Connection was refused)");
                    return false;
                }
                LOGGER.info("Host (" + host + ") is not reachable." +
                        " (Connection timeout). Retry. " + i + "/" + TIMEOUT_RETRY);
            }
        } catch (IOException e) {
            LOGGER.error("Error while trying to reach node " + node.getHost(), e);
        }

        return false;
    }

    private void checkCompletedContainers() throws IOException, YarnException {
        // The allocate heartbeat doubles as the source of completed container statuses, and each
        // call also advances the progress value.
        AllocateResponse response = resourceManager.allocate(getProgressIndicator());
        for (ContainerStatus status : response.getCompletedContainersStatuses()) {
            String containerId = status.getContainerId().toString();
            Optional<NodeServerLaunchContext> onode = getNodeServerByContainerId(containerId);
            // Completed containers that hold no node, such as duplicates released in dynamic mode,
            // are ignored.
            if (!onode.isPresent()) {
                LOGGER.info("Container " + containerId + " has no node server inside, " +
                            "forgetting ...");
                continue;
            }
            NodeServerLaunchContext node = onode.get();
            node.setRunning(false);
            LOGGER.info("Node " + node.getId() + " has been stopped his container is completed. " +
                    "(" + containerId + ")");
            // Exit status 0 needs no action. A non-zero exit after a STOPPING request only clears
            // the request. Any other non-zero exit flags a restart, but only when the restart
            // option is on.
            if (COMPLETED_CONTAINER_EXIT_STATUS == status.getExitStatus()) {
                LOGGER.info("Container " + containerId + " did finish correctly.");
            } else if (node.hasStatusRequest(NodeServerLaunchContext.StatusRequest.STOPPING)) {
                LOGGER.info("Container " + containerId + " was stopped as requested previously.");
                node.removeStatusRequest();
            } else {
                LOGGER.info("Container " + containerId + " did not finish correctly. "
                        + "(" + status.getExitStatus() + ")");
                if (ConfYarnOptions.GAYARN_RESTART_NODES.getBoolean()) {
                    node.setStatusRequest(NodeServerLaunchContext.StatusRequest.STARTING);
                    LOGGER.info("Node " + node.getId() + " will be started on a new container.");
                }
            }
        }
    }

    private boolean atLeastOneNodeIsRunning() {
        return nodeServers.stream().anyMatch(NodeServerLaunchContext::isRunning);
    }

    private void initializeResources() {
        memory = ConfYarnOptions.MEMORY.getInt();
        vcores = ConfYarnOptions.getVirtualCores();
        capability.setMemory(memory);
        capability.setVirtualCores(vcores);
    }

    private boolean isKerberizedYarn() {
        return ConfYarnOptions.KERBEROS.getBoolean();
    }

    /**
     * Returns null when Kerberos is off, so containers are launched without tokens.
     */
    private ByteBuffer getTokens() throws IOException {
        if (!isKerberizedYarn()) {
            return null;
        }
        Credentials credentials = UserGroupInformation.getCurrentUser()
                .getCredentials();
        DataOutputBuffer dob = new DataOutputBuffer();
        // Remove the AM -> RM token so that containers cannot access it.
        Iterator<?> iter = credentials.getAllTokens().iterator();
        LOGGER.info("Executing with tokens:");
        while (iter.hasNext()) {
            Token<?> token = (Token<?>) iter.next();
            LOGGER.debug(token.toString());
            // Tokens of the AMRM kind are left out before the credentials are serialized for the
            // containers.
            if (token.getKind().equals(AMRMTokenIdentifier.KIND_NAME)) {
                iter.remove();
            }
        }
        credentials.writeTokenStorageToStream(dob);
        // Wrapped to getLength because the buffer's backing array can be larger than the data
        // written.
        return ByteBuffer.wrap(dob.getData(), 0, dob.getLength());
    }

    /**
     * Restart a stopped NodeServer on a new container
     */
    private void restartNodeServer(NodeServerLaunchContext node) {
        // Releases the old container first and then waits for a new one on the node's host. On any
        // failure the STARTING request is not removed, so the next monitoring pass tries again.
        String oldContainerId = node.getContainer().getId().toString();
        LOGGER.info("Restart NodeServer associate to container " + oldContainerId + "...");
        try {
            LOGGER.info("A new container for a stopped NodeServer is requested...");
            resourceManager.releaseAssignedContainer(node.getContainer().getId());
            Container availableContainer = askForNewContainer(node);
            if (availableContainer == null) {
                throw new IOException("No available container for the moment.");
            }
            node.setContainer(availableContainer);
            LOGGER.info("An available container has been found.");
            // The launch context built at first allocation is reused unchanged for the new
            // container.
            nodeManager.startContainer(node.getContainer(), node.getContainerLaunchContext());
            node.removeStatusRequest();
            node.setRunning(true);
            LOGGER.info("This NodeServer is now running on container " +
                    availableContainer.getId().toString());
        } catch (Exception e) {
            LOGGER.error("NodeServer could not be restarted: " + e.getMessage());
        }
    }

    /**
     * If stopping through the NodeManager fails, the container is released through the
     * ResourceManager instead, and the running flag is left as it was. The STOPPING request stays
     * set until checkCompletedContainers sees the container complete.
     */
    private void stopNodeServer(NodeServerLaunchContext node) {
        ContainerId oldContainerId = node.getContainer().getId();
        LOGGER.info("Stop NodeServer associate to " + oldContainerId.toString() + "...");
        try {
            nodeManager.stopContainer(oldContainerId, node.getContainer().getNodeId());
            node.setRunning(false);
            LOGGER.info("NodeServer " + node.getId() + " is now stopped on " + node.getHost());
        } catch (Exception e) {
            LOGGER.error("Container could not be stopped: " + e.getMessage());
            resourceManager.releaseAssignedContainer(oldContainerId);
            LOGGER.info("Container " + oldContainerId.toString() + " was released.");
        }
    }

    /**
     * Ask for a new Container on a requested node
     */
    private Container askForNewContainer(NodeServerLaunchContext node)
            throws IOException, YarnException {
        // The new request copies capability, racks and priority from the node's original request,
        // but pins it to the node's host with relaxed locality turned off.
        Container availableContainer = null;
        long startedTime = System.currentTimeMillis();
        AMRMClient.ContainerRequest request = node.getContainerRequest();

        String[] racks = new String[0];
        if (null != request.getRacks()) {
            // Racks stay an empty array when the original request had none.
            racks = request.getRacks().toArray(new String[request.getRacks().size()]);
        }
        AMRMClient.ContainerRequest newRequest = new AMRMClient.ContainerRequest(request.getCapability(),
                new String[]{node.getHost()}, racks, request.getPriority(), false);
        LOGGER.info("Container request relax=" + newRequest.getRelaxLocality());
        if (null != newRequest.getNodes()) {
            LOGGER.info("Container request host=" + Arrays.toString(newRequest.getNodes().toArray()));
        } else {
            LOGGER.info("Container request, no host specified.");
        }

        LOGGER.info("Container request has been sent: " + newRequest + " on " + node.getHost());

        // Send a container request to the application master
        resourceManager.addContainerRequest(newRequest);

        LOGGER.info("Waiting for a new container for NodeServer " + node.getId());

        // Wait for an allocated container until the timeout
        long currentTime = 0;
        // This is a do-while, so at least one allocate call is made. Only the first allocated
        // container in a response is taken. The request is removed afterwards whether or not a
        // container arrived, and null is returned on timeout.
        do {
            AllocateResponse response = resourceManager.allocate(getProgressIndicator());
            if (!(response.getAllocatedContainers().isEmpty())) {
                availableContainer = response.getAllocatedContainers().get(0);
            }
            // slow down request
            Executor.pause(YARN_ALLOCATE_PAUSE);
            currentTime = System.currentTimeMillis();
        } while (null == availableContainer &&
                currentTime - startedTime < REQUEST_NEW_CONTAINER_TIMEOUT);
        resourceManager.removeContainerRequest(newRequest);
        if (availableContainer != null) {
            LOGGER.info("Container allocated on  " + availableContainer.getNodeId() + " @ " +
                availableContainer.getNodeId().getHost());
        }
        return availableContainer;
    }

    /**
     * In static mode the master is always the first entry of NODES, and every node, including that
     * host itself, attaches to it.
     */
    private String getStaticNodeCommand(Container container) {
        String[] nodes = ConfBaseOptions.NODES.getArray();
        String host = container.getNodeId().getHost();

        StringBuilder cmd = new StringBuilder();
        cmd.append("./start-node.sh --yarn --host ").append(host);

        dynamicMasterHost = nodes[0];

        cmd.append(" --attach ").append(dynamicMasterHost);
        return cmd.toString();
    }

    /**
     * Build the start command of a container in dynamic mode
     */
    private String getDynamicNodeCommand(Container container) {
        // A configured primary always wins. Otherwise the first node's host becomes master,
        // because nodeServers is empty until the first successful start, so a failed first start
        // hands the role to the next container. Later nodes reuse the stored value.
        String host = container.getNodeId().getHost();

        StringBuilder cmd = new StringBuilder();
        cmd.append("./start-node.sh --yarn --host ").append(host);

        String primary = ConfBaseOptions.NODES_PRIMARY.getString();
        if (!StringUtils.isEmpty(primary)) {
            // Assign the static primary as a master
            dynamicMasterHost = primary;
        } else if (nodeServers.isEmpty()) {
            // Assign the first container host to be the master
            dynamicMasterHost = host;
        }

        cmd.append(" --attach ").append(dynamicMasterHost);
        return cmd.toString();
    }

    /**
     * Retrieve container requests and pass them to ResourceManager
     */
    private int createAllNeededContainers() {
        List<AMRMClient.ContainerRequest> requests =
                GaYarnUtils.isDynamicMode() ? getContainerRequestsDynamically()
                        : getContainerRequestsAsConfigured();
        // The returned count is the number of node servers allocate waits for.
        requests.forEach(request -> resourceManager.addContainerRequest(request));
        return requests.size();
    }

    private String getNextStartingCommand(Container container) {
        return GaYarnUtils.isDynamicMode() ? getDynamicNodeCommand(container)
                : getStaticNodeCommand(container);
    }

    /**
     * Starts the container and then removes one matching request from the client so it is not
     * allocated again. The node is marked running only when a matching request was found, and the
     * first matched request is kept as the node's original request, which askForNewContainer later
     * copies. If startContainer throws, nothing is removed and the caller handles the failure.
     */
    private void startNodeServer(NodeServerLaunchContext context)
            throws IOException, YarnException {
        Container container = context.getContainer();
        String host = container.getNodeId().getHost();
        // Match any resource name in dynamic mode, the container host otherwise
        String match = GaYarnUtils.isDynamicMode() ? "*" : host;
        LOGGER.info("Launching NodeServer " + context.getId() + " on "
                + container.getId().toString());
        nodeManager.startContainer(container, context.getContainerLaunchContext());

        // Get matching priority request
        List<? extends Collection<AMRMClient.ContainerRequest>> satisfiedRequests =
                resourceManager.getMatchingRequests(priority, match, capability);
        LOGGER.info("Satisfied requests: " + satisfiedRequests);
        if (!satisfiedRequests.isEmpty()) {
            context.setRunning(true);
            Iterator<AMRMClient.ContainerRequest> it = satisfiedRequests.get(0).iterator();
            if (it.hasNext()) {
                AMRMClient.ContainerRequest req = it.next();
                // Remove the given priority request
                LOGGER.info("Remove request: " + req);
                resourceManager.removeContainerRequest(req);
                if (context.getContainerRequest() == null) {
                    context.setContainerRequest(req);
                }
            }
        }
    }

    /**
     * Matches on the string form of each node's current container id; the first match wins.
     */
    private Optional<NodeServerLaunchContext> getNodeServerByContainerId(String containerId) {
        return nodeServers.stream()
                .filter(n -> containerId.equals(n.getContainer().getId().toString()))
                .findFirst();
    }


    /**
     * Returns the position of host in NODES, or -1 when it is absent.
     */
    private int getNodeIndex(String host) {
        String[] nodes = ConfBaseOptions.NODES.getArray();
        for (int i = 0; i < nodes.length; i++) {
            if (host.equals(nodes[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Prepare containers dynamically, do not specify a host to have a random node when it
     * will be allocated
     */
    private List<AMRMClient.ContainerRequest> getContainerRequestsDynamically() {
        List<AMRMClient.ContainerRequest> requests = new LinkedList<>();
        // Null nodes and racks let the ResourceManager place each container on any host. A count
        // of 0 makes allocate return at once.
        int containersRequested = ConfBaseOptions.NODES_REQUESTED.getInt();
        for (int i = 0; i < containersRequested; i++) {
            requests.add(new AMRMClient.ContainerRequest(capability, null, null, priority));
        }
        return requests;
    }

    private List<AMRMClient.ContainerRequest> getContainerRequestsAsConfigured() {
        List<AMRMClient.ContainerRequest> requests = new LinkedList<>();
        String[] yarnRacks = ConfYarnOptions.RACKS.getArray();
        String[] nodes = ConfBaseOptions.NODES.getArray();
        // One request per configured host, in the configured order.
        int containersRequested = nodes.length;

        for (int i = 0; i < containersRequested; i++) {
            requests.add(createContainer(nodes[i], i, yarnRacks));
        }
        return requests;
    }

    private AMRMClient.ContainerRequest createContainer(String hostName, int i, String[] yarnRacks) {
        String[] node = new String[]{hostName};
        String[] rack = null;
        // With one rack, every request uses it. With several, request i gets rack i, and hosts
        // beyond the rack count get null; with none, all get null. Example: racks [r1, r2] and
        // nodes [a, b, c] give a:r1, b:r2, c:null.
        if (yarnRacks.length == 1) {
            rack = yarnRacks;
        } else if (yarnRacks.length > 1) {
            if (i < yarnRacks.length) {
                rack = new String[]{yarnRacks[i]};
            }
        }
        return new AMRMClient.ContainerRequest(capability, node, rack, priority,
                    ConfYarnOptions.RELAX_LOCALITY.getBoolean());
    }

    private float getProgressIndicator() {
        // Java evaluates the left operand first, so the denominator already sees the incremented
        // counter. The value rises toward 1 without reaching it, and because the counter is
        // static, all allocate calls share it.
        return (float) ++progressIndicator / (progressIndicator + 1);
    }

    /**
     * The holder class is initialized on the first get(), which creates the single instance once.
     */
    public static GaYarnApplication get() {
        return GaYarnApplicationHolder.INSTANCE;
    }

    public List<NodeServerLaunchContext> getNodeServers() {
        // Read-only view backed by the live list, so it shows nodes added later.
        return Collections.unmodifiableList(nodeServers);
    }

    private static class GaYarnApplicationHolder {
        private static final GaYarnApplication INSTANCE = new GaYarnApplication();
    }

}
