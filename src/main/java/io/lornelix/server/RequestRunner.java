/*
 * Runs each submitted request on one of three fixed-size thread pools chosen by its SQL operation,
 * and can block the caller for the result. The worker takes on the submitting thread's Hadoop user
 * and request context. It registers with a shared latch so shutdown can wait for running work,
 * then checks cancellation, pending time, cluster state and license before handing the request to
 * the master. The RUNNING flag set by enable and disable, together with the node state, decides
 * whether new requests may execute. A per-worker started flag lets exactly one of the worker or
 * kill take ownership of the request's cleanup.
 */
package io.lornelix.server;

import io.lornelix.clustering.api.node.NodeStateName;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.conf.ConfQueryOptions;
import io.lornelix.exec.Executor;
import io.lornelix.file.HadoopFile;
import io.lornelix.hive.IRequest;
import io.lornelix.server.clustering.ClusteringService;
import io.lornelix.tree.SQL;
import io.lornelix.util.NamedThreadFactory;
import io.lornelix.util.TaskCompletionLatch;

import java.io.IOException;
import java.security.PrivilegedAction;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RequestRunner {

    private static final Logger LOGGER = LogManager.getLogger(RequestRunner.class);

    /**
     * Sized by the QUERIES option; serves every operation except LOAD and ADD_INDEX.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(ConfQueryOptions.QUERIES.getInt(),
            new NamedThreadFactory("RequestRunners"));
    /**
     * INDEXERS and LOADERS share the LOADERS size option but are separate pools, so index builds
     * and loads never queue behind each other.
     */
    private static final ExecutorService INDEXERS = Executors.newFixedThreadPool(ConfBaseOptions.LOADERS.getInt(),
            new NamedThreadFactory("IndexRunners"));
    private static final ExecutorService LOADERS = Executors.newFixedThreadPool(ConfBaseOptions.LOADERS.getInt(),
            new NamedThreadFactory("LoadRunners"));
    /** RUNNING flag is used to check if the cluster is ready to receive new requests */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    /**
     * Counts workers between entering and leaving execution; a task still queued in a pool is not
     * counted until its worker starts.
     */
    private static final TaskCompletionLatch RUNNING_REQUESTS_LATCH = new TaskCompletionLatch();

    public static void enable() {
        RUNNING.set(true);
    }

    public static void disable() {
        RUNNING.set(false);
    }

    public static boolean awaitAllRequestCompleted(long timeoutMilli) throws InterruptedException {
        return RUNNING_REQUESTS_LATCH.awaitAllCompleted(timeoutMilli);
    }

    /**
     * Returns 1 if the request already carries an error, 0 for a negative timeout, the worker's
     * result if it finishes in time, and -1 if waiting fails; a timeout of 0 waits without limit.
     */
    public static int submit(final Master master,
                             final IRequest iRequest,
                             final SessionState sessionState,
                             final long timeoutInSecond) {

        // An already failed request is never scheduled on any pool.
        if (StringUtils.isNotBlank(iRequest.getErrorMessage())) {
            return 1;
        }
        Request request = (Request) iRequest;
        RequestWorker worker = createRequestWorker(master, request, sessionState);
        ExecutorService service = POOL;
        // Operations are exclusive, so at most one of these reassignments applies.
        if (request.getSql().getOperation() == SQL.Operation.LOAD) {
            service = LOADERS;
        }
        if (request.getSql().getOperation() == SQL.Operation.ADD_INDEX) {
            service = INDEXERS;
        }
        // The start time is stamped before the task is queued.
        request.startTime();
        Future<Integer> future = service.submit(worker);
        // Stored on the request so kill can later reach the same future through
        // getRequestRunnerFuture.
        request.setRequestRunnerFuture(future);
        // Negative timeout: return 0 without waiting for the result
        if (timeoutInSecond < 0) {
            return 0;
        }
        try {
            // For example, 30 waits at most 30 s for the worker's result.
            if (timeoutInSecond > 0) {
                return future.get(timeoutInSecond, TimeUnit.SECONDS);
            } else {
                return future.get();
            }
        }
        catch (final TimeoutException ex) {
            LOGGER.error(String.format("Request runner did not finish before timeout (%d s)...", timeoutInSecond));
            return -1;
        }
        catch (final InterruptedException ex) {
            LOGGER.error("Interrupting request runner ...");
            worker.kill(true);
            return -1;
        }
        catch (final ExecutionException ex) {
            LOGGER.error("Request runner execution exception...", ex);
            worker.kill(false);
            return -1;
        }
        catch (CancellationException e) {
            LOGGER.warn("Request {} is cancelled", request.getId(), e);
            return -1;
        }
    }

    /**
     * Captures the user and context on the submitting thread, because the pool thread that runs
     * the worker has neither; when no context exists, an empty one is passed.
     */
    private static RequestWorker createRequestWorker(Master master, Request request, SessionState sessionState) {
        UserGroupInformation ugi = getUserGroupInformation();
        RequestContext parentRequestContext = RequestContexts.getRequestContextIfExists().orElseGet(RequestContexts::emptyRequestContext);
        return new RequestWorker(master, request, sessionState, ugi, parentRequestContext);
    }

    private static class RequestWorker implements Callable<Integer> {

        private final Master master;

        private final Request request;

        private final SessionState sessionState;

        private final UserGroupInformation ugi;

        private final RequestContext parentRequestContext;

        /**
         * Whichever of call or kill flips this first owns the request; the other leaves execution
         * and cleanup alone.
         */
        private final AtomicBoolean started = new AtomicBoolean(false);

        public RequestWorker(final Master master,
                             final Request request,
                             final SessionState sessionState,
                             final UserGroupInformation ugi,
                             final RequestContext parentRequestContext) {
            this.master = master;
            this.request = request;
            this.sessionState = sessionState;
            this.ugi = ugi;
            this.parentRequestContext = parentRequestContext;
        }

        /**
         * With threadInterruped, waits 1000 ms for the worker to notice the cancel flag. Only if
         * the future can still be cancelled is it cancelled with interruption and marked
         * "Cancelled" and killed; it is cleaned up here only when the worker never started.
         */
        public void kill(boolean threadInterruped) {
            request.cancel(false);
            if (threadInterruped) {
                Executor.pause(1000);
                Future<Integer> requestRunnerFuture = request.getRequestRunnerFuture();
                if (requestRunnerFuture.cancel(true)) {
                    request.setError("Cancelled");
                    request.getInfos().setKilled(true);
                    if (started.compareAndSet(false, true)) {
                        cleanUpRequest(request, true);
                    }
                }
            }
        }

        /**
         * Frees the request in the master, closes it and reports its unique id as completed; the
         * started guard keeps this to one call per request.
         */
        private void cleanUpRequest(Request request, boolean killed) {
            if (killed) {
                request.getInfos().setKilled(true);
            }
            master.freeRequest(request);
            request.close();
            HighRequestRunner.requestCompleted(request.getInfos().getUniqueId());
        }

        @Override
        public Integer call() throws Exception {
            // kill already claimed the request, so it is not executed.
            if (!started.compareAndSet(false, true)) {
                return 1;
            }
            // A null user means getUserGroupInformation failed; the worker then runs as the pool
            // thread's own identity.
            if (ugi == null) {
                return initContextAndExecute();
            }
            return ugi.doAs((PrivilegedAction<Integer>) this::initContextAndExecute);
        }

        private int initContextAndExecute() {
            // The parent context is removed in finally because pool threads are reused and the
            // next task must not inherit it.
            RequestContexts.initRequestContext(parentRequestContext);
            try {
                return incrementRunningTasksAndExecute();
            } finally {
                RequestContexts.removeRequestContext();
            }
        }

        private int incrementRunningTasksAndExecute() {
            // The decrement in finally restores the count even when a check rejects the request or
            // execution throws.
            RUNNING_REQUESTS_LATCH.incrementPendingTask();
            try {
                return checkStatusAndExecute();
            } finally {
                RUNNING_REQUESTS_LATCH.decrementPendingTask();
            }
        }

        private int checkStatusAndExecute() {
            if (request.isCancelled()) {
                request.getInfos().setError("Query has been cancelled by client before being executed.");
                cleanUpRequest(request, true);
                return 1;
            }
            long pendingDuration = request.getInfos().getPendingDuration();
            long pendingTimeout = ConfOtherOptions.PENDING_TIMEOUT.getLong();
            // A PENDING_TIMEOUT of -1 disables the check; for example, 125000 ms pending against
            // 60000 ms gives "125 second(s)" and "60 second(s)", because integer division
            // truncates.
            if (pendingTimeout != -1 && pendingDuration > pendingTimeout) {
                long pendingInSecond = pendingDuration / 1000;
                long timeoutInSecond = pendingTimeout / 1000;
                request.getInfos().setError("Query was in pending status since " + pendingInSecond + " second(s) and has been killed because timeout is " + timeoutInSecond + " second(s)");
                cleanUpRequest(request, true);
                return 1;
            }
            // Detaching when no session is given stops a previous task's session on this reused
            // thread from leaking in.
            if (sessionState != null) {
                SessionState.setCurrentSessionState(sessionState);
            } else {
                SessionState.detachSession();
            }
            return allocRequestAndExecute();
        }

        private int allocRequestAndExecute() {
            // After allocation, every return and any exception from performRequest go through the
            // finally cleanup.
            master.allocRequest(request);

            try {
                // Checked after allocation so that a rejected request is still freed by the
                // finally block.
                if (isClusterRestarting()) {
                    request.getInfos().setError("Cluster is restarting, request cancelled.");
                    return 1;
                }

                // Unsupported statements are marked NONE and answered with the request's error
                // code.
                if (request.sql.operation == null) {
                    request.info.setError("This SQL command isn't supported yet.");
                    request.getSql().setOperation(SQL.Operation.NONE);
                    return request.getErrorCode();
                }

                if (!master.checkLicense(request)) {
                    return request.getErrorCode();
                }

                if (StringUtils.isNotBlank(request.getErrorMessage())) {
                    return request.getErrorCode();
                }

                // The main request execution
                master.performRequest(request);
            }
            finally {
                cleanUpRequest(request, false);
            }

            // The caller's result is the request's error code, read after cleanup.
            return request.getErrorCode();
        }

    }

    /**
     * Restarting means either that the node is not in SERVE or that the runner is disabled; either
     * one blocks new executions.
     */
    private static boolean isClusterRestarting() {
        NodeStateName nodeState = ClusteringService.instance().nodeManager().currentState().nodeState();
        return NodeStateName.SERVE != nodeState || !RUNNING.get();
    }

    /**
     * Returns null on failure so that workers fall back to the current thread identity.
     */
    private static UserGroupInformation getUserGroupInformation() {
        try {
            return HadoopFile.getUGI();
        } catch (IOException e) {
            LOGGER.error("unable to get usergroupinformation", e);
            return null;
        }
    }

}
