/*
 * Receives SQL text, turns it into Request objects and runs them on this node. All createRequest
 * overloads narrow to one seven-argument method. That method returns an error Request when the
 * node is not in SERVE state or the cluster reports a critical error; otherwise it assigns an
 * identifier from a per-node counter. Execution goes through RequestRunner with the caller's Hive
 * session, and performRequest dispatches on the parsed operation to the matching master operation.
 * The execute-and-clean helpers read the request's error, results or a processor's value, then
 * clean it in a finally block. Static state (the request registry, the license helper, the
 * identifier counter and an optional timeout thread) is shared by every Master instance.
 */
package io.lornelix.server;

import com.google.common.annotations.VisibleForTesting;

import io.lornelix.KillQueryManager;
import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.clustering.api.node.NodeStateName;
import io.lornelix.commons.license.License;
import io.lornelix.commons.license.LicenseException;
import io.lornelix.commons.license.LicenseInformations;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.conf.UserPrivilegeConfiguration;
import io.lornelix.exec.Executor;
import io.lornelix.hive.IMaster;
import io.lornelix.hive.IRequest;
import io.lornelix.server.clustering.ClusteringService;
import io.lornelix.server.operation.add_index.AddIndexMasterOperation;
import io.lornelix.server.operation.alter_ddl.AlterDdlMasterOperation;
import io.lornelix.server.operation.commit.CommitMasterOperation;
import io.lornelix.server.operation.compact.CompactMasterOperation;
import io.lornelix.server.operation.create_schema.CreateSchemaMasterOperation;
import io.lornelix.server.operation.create_table.CreateTableMasterOperation;
import io.lornelix.server.operation.create_user.CreateUserMasterOperation;
import io.lornelix.server.operation.create_view.CreateViewMasterOperation;
import io.lornelix.server.operation.delete.DeleteMasterOperation;
import io.lornelix.server.operation.drop.DropMasterOperation;
import io.lornelix.server.operation.drop_analytics.DropAnalyticsMasterOperation;
import io.lornelix.server.operation.drop_index.DropIndexMasterOperation;
import io.lornelix.server.operation.drop_schema.DropSchemaMasterOperation;
import io.lornelix.server.operation.drop_user.DropUserMasterOperation;
import io.lornelix.server.operation.export.ExportMasterOperation;
import io.lornelix.server.operation.import_data.ImportMasterOperation;
import io.lornelix.server.operation.integrity_check.TableIntegrityCheckMasterOperation;
import io.lornelix.server.operation.load.LoadMasterOperation;
import io.lornelix.server.operation.rollback.RollbackMasterOperation;
import io.lornelix.server.operation.select.SelectMasterOperation;
import io.lornelix.server.operation.set_config.SetConfigMasterOperation;
import io.lornelix.server.operation.synchronize.SynchronizeMasterOperation;
import io.lornelix.server.operation.truncate.TruncateMasterOperation;
import io.lornelix.server.operation.unload.UnloadMasterOperation;
import io.lornelix.server.operation.use.UseMasterOperation;
import io.lornelix.tree.SQL;
import io.lornelix.tree.parsers.ParseWait;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Master of the node server.
 */
public class Master implements IMaster {

    private static final Logger LOGGER = LogManager.getLogger(Master.class);

    /**
     * Current requests of this node.
     */
    private static final RequestIdentifier REQUESTS = new RequestIdentifier();

    /**
     * Not final: setLicense swaps in a new helper, and because it is static the change is seen by
     * every Master and by the static limit getters.
     */
    private static LicenseHelper LICENSE_HELPER = new LicenseHelper();

    /**
     * Request identifier counter, initialized per node on first use.
     */
    private static final AtomicInteger NB_QUERIES = new AtomicInteger(-1);

    /**
     * Single-thread executor that runs timeOutCheck; null whenever SELECT_TIMEOUT is zero or
     * negative.
     */
    private static ExecutorService TIME_OUT;

