/*
 * Runs a piece of request work while holding a table read or write lock from TableLock, recording
 * ownership in the thread's request context. Before locking it walks the current context and its
 * parents; if any already owns a sufficient lock the work runs directly, otherwise the lock is
 * taken, ownership added, the work run, and lock and ownership released in a finally block. The
 * calling thread needs a request context attached, since each path calls
 * RequestContexts.getRequestContext, which throws IllegalStateException when none is set.
 */
package io.lornelix.server;

import io.lornelix.Schemas;
import io.lornelix.TableLock;
import io.lornelix.VTable;

/**
 * Helper class to perform given operations to be protected using read or write lock
 */
public final class RequestLockHelper {

    private RequestLockHelper() {
    }

    public static void executeWriteProtected(Request request, RequestRunnable requestRunnable, Schemas.SchemaTable tableName, boolean detectLock) throws Exception {
        // A lock held by this context or any ancestor is reused, so nested work does not ask
        // TableLock for the same table again.
        if (hasWriteLock(tableName)) {
            requestRunnable.run();
        } else {
            acquireWriteLock(request, tableName, detectLock);
            try {
                requestRunnable.run();
            } finally {
                // Runs even if the work throws, so the lock and the ownership record are both
                // dropped on failure.
                releaseWriteLock(request, tableName);
            }

        }
    }

    public static void executeWriteProtected(Request request, RequestRunnable requestRunnable, boolean detectLock) throws Exception {
        // The table comes from the request's SQL; a null table gives a null name, which is passed
        // on unchanged to the lock calls.
        Schemas.SchemaTable tableName = toSchemaTable(request.getSql().getVTable());
        executeWriteProtected(request, requestRunnable, tableName, detectLock);
    }

    private static void acquireWriteLock(Request request, Schemas.SchemaTable tableName, boolean detectLock) throws Exception {
        boolean locked = TableLock.getInstance().lockWriteOnVTable(request, tableName, detectLock);
        if (!locked) {
            throw new Exception("Unable to acquire write lock for performing request on table: " + tableName);
        }
        // Ownership is recorded only after TableLock grants the lock; on refusal the exception
        // leaves no record and the work never runs.
        RequestContexts.getRequestContext().addOwnedWriteLock(tableName);
    }

    private static void releaseWriteLock(Request request, Schemas.SchemaTable tableName) {
        TableLock.getInstance().unlockWriteOnVTable(request, tableName);
        RequestContexts.getRequestContext().removeOwnedWriteLock(tableName);
    }

    public static void executeReadProtected(Request request, RequestRunnable requestRunnable, Schemas.SchemaTable tableName) throws Exception {
        if (hasReadLock(tableName)) {
            requestRunnable.run();
        } else {
            acquireReadLock(request, tableName);
            try {
                requestRunnable.run();
            } finally {
                releaseReadLock(request, tableName);
            }
        }
    }

    public static void executeReadProtected(Request request, RequestRunnable requestRunnable, VTable table) throws Exception {
        Schemas.SchemaTable tableName = toSchemaTable(table);
        executeReadProtected(request, requestRunnable, tableName);
    }

    public static void executeReadProtected(Request request, RequestRunnable requestRunnable) throws Exception {
        VTable table = request.getSql().getVTable();
        executeReadProtected(request, requestRunnable, table);
    }

    private static void acquireReadLock(Request request, Schemas.SchemaTable tableName) throws Exception {
        boolean locked = TableLock.getInstance().lockReadOnVTable(request, tableName);
        if (!locked) {
            throw new Exception("Unable to acquire read lock for performing request on table: " + tableName);
        }
        RequestContexts.getRequestContext().addOwnedReadLock(tableName);
    }

    private static void releaseReadLock(Request request, Schemas.SchemaTable tableName) {
        TableLock.getInstance().unlockReadOnVTable(request, tableName);
        RequestContexts.getRequestContext().removeOwnedReadLock(tableName);
    }

    private static boolean hasWriteLock(Schemas.SchemaTable tableName) {
        final RequestContext requestContext = RequestContexts.getRequestContext();
        return hasWriteLock(requestContext, tableName);
    }

    private static boolean hasWriteLock(RequestContext requestContext, Schemas.SchemaTable tableName) {
        if (null == requestContext) {
            return false;
        }
        if (requestContext.ownWriteLock(tableName)) {
            return true;
        }
        // Recurses up the parent chain; the first context owning the write lock ends the search
        // with true, and a context with no parent gives false.
        return requestContext.parentContext().map(parentContext -> hasWriteLock(parentContext, tableName)).orElse(false);
    }

    private static boolean hasReadLock(Schemas.SchemaTable tableName) {
        final RequestContext requestContext = RequestContexts.getRequestContext();
        return hasReadLock(requestContext, tableName);
    }

    private static boolean hasReadLock(RequestContext requestContext, Schemas.SchemaTable tableName) {
        if (null == requestContext) {
            return false;
        }
        if (requestContext.ownReadLock(tableName)) {
            return true;
        }
        // A write lock also satisfies a read, so read-protected work nested inside write-protected
        // work takes no separate read lock.
        if (requestContext.ownWriteLock(tableName)) {
            return true;
        }
        return requestContext.parentContext().map(parentContext -> hasReadLock(parentContext, tableName)).orElse(false);
    }


    private static Schemas.SchemaTable toSchemaTable(VTable table) {
        return null == table ? null : new Schemas.SchemaTable(table.getSchema().getName(), table.getName());
    }

    @FunctionalInterface
    public interface RequestRunnable {
        void run() throws Exception;
    }

}
