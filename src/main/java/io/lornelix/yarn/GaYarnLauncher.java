package io.lornelix.yarn;

import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.ConfYarnOptions;
import io.lornelix.conf.LogConfiguration;
import io.lornelix.exec.Executor;
import io.lornelix.server.StartupChecks;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.api.records.ApplicationAttemptId;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.ApplicationSubmissionContext;
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.api.records.ContainerState;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.api.records.YarnApplicationState;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.util.Records;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Used to launch yarn application.
 * The launcher logic consists of :
 * <ol>
 * <li>Submit a Master application (this class)</li>
 * <li>Wait the application is running and its containers are started.</li>
 * </ol>
 * <p>
 * With the --master option, the master logic ({@link GaYarnApplication}) is run instead.
 * Any other argument not starting with "--" is used as the Yarn queue.
 */
public class GaYarnLauncher {

    private static Logger LOGGER;

    static {
        // Initialize logging before reading any option.
        LogConfiguration.initLog();
    }

    /**
     * Constants
     **/
    private static final String DEFAULT_YARN_QUEUE = "default";
    private static final String APPLICATION_TYPE = "INDEXIMA";
    private static final String OPTION_PREFIX = "--";
    private static final String OPTION_MASTER = "--master";
    public static final int CAPACITY_MEMORY_SIZE = ConfYarnOptions.MEMORY_MASTER.getInt();
    public static final int CAPACITY_VCORE = 1;

    /** Yarn related properties **/
    private final Configuration yarnConf = ConfYarnOptions.YARN_CONFIGURATION;
    private YarnClient yarnClient;
    private String yarnQueue;
    private ApplicationId appId;

    private static boolean normalShutdown = false;

    private GaYarnLauncher() {

    }


    /**
     * Initialize Yarn Configuration and YarnClient.
     */
    private void initializeYarnClient() {
        yarnClient = YarnClient.createYarnClient();
        yarnClient.init(yarnConf);
        yarnClient.start();
    }

    /**
     * Generate master application and submit it to Yarn.
     *
     * @throws IOException
     * @throws YarnException
     */
    private void submitMasterApplication() throws IOException, YarnException {
        initializeYarnClient();
        LOGGER.info("GaYarn will be submitted on queue: " + yarnQueue);
        ApplicationSubmissionContext appContext = getApplicationContext();
        appId = appContext.getApplicationId();
        LOGGER.info("GaYarn will be submitted as " + appId + ".");
        yarnClient.submitApplication(appContext);
        registerAbruptKillAction();
    }