    /**
     * Loop flag of timeOutCheck; volatile so that clearing it in updateTimeOutChecker stops the
     * loop running on the executor thread.
     */
    private static volatile boolean timeoutCheck;

    /**
     * Each construction re-reads SELECT_TIMEOUT and starts or stops the shared timeout thread to
     * match it.
     */
    @VisibleForTesting
    Master() {
        updateTimeOutChecker();
    }

    /**
     * Starts the checker thread only when the timeout is positive and none runs yet. A change from
     * one positive value to another keeps the existing thread, which picks up the new value on its
     * next pass. A zero or negative value clears the flag, interrupts the thread through
     * shutdownNow and drops the executor.
     */
    public static void updateTimeOutChecker() {
        long timeout = ConfOtherOptions.SELECT_TIMEOUT.getLong();
        if (timeout > 0) {
            if (TIME_OUT == null) {
                TIME_OUT = Executors.newSingleThreadExecutor();
                timeoutCheck = true;
                TIME_OUT.submit(() -> {timeOutCheck();});
            }
        } else {
            if (TIME_OUT != null) {
                timeoutCheck = false;
                TIME_OUT.shutdownNow();
            }
            TIME_OUT = null;
        }
    }

    /**
     * Only SELECT and UNION requests are subject to the select timeout; timeOutCheck never kills
     * other operations.
     */
    private static boolean isTimeoutAble(Request req) {
        return (req.getSql().getOperation() == SQL.Operation.SELECT || req.getSql().getOperation() == SQL.Operation.UNION);
    }

    /**
     * Timeout checker.
     */
    public static void timeOutCheck() {
        // Runs on the TIME_OUT thread until timeoutCheck is cleared. The timeout is re-read on
        // each pass, so configuration changes apply without restarting the thread.
        while (timeoutCheck) {
            long timeout = ConfOtherOptions.SELECT_TIMEOUT.getLong();
            // Requests are only scanned when the cluster host has a master; otherwise the loop
            // just sleeps.
            Master master = Cluster.getInstance().getHost().getMaster();
            if (master != null) {
                try {
                    long time = System.currentTimeMillis();
                    for (Request req : REQUESTS.getRequests()) {
                        // A request is killed once it has run longer than the timeout, with the
                        // error text set before the kill; the isKilled test skips requests already
                        // killed on an earlier pass.
                        if (req != null && isTimeoutAble(req) && time - req.info.getStartTime() > timeout
                                && !req.info.isKilled()) {
                            req.info.setError("Query timeout > " + timeout + " ms");
                            req.info.kill(null, "Query time out", false);
                        }
                    }
                } catch (Exception e) {
                    // A failure while scanning is logged, and the loop carries on with the next
                    // pass.
                    LOGGER.error("Master error when checking timeout.", e);
                }
            }
            // Polls twenty times per timeout period: with a 60000 ms timeout the thread sleeps
            // 3000 ms between scans, so a query can overrun by up to that much before it is
            // killed.
            Executor.pause(timeout / 20L);
        }
    }

    public static Request getRequest(int id) {
        return REQUESTS.getRequest(id);
    }

    /**
     * Like getRequest, but logs an unknown id only the first time: setMissing records it so later
     * lookups of the same id stay quiet. The null is still returned for the caller to handle.
     */
    public static Request getRequestAndLogMissing(int requestId) {
        Request req = getRequest(requestId);
        if (req == null && LOGGER.isErrorEnabled() && !REQUESTS.isMissing(requestId)) {
            REQUESTS.setMissing(requestId);
            LOGGER.error("Unexpected requestId=" + requestId + " received, skipping to next request.");
        }
        return req;
    }

    public Request getRequestById(int id) {
        return REQUESTS.getRequestById(id);
    }

    /**
     * Returns the cluster's master, creating it on first call, rather than building a new
     * instance.
     */
    public static Master get() throws IOException {
        return Cluster.getInstance().getOrCreateMaster();
    }

