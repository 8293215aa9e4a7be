/*
 * Tracks active requests in a concurrent map keyed by unique id, with a side set of ids marked
 * missing, and writes start, end and finish messages to a monitoring logger. allocRequest admits a
 * request only while fewer than getCapacity requests are in the map, waiting otherwise, and
 * freeRequest removes it again; both also drop the id from the missing set. closeAllRequests
 * cancels every request and collects their runner futures for the caller to wait on. The static
 * logging helpers are gated by a monitoring option and, for finish messages, by the tracked
 * operation set.
 */
package io.lornelix.server;

import io.lornelix.conf.ConfMonitoringOptions;
import io.lornelix.exec.Executor;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.tree.SQL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RequestIdentifier {

    /**
     * Reported in the end log; getNature picks the first that applies in the order delegated,
     * cached, hybrid, else in memory.
     */
    enum Nature {
        DELEGATED,
        HYBRID,
        CACHED,
        IN_MEMORY
    }

    public static final Logger MONITOR_LOGGER = LogManager.getLogger("INDEXIMA_MONITOR");
    private static final Logger LOGGER = LogManager.getLogger(RequestIdentifier.class);

    private static final long MINUTE = 60_000;
    /**
     * Five minutes: logState reports a request as long running past this, and the same gap
     * separates repeated reports for one request.
     */
    private static final long LONG_RUN_MS = 300_000;

    //active requests by unique id
    private final Map<Integer, Request> requests = new ConcurrentHashMap<>();
    //companion set of missing ids
    private final Set<Integer>          missingRequests =
            ConcurrentHashMap.newKeySet();
    
    //operations whose finish messages are logged
    private static final Set<SQL.Operation> TRACKING = EnumSet.of(SQL.Operation.ADD_INDEX, SQL.Operation.COMMIT,
            SQL.Operation.SYNCHRONIZE, SQL.Operation.LOAD, SQL.Operation.COMPACT, SQL.Operation.TRUNCATE,
            SQL.Operation.DELETE);
    
    
    public int getCount() {
        return requests.size();
    }
    
    /**
     * The number of requests allocRequest lets into the map at once.
     */
    public int getCapacity() {
        return 1000;
    }
    
    public Collection<Request> getRequests() {
        return Collections.unmodifiableCollection(requests.values());
    }
    
    public Request getRequest(int id) {
        return requests.get(id);
    }
    
    public boolean isMissing(int id) {
        return missingRequests.contains(id);
    }
    
    public void setMissing(int id) {
        // Freed ids are never allocated again, so the set is emptied once it holds as many ids as
        // there are slots, instead of growing without end.
        if (missingRequests.size() >= getCapacity()) {
            missingRequests.clear();
        }
        missingRequests.add(id);
    }
    
    /**
     * Gets the request by uniqueId
     * @param uniqueId the id of request
     * @return request instance
     */
    public Request getRequestById(int uniqueId) {
        // Scans every value comparing each request's unique id, so it costs one pass over the map;
        // returns null when none matches.
        for (Request r : requests.values()) {
            if (r != null && r.getInfos().getUniqueId() == uniqueId) {
                return r;
            }
        }
        return null;
    }
    
    void closeAllRequests(ArrayList<Future<Integer>> futureList, String reason) {
        // Each request is cancelled with the given reason before its future is read; a request
        // without a runner future is still cancelled but adds nothing to the list.
        for (Request r : requests.values()) {
            r.cancel(true, reason);
            Future<Integer> future = r.getRequestRunnerFuture();
            
            if (future != null) {
                 futureList.add(future);
            }
        }
        // Map and missing set are emptied only after all cancels have been issued.
        requests.clear();
        missingRequests.clear();
    }

    /**
     * Add a request to the map once the map is not full; the request 
     * is then in active state and can be reachable by cancel(parameters) 
     * @param request new added request 
     */
    public void allocRequest(Request request) {
        
        while(true) {
            // Locking the map makes the size check and the put one step among allocRequest
            // callers, so two callers cannot both pass the check at 999 entries and take the map
            // past 1000.
            synchronized (requests) {
                if (requests.size() < getCapacity()) {
                    final int uniques = request.getInfos().getUniqueId();
                    requests.put(uniques, request);
                    // An id that was marked missing stops being missing once its request is in the
                    // map.
                    missingRequests.remove(uniques);
                    break; //the request is in the map
                }
            }
            // The pause is outside the lock so other allocators can take it meanwhile; the loop
            // retries every 10 ms with no time limit.
            Executor.pause(10);
        }
    }
    
    /**
     * Remove a request from Map
     */
    public void freeRequest(Request request) {
        
        // Removal takes no lock on the map; the id is also cleared from the missing set.
        final int id = request.info.getUniqueId();
        requests.remove(id);
        missingRequests.remove(id);
    }
    
    public void logState() {
        LOGGER.info(String.format(
                    "Still running %d requests on %d slots.", getCount(), getCapacity()));
        if (ConfMonitoringOptions.PRINT_REQUEST_STATES.getBoolean()) {
            long now = System.currentTimeMillis();
            for (Request r : requests.values()) {
                // Duration counts from the last long-running report when there is one, else from
                // the start time; for example a request started 12 minutes ago and never reported
                // gives 720000 ms, over the threshold, so it is logged as running since 12 minutes
                // and its check time set to now, and one minute later it gives 60000 ms and stays
                // silent.
                long duration = now - ((r.getLongRunningCheck()>0) ? r.getLongRunningCheck() : r.getInfos().getStartTime());
                if (duration > LONG_RUN_MS) {
                    r.setLongRunningCheck(now);
                    LOGGER.info(String.format(
                        "[%d] Request %s running since %,d minutes ( %d / %d )...",
                                    r.getInfos().getUniqueId(), r.getSql().getOperation().name(),((now-r.getInfos().getStartTime())/MINUTE),
                                    r.getInfos().getFinishedTask(), r.getInfos().getSubmittedTask()));
                }
            }
        }
                
        ClusterRequests manager = Cluster.getInstance().getRequestManager();
        LOGGER.info(String.format(
                "Cluster processing %d banned %d", manager.getProcessingRequest(), manager.getBannedRequest()));
    }

    public static void finish(Request req, int inode) {
        // The finish message is logged only for tracked operations when request states are
        // printed, but finish is called on the request in every case.
        if (ConfMonitoringOptions.PRINT_REQUEST_STATES.getBoolean() && TRACKING.contains(req.getSql().getOperation())) {
            logFinishReceived(inode, req);            
        }
        req.finish();
    }

    private static void logFinishReceived(int inode, Request r) {
        LOGGER.info(String.format("[%d] Request %s received finish from %d ( %d / %d ) ",
                            r.getInfos().getUniqueId(), r.getSql().getOperation().name(), inode,
                            r.getInfos().getFinishedTask(), r.getInfos().getSubmittedTask()));
    }
    
    public static void logStart(Request r) {
        doLogStart(r);
    }
    
    public static void logEnd(Request r) {
        doLogEnd(r);
    }

    public static void logFinish(int uniqueId, SQL.Operation operation) {
        if (ConfMonitoringOptions.PRINT_REQUEST_STATES.getBoolean() && TRACKING.contains(operation)) {
            doLogFinish(uniqueId, operation);
        }
    }
    
    private static void doLogStart(Request r) {
        final QueryInfo info = r.getInfos();
        String tableName = (r.getSql().getVTable() != null) ? r.getSql().getVTable().getFullName() : "<no table>";
        MONITOR_LOGGER.info(String.format("[%d:%d] Request started ( OPERATION:%s TABLE:%s ) ... ",
                info.getUniqueId(),    info.getSubId(), r.getSql().getOperation().name(), tableName));
    }
    
    private static void doLogEnd(Request r) {
      final QueryInfo info = r.getInfos();
      String error = (info.getError() != null) ?info.getError():"";
      // The parent shows the unique id only for a sub-request, where the sub id is above zero;
      // other requests print an empty parent.
      String parentId = (info.getSubId()>0) ? String.valueOf(info.getUniqueId()):"";
      // A null operation or error prints as an empty string, so the end log is still written in
      // those cases.
      String op = (r.getSql().getOperation() != null) ? r.getSql().getOperation().name():"";
      Nature nature = getNature(info);
      MONITOR_LOGGER.info(String.format("[%d:%d] Request stopped ( OPERATION:%s INDEX:%s DURATION:%d RESULTS:%d NATURE:%s KILLED:%b ERROR:'%s' PARENT:%s) ... ",
                            info.getUniqueId(), info.getSubId(),
                            op,
                            info.getFullIndexName(),
                            info.getDuration(),
                            info.getNbResult(),
                            nature.name(),
                            info.isKilled(),
                            error,
                            parentId));
 }
    
    private static Nature getNature(final QueryInfo info) {
        if (info.isDelegated()) {
            return Nature.DELEGATED;
        }

        if(info.isCached()) {
            return Nature.CACHED;            
        }

        if(info.isHybrid()) {
            return Nature.HYBRID;
        }
        return Nature.IN_MEMORY;
    }
    
      private static void doLogFinish(int uniqueId, SQL.Operation operation) {
            LOGGER.info(String.format("[%d] Request %s sending finish  ... ",uniqueId, operation.name()));
       }
}