    /**
     * Try to unregister submitted application when process abruptly leave.
     */
    private void registerAbruptKillAction() {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                if (!normalShutdown) {
                    try {
                        LOGGER.info(" launcher was killed before exiting, try to unregister application (" + appId + ")");
                        yarnClient.killApplication(appId);
                    } catch (Exception e) {
                        // can't help about this...
                    }
                }
            }
        });
    }

    /**
     * Wait the session to be approved by Yarn.
     *
     * @throws IOException
     * @throws YarnException
     */
    private void waitApplicationSubmission() throws IOException, YarnException {
        LOGGER.info("Wait the end of submission...");
        ApplicationReport appReport = yarnClient.getApplicationReport(appId);
        YarnApplicationState appState = appReport.getYarnApplicationState();
        while (isNotYetSubmitted(appState)) {
            Executor.pause(100L);
            appReport = yarnClient.getApplicationReport(appId);
            appState = appReport.getYarnApplicationState();
        }

        if ((appState != YarnApplicationState.RUNNING)) {
            printSubmissionInfo();
            System.exit(1);
        }
    }

    /**
     * Shortcut to identify the current application state.
     *
     * @param appState state to identify.
     * @return true if state is one of the processing state.
     */
    private boolean isNotYetSubmitted(YarnApplicationState appState) {
        return appState != YarnApplicationState.RUNNING && appState != YarnApplicationState.FINISHED && appState != YarnApplicationState.FAILED && appState != YarnApplicationState.KILLED;
    }

    /**
     * Wait all node containers fill to be started before leaving launcher.
     *
     * @throws IOException
     * @throws YarnException
     */
    private void waitContainersStarting() throws IOException, YarnException {
        LOGGER.info("Wait expected containers are started...");
        ApplicationReport appReport = yarnClient.getApplicationReport(appId);
        ApplicationAttemptId attemptId = appReport.getCurrentApplicationAttemptId();
        long nbRunningContainers = getContainersRunningCount(attemptId);
        long nbExpectedContainers = GaYarnUtils.isDynamicMode()?ConfBaseOptions.NODES_REQUESTED.getInt():ConfBaseOptions.NODES.getArray().length;
        nbExpectedContainers++; // +1 for master container.
        long start = System.currentTimeMillis();
        long timeout = start + ConfBaseOptions.NODES_CONNECT_TIMEOUT.getInt() * 1000;
        int pauseTime = 100;
        while (nbRunningContainers < nbExpectedContainers && start < timeout) {
            Executor.pause(pauseTime);
            nbRunningContainers = getContainersRunningCount(attemptId);
            LOGGER.debug("Running containers : " + nbRunningContainers + " - Expected containers " + nbExpectedContainers);
            start += pauseTime;
        }

        boolean hasTimeout = start >= timeout;

        int expectedMinNodes = ConfBaseOptions.NODES_CONNECT_MIN_NODES.getInt();
        boolean hasMinimumNode = nbRunningContainers - 1 >= expectedMinNodes; // -1 for master container.
        if (GaYarnUtils.isDynamicMode() && !hasMinimumNode) {
            LOGGER.warn("GaYarn has not yet succeeded to run the minimum nodes (" + nbRunningContainers + "/" + expectedMinNodes + ")");
            System.exit(1);
        }
        printSubmissionInfo();
        normalShutdown = true;
        System.exit(hasTimeout ? 2 : 0);
    }

    /**
     * Print after submission information, aka time elapsed and current state.
     *
     * @throws IOException
     * @throws YarnException
     */
    private void printSubmissionInfo() throws IOException, YarnException {
        ApplicationReport appReport = yarnClient.getApplicationReport(appId);
        ApplicationAttemptId attemptId = appReport.getCurrentApplicationAttemptId();
        YarnApplicationState appState = appReport.getYarnApplicationState();
        long elapsed = System.currentTimeMillis() - appReport.getStartTime();

        LOGGER.info("GaYarn was submitted as " + appId + ".");
        LOGGER.info("Running containers: " + getContainersRunningCount(attemptId));
        LOGGER.info("Application state: " + appState);
        LOGGER.info("Submission took " + elapsed + "ms.");
    }

    /**
     * Generate session {@link ApplicationSubmissionContext} based on configuration.
     *
     * @return application context applied.
     * @throws IOException
     * @throws YarnException
     */
    private ApplicationSubmissionContext getApplicationContext() throws IOException, YarnException {
        Resource capability = Records.newRecord(Resource.class);
        capability.setMemory(CAPACITY_MEMORY_SIZE);
        capability.setVirtualCores(CAPACITY_VCORE);
        String tokenRenewer = yarnClient.getConfig().get(YarnConfiguration.RM_PRINCIPAL);
        ContainerLaunchContext ctx = GaYarnUtils.getContext("./start-yarn.sh " + OPTION_MASTER, true, GaYarnUtils.getSerializedTokens(tokenRenewer));
        ApplicationSubmissionContext appContext = yarnClient.createApplication().getApplicationSubmissionContext();
        appContext.setApplicationName(ConfYarnOptions.NAME.getString());
        appContext.setApplicationType(APPLICATION_TYPE);
        appContext.setAMContainerSpec(ctx);
        appContext.setResource(capability);
        appContext.setQueue(yarnQueue);
        return appContext;
    }

    /**
     * Global method to count the running containers for a specified attempt id.
     *
     * @param attemptId the application attempt ID
     * @return number of running containers (master + nodes).
     * @throws IOException
     * @throws YarnException
     */
    private long getContainersRunningCount(ApplicationAttemptId attemptId) throws IOException, YarnException {
        return yarnClient.getContainers(attemptId)
                .stream()
                .filter(containerReport -> containerReport.getContainerState() == ContainerState.RUNNING)
                .count();
    }

    /**
     * Specify the Yarn queue to submit the application.
     *
     * @param queue the Yarn queue name to submit to.
     */
    private void setYarnQueue(String queue) {
        yarnQueue = queue;
    }

    /**
     * Main entry of an standard indexima yarn session.
     * Logic depends on passed parameters :
     * - OPTION_MASTER : to run master logic, aka {@link GaYarnApplication}.
     * - no option : to run client logic locally, {@link GaYarnLauncher} to submit session on Yarn.
     *
     * @param args command arguments.
     * @throws IOException
     * @throws YarnException
     */
    public static void main(String[] args) throws IOException, YarnException {
        StartupChecks.checkMandatoryFiles();
        StartupChecks.checkConfigurationProperties();
        StartupChecks.checkConfigurationValidity();
        StartupChecks.checkGaYarnWorkingDirectoriesAreUsable();
        GaYarnUtils.checkConfiguration();
        LOGGER = LogManager.getLogger(GaYarnLauncher.class);
        GaYarnUtils.applyYarnProperties(ConfYarnOptions.YARN_CONFIGURATION);
        GaYarnUtils.printYarnConfiguration(ConfYarnOptions.YARN_CONFIGURATION);
        List<String> options = Arrays.asList(args);
        String queue = options.stream().filter(a -> !a.startsWith(OPTION_PREFIX)).findAny().orElse(DEFAULT_YARN_QUEUE);
        if (options.contains(OPTION_MASTER)) {
            GaYarnApplication.get().start();
        } else {
            GaYarnLauncher launcher = new GaYarnLauncher();
            launcher.setYarnQueue(queue);
            launcher.submitMasterApplication();
            launcher.waitApplicationSubmission();
            launcher.waitContainersStarting();
        }
    }
}