    /**
     * Create a request, From a sql, user etc.
     *
     * @param sql request sql
     * @return request built
     */
    @VisibleForTesting
    public Request createRequest(String sql) {
        // Empty user; the chain continues with empty password and IP, privileges enforced, and a
        // visible master request.
        return createRequest(sql, "");
    }

    public Request createRequest(String sql, String user) {
        return createRequest(sql, user, "", "");
    }

    /**
     * Hidden requests keep privilege checks unless the three-argument overload is called with
     * bypassPrivileges true.
     */
    public Request createHiddenRequest(String sql, String user) {
        return createHiddenRequest(sql, user, false);
    }

    /**
     * Runs as the first user holding the admin role, or as the empty user when there is none.
     * Privileges are not bypassed, so what the request may do depends on that user's rights.
     */
    public Request createPrivilegedRequest(String sql) {
        String adminUser = UserPrivilegeConfiguration.firstUserInAdminRole().orElse("");
        return createHiddenRequest(sql, adminUser, false);
    }

    public Request createHiddenRequest(String sql, String user, boolean bypassPrivileges) {
        return createRequest(sql, user, "", "", bypassPrivileges, true, true);
    }

    @Override
    public Request createRequest(String sql, String user, String pass, String ip) {
        return createRequest(sql, user, pass, ip, false);
    }

    public Request createRequest(String sql, String user, String pass, String ip, boolean bypassPrivileges) {
        return createRequest(sql, user, pass, ip, bypassPrivileges, true, false);
    }

    /**
     * Every overload ends here. Refusals come back as a Request built from the message instead of
     * an exception, so callers must inspect the returned request. The node-state test comes first,
     * and a wait-init statement is the only one let through it while the node is not serving.
     */
    public Request createRequest(String sql, String user, String pass, String ip, boolean bypassPrivileges, boolean masterRequest, boolean hiddenRequest) {
        // If the cluster is not serving, only a wait-init request is accepted
        if (NodeStateName.SERVE != ClusteringService.instance().nodeManager().currentState().nodeState() && !ParseWait.isWaitInit(sql)) {
            return new Request("Cluster is re-initializing, please wait a few seconds...");
        }
        // A null or empty critical error lets the request through; any other text becomes the
        // returned request's error.
        String criticalErrorMsg = Cluster.getInstance().getStatus().getCriticalError();
        if (criticalErrorMsg != null && !criticalErrorMsg.isEmpty()) {
            return new Request(criticalErrorMsg);
        }
        boolean refused = false;
        // remove the leading slash of the IP address
        if (ip != null && ip.length() > 1 && ip.charAt(0) == '/') {
            // A leading slash in the address text is dropped; a one-character value such as "/" is
            // left unchanged.
            ip = ip.substring(1);
        }
        // A null user is turned into the empty string before the Request is built.
        if (user == null) {
            user = "";
        }
        if (refused) {
            return new Request("Access refused");
        } else {
            // Only this path consumes an identifier, so refused requests do not advance the
            // counter.
            return new Request(sql, user, ip, getNewRequestIdentifier(), bypassPrivileges, masterRequest, hiddenRequest);
        }
    }

    /**
     * Gives each node its own block of one million identifiers: node 3 starts at 3000001, then
     * 3000002 and so on. compareAndSet lets only one thread seed the counter even if several see
     * -1 at once, and getAndIncrement then hands out distinct values.
     */
    public static int getNewRequestIdentifier() {
        if (NB_QUERIES.get() == -1) {
            // Init Request unique identifiant per all nodes
            NB_QUERIES.compareAndSet(-1, 1 + Cluster.getInstance().getHost().getNodeIdentifier() * 1000000);
        }
        return NB_QUERIES.getAndIncrement();
    }

    public License getLicense() {
        return LICENSE_HELPER.getLicense();
    }

    /**
     * Replaces the shared helper, so the license applies to all Master instances and to the static
     * limit getters.
     */
    @VisibleForTesting
    public void setLicense(License l) {
        LICENSE_HELPER = new LicenseHelper(l);
    }

    public void activateLicense(String licenseContent) throws LicenseException {
        LICENSE_HELPER.activateLicense(licenseContent);
    }

    public LicenseInformations getLicenseStatus() {
        return LICENSE_HELPER.getStatus();
    }

    public void clearLicenseCache() {
        LICENSE_HELPER.clearValidationCache();
    }

    /**
     * Static so callers can read license limits without a Master instance.
     */
    public static int getLimitedTableCount() {
        return LICENSE_HELPER.getLimitedTableCount();
    }

    public static long getLimitedLineCount() {
        return LICENSE_HELPER.getLimitedLineCount();
    }

    public boolean checkLicense(Request request) {
        return LICENSE_HELPER.checkLicense(request);
    }

    /**
     * When the request asks for it, first runs a USE of the schema current for its Hive session,
     * so the operation dispatched afterwards sees that schema.
     */
    private void generateUseSchemaIfNeeded(Request request) throws Exception {
        if (request.generateUseSchema()) {
            Schema schema = Schemas.getCurrentSchemaForSession(request.getSql().getHiveSessionId());
            UseMasterOperation.execute(request, schema.getName());
        }
    }

    /**
     * Performs the request according to its operation.
     *
     * @param request
     */
    @VisibleForTesting
    void performRequest(Request request) {
        // Timing starts before setup, so the debug line covers leaving the pending state, resource
        // allocation and the generated USE.
        long start = System.nanoTime();
        try {
            // leave the pending status
            request.getInfos().stopPendingStatus();
            // Resources are allocated and the implicit USE runs before the start is logged. An
            // error in any of these steps lands in the same catch as an operation failure.
            request.allocateResources();
            generateUseSchemaIfNeeded(request);
            RequestIdentifier.logStart(request);
            // Each operation goes to one handler; SELECT and UNION share one, as do SHOW and
            // SHOW_CONFIG. SHOW, PAUSE, DESCRIBE and WAIT_INIT are run by the request itself.
            switch (request.sql.operation) {
            case SELECT:
            case UNION:
                SelectMasterOperation.execute(request);
                break;
            case ALTER_DDL:
                AlterDdlMasterOperation.execute(request);
                break;
            case DROP:
                DropMasterOperation.execute(request);
                break;
            case DROP_ANALYTICS:
                DropAnalyticsMasterOperation.execute(request);
                break;
            case ROLLBACK:
                RollbackMasterOperation.execute(request);
                break;
            case TRUNCATE:
                TruncateMasterOperation.execute(request);
                break;
            case USE:
                UseMasterOperation.execute(request);
                break;
            case DROP_SCHEMA:
                DropSchemaMasterOperation.execute(request);
                break;
            case CREATE_SCHEMA:
                CreateSchemaMasterOperation.execute(request);
                break;
            case CREATE_VIEW:
                CreateViewMasterOperation.execute(request);
                break;
            case CREATE:
                CreateTableMasterOperation.execute(request);
                break;
            case DELETE:
                DeleteMasterOperation.execute(request);
                break;
            case ADD_INDEX:
                AddIndexMasterOperation.execute(request);
                break;
            case EXPORT:
                ExportMasterOperation.execute(request);
                break;
            case IMPORT:
                ImportMasterOperation.execute(request);
                break;
            case TABLE_INTEGRITY_CHECK:
                TableIntegrityCheckMasterOperation.execute(request);
                break;
            case APPLY_TOPOLOGY:
                new RequestApplyTopology(request).execute();
                break;
            case LOAD:
                LoadMasterOperation.execute(request);
                break;
            case CREATE_USER:
                CreateUserMasterOperation.execute(request);
                break;
            case DROP_USER:
                DropUserMasterOperation.execute(request);
                break;
            case SHOW:
            case SHOW_CONFIG:
                request.executeShow();
                break;
            case PAUSE:
                request.executePause();
                break;
            case DESCRIBE:
                request.executeDescribe();
                break;
            case UNLOAD:
                UnloadMasterOperation.execute(request);
                break;
            case DROP_INDEX:
                DropIndexMasterOperation.executeDropIndex(request);
                break;
            case COMMIT:
                CommitMasterOperation.execute(request);
                break;
            case COMPACT:
                CompactMasterOperation.execute(request);
                break;
            case SYNCHRONIZE:
                SynchronizeMasterOperation.execute(request);
                break;
            case SET:
                SetConfigMasterOperation.execute(request);
                break;
            case WAIT_INIT:
                request.executeWaitInit();
                break;
            // Operations without a case only log a warning; the request ends with no error set.
            default:
                LOGGER.warn("Request '" + request.sql.operation.name() + "' not taken into account");
            }
        } catch (Exception e) {
            // Exceptions never leave this method. The message (or the exception's text when it has
            // none) is stored as the request error, and callers see it through hasError.
            request.info.setError(e.getMessage() != null ? e.getMessage() : e.toString());
            // A failure on a killed request is logged as a warning without a stack trace; any
            // other failure is logged as an error with the exception.
            if (request.isKilled()) {
                LOGGER.warn(request.sql.operation.name() + " request " + request.getInfos().getUniqueId()
                            + " has been killed and did not complete: " + e.getMessage());
            } else {
                LOGGER.error("Fail performing " + request.sql.operation.name() + " request "
                             + request.getInfos().getUniqueId(), e);
            }
        }
        // Timing is logged only at debug level; formatElapse picks the unit.
        if (LOGGER.isDebugEnabled()) {
            long elapsed = System.nanoTime() - start;
            LOGGER.debug("Request " + request.sql.operation.name() + " performed in " + formatElapse(elapsed));
        }
    }

    /**
     * Commits the table of the given request through a new visible COMMIT request under the same
     * user. The operation is set explicitly rather than taken from parsing, then the request runs,
     * is waited for and is cleaned.
     */
    public void launchCommit(Request request) throws IOException {
        Request commit = createRequest("COMMIT " + request.getSql().getVTable().getFullName(), request.getSql().getUser());
        commit.getSql().setOperation(SQL.Operation.COMMIT);
        executeAndCleanRequest(commit);
    }

    /**
     * Same as launchCommit, but the COMMIT request is hidden.
     */
    public void launchHiddenCommit(Request request) throws IOException {
        Request commit = createHiddenRequest("COMMIT " + request.getSql().getVTable().getFullName(), request.getSql().getUser());
        commit.getSql().setOperation(SQL.Operation.COMMIT);
        executeAndCleanRequest(commit);
    }

    /**
     * Converts nanoseconds to milliseconds and switches to seconds above 1000 ms: 1_500_000_000 ns
     * gives 1500 ms, printed as "1.5 sec"; 2_000_000 ns prints "2.0 msec".
     */
    private static String formatElapse(long nanoTime) {
        float ms = nanoTime / 1_000_000f;
        if (ms > 1000) {
            float s = ms / 1000;
            return s + " sec";
        }
        return ms + " msec";
    }

    /**
     * Execute a request and wait for its completion. To get the request
     * results, use {@link #executeFetchAndCleanRequest(Request)} !!
     *
     * @param irequest
     * @return the value returned by the request runner
     */
    @Override
    public int executeRequest(IRequest irequest) {
        return executeRequest(irequest, 0);
    }

    /**
     * Execute a request and wait for its completion, then clean the request.
     * To get the request results, use
     * {@link #executeFetchAndCleanRequest(Request)} !!
     *
     * @param request
     * @return false when there is no error
     */
    public boolean executeAndCleanRequest(Request request) {
        // The request is cleaned in finally, so it is released even if execution throws. hasError
        // is read before cleaning, and true means the request failed.
        try {
            executeRequest(request, 0);
            return request.hasError();
        } finally {
            RequestHelper.cleanRequestAfterExecution(request);
        }
    }

    /**
     * Execute a request and fetch result. This method also clean the request.
     *
     * @param request
     * @return the request results
     */
    public List<Object[]> executeFetchAndCleanRequest(Request request) {
        try {
            executeRequest(request, 0);
            // Results must be fetched before the finally block cleans the request; Long.MAX_VALUE
            // asks for all rows.
            return request.getResults(Long.MAX_VALUE);
        } finally {
            RequestHelper.cleanRequestAfterExecution(request);
        }
    }

    /**
     * Callback run on a finished request before it is cleaned, letting callers read what they need
     * from it.
     */
    @FunctionalInterface
    public interface RequestProcessor<T> {

        T process(Request request) throws IOException;
    }

    public <T> T executeProcessAndCleanRequest(Request request, RequestProcessor<T> processor) throws IOException {
        try {
            executeRequest(request, 0);
            // The processor runs while the request still exists; whatever it returns or throws,
            // the request is cleaned afterwards.
            return processor.process(request);
        } finally {
            RequestHelper.cleanRequestAfterExecution(request);
        }
    }

    /**
     * Execute a request without waiting for its completion.
     *
     * @param irequest
     * @see #executeFetchAndCleanRequest(Request)
     */
    public void executeRequestAsynchronously(IRequest irequest) {
        // A timeout of -1 selects the non-waiting path; the waiting variants pass 0.
        executeRequest(irequest, -1);
    }

    /**
     * Submit a request to the request runner with the current Hive session.
     *
     * @param irequest
     * @param timeoutInSecond
     * @return the value returned by the request runner
     */
    public int executeRequest(IRequest irequest, long timeoutInSecond) {

        // SessionState.get reads the calling thread's Hive session, which is handed to the runner
        // so the request can run under it on another thread.
        SessionState sessionState = SessionState.get();
        return RequestRunner.submit(this, irequest, sessionState, timeoutInSecond);

    }

    /**
     * Close all requests and wait a bit for this close (1 second). If there are
     * still requests, interrupt their execution.
     *
     * @param errorMessage
     */
    public void closeAllRequests(String errorMessage) {
        // REQUESTS fills this list with the futures of the requests it closed; an empty list means
        // there is nothing to wait for.
        ArrayList<Future<Integer>> futureList = new ArrayList<>();
        REQUESTS.closeAllRequests(futureList, errorMessage);
        if (!futureList.isEmpty()) {
            // Gives closing requests one second to stop on their own, then cancels with
            // interruption any future not yet cancelled.
            Executor.pause(1000);
            // All still there ? close them !
            for (Future<Integer> future : futureList) {
                if (!future.isCancelled()) {
                    future.cancel(true);
                }
            }
        }
    }

    public void allocRequest(Request request) {
        REQUESTS.allocRequest(request);
    }

    /**
     * A normal request is freed at once. A cancelled or killed one is freed only after the kill
     * confirmation, and after a one-second pause. The finally block frees it even if waiting for
     * the confirmation throws.
     */
    public void freeRequest(Request request) {
        if (!(request.isCancelled() || request.getInfos().isKilled())) {
            effectiveFreeRequest(request);
        } else {
            try {
                // Wait for the kill confirmation
                KillQueryManager.waitKillConfirmation(request.getInfos().getUniqueId());
            } finally {
                LOGGER.info("Request " + request.getInfos().getUniqueId() + " has been killed and clean up.");
                // Pause before freeing the request.
                Executor.pause(1000);
                effectiveFreeRequest(request);
            }
        }
    }

    public static void logState() {
        REQUESTS.logState();
    }

    /**
     * The one place where a request leaves the registry, reached from both branches of
     * freeRequest.
     */
    private void effectiveFreeRequest(Request request) {
        REQUESTS.freeRequest(request);
    }

}
