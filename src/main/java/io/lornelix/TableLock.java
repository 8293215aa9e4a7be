package io.lornelix;

import io.lornelix.server.Client;
import io.lornelix.server.Cluster;
import io.lornelix.server.Request;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.operation.locking.AcquireTableLockMasterOperation;
import io.lornelix.server.operation.locking.CheckLockTableMasterOperation;
import io.lornelix.server.operation.locking.ReleaseTableLockMasterOperation;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Singleton table locking. Each table gets a read/write semaphore pair. On a multi-node cluster,
 * non-primary nodes ask the master to lock, while the primary master locks locally.
 */
public final class TableLock {

    /**
     * Lock result provided by {@link #acquireTableLock(Schemas.SchemaTable, boolean)}.
     */
    public enum LockResult {
        /**
         * Lock acquired.
         */
        LOCK_ACQUIRED,
        /**
         * Lock not acquired.
         */
        LOCK_NOT_ACQUIRED,
        /**
         * Table on which to acquire lock not found.
         */
        TABLE_NOT_FOUND;
    }

    private static final Logger LOGGER = LogManager.getLogger(TableLock.class);

    /**
     * Milliseconds per local attempt; lockOnVTable retries after each timeout.
     */
    private static final int MAX_LOCK_WAIT_TIME = 5000;

    /**
     * Milliseconds per attempt in acquireTableLock; a timeout yields LOCK_NOT_ACQUIRED.
     */
    private static final int MAX_REMOTE_LOCK_WAIT_TIME = 100;

    private final Map<Schemas.SchemaTable, TableSemaphore> semaphores = new ConcurrentHashMap<>();

    private static class TableLockHolder {

        private static final TableLock INSTANCE = new TableLock();
    }

    public static TableLock getInstance() {
        return TableLockHolder.INSTANCE;
    }

    private TableLock() {
    }

    public boolean lockWriteOnVTable(Request req, Schemas.SchemaTable schemaTable, boolean isDrop)
            throws IOException {
        // A null table needs no lock and counts as acquired.
        if (schemaTable == null) {
            return true;
        }
        return lockOnVTable(req, schemaTable, true, isDrop);
    }

    public boolean lockReadOnVTable(Request req, Schemas.SchemaTable schemaTable) throws IOException {
        if (schemaTable == null) {
            return true;
        }
        return lockOnVTable(req, schemaTable, false, false);
    }

    public void unlockWriteOnVTable(Request request, Schemas.SchemaTable schemaTable) {
        if (schemaTable == null) {
            return;
        }
        unlockOnVTable(request, schemaTable, true);
    }

    public void unlockReadOnVTable(Request request, Schemas.SchemaTable schemaTable) {
        if (schemaTable == null) {
            return;
        }
        unlockOnVTable(request, schemaTable, false);
    }

    /**
     * Forgets every semaphore, including ones currently held; later acquires start from fresh
     * pairs.
     */
    public void resetLocks() {
        semaphores.clear();
    }

    private void unlockOnVTable(Request request, Schemas.SchemaTable schemaTable, boolean writeLock) {
        // Uses the same routing rule as locking, so the release goes where the lock was taken.
        boolean remoteLock = Cluster.getInstance()
            .getNodes()
            .getRunningNodeCount() > 1;

        if (Cluster.getInstance()
            .getHost()
            .isPrimaryMaster()) {
            remoteLock = false;
        }
        if (!remoteLock) {
            localRelease(schemaTable, writeLock);
        } else {
            try {
                ReleaseTableLockMasterOperation.releaseLock(request, schemaTable, writeLock);
            } catch (IOException e) {
                LOGGER.error("Fail unlocking VTable: {}", schemaTable.getFullName(), e);
            }
        }
    }

    private boolean lockOnVTable(Request req, Schemas.SchemaTable schemaTable, boolean writeLock,
            boolean isDrop) throws IOException {
        QueryInfo info = req.getInfos();
        // Time spent waiting for the lock is shown as pending for this query; the finally block
        // always ends it.
        info.startPendingStatus();
        try {
            boolean remoteLock = Cluster.getInstance()
                .getNodes()
                .getRunningNodeCount() > 1;
            if (Cluster.getInstance()
                .getHost()
                .isPrimaryMaster()) {
                remoteLock = false;
            }
            try {
                // Retries with no limit until the lock is acquired, the query is killed, or an
                // exception is thrown.
                do {
                    boolean lockAcquired = remoteLock
                            ? remoteLock(req, schemaTable, writeLock, isDrop)
                            : localLock(schemaTable, writeLock);

                    // A write lock is given back if the status check fails. Drops skip this check.
                    if (writeLock && lockAcquired && !isDrop && !CheckLockTableMasterOperation.checkStatus(req, schemaTable)) {
                        LOGGER.error("Lock acquire, but some nodes are not ready, cancelling lock..");
                        unlockWriteOnVTable(req, schemaTable);
                        return false;
                    }
                    if (lockAcquired) {
                        return true;
                    } else {
                        // Kill is checked only after a failed attempt, so a killed query gives up
                        // after at most one more timeout.
                        KillQueryManager.KillContext ctx = KillQueryManager.getInstance().getKilled(info.getUniqueId());
                        if (ctx != null) {
                            req.setError(ctx.getMessage());
                            req.forceFinish();
                            return false;
                        }
                    }
                } while (true);
            } catch (Client.ClientRestartException restartException) {
                LOGGER.error("Fail locking table because cluster is restarting.", restartException);
                throw restartException;
            } catch (IOException e) {
                LOGGER.error("Fail locking table", e);
                throw e;
            } catch (InterruptedException e) {
                LOGGER.error("Lock interruption", e);
                // Restores the interrupt flag before converting the interruption to an
                // IOException.
                Thread.currentThread()
                    .interrupt();
                throw new IOException("Locking table aborted due to interruption.");
            }
        } finally {
            info.stopPendingStatus();
        }
    }

    private void localRelease(Schemas.SchemaTable schemaTable, boolean writeLock) {
        TableSemaphore ts = getSemaphore(schemaTable);
        doReleaseTableLock(ts, writeLock);
    }

    private boolean localLock(Schemas.SchemaTable schemaTable, boolean writeLock) throws InterruptedException {
        TableSemaphore ts = getSemaphore(schemaTable);
        return writeLock ? ts.acquireWrite(MAX_LOCK_WAIT_TIME) : ts.acquireRead(MAX_LOCK_WAIT_TIME);
    }

    private static boolean remoteLock(Request request, Schemas.SchemaTable schemaTable, boolean writeLock, boolean isDrop) throws IOException {
        LockResult result = AcquireTableLockMasterOperation.acquireLock(request, schemaTable, writeLock);
        // For a drop, a table already missing on the master counts as locked, so the drop can go
        // ahead.
        if (isDrop && result == LockResult.TABLE_NOT_FOUND) {
            return true;
        }
        switch (result) {
            case LOCK_ACQUIRED:
                return true;
            case LOCK_NOT_ACQUIRED:
                return false;
            default:
                throw new IOException("unable to obtain lock, table not found (" + schemaTable + ")");        }
    }

    /**
     * Returns semaphores associated with {@code schemaTable}. The semaphores are created and added to {@link #semaphores} if it does not already
     * exists.
     * 
     * @param schemaTable
     * @return The semaphore associated with {@code schemaTable}.
     */
    private TableSemaphore getSemaphore(Schemas.SchemaTable schemaTable) {
        // computeIfAbsent makes concurrent first callers share one semaphore pair.
        return semaphores.computeIfAbsent(schemaTable, key -> new TableSemaphore());
    }

    /**
     * Acquire lock on a specific table.
     * 
     * @param schemaTable The {@code SchemaTable} on which the lock should be acquired.
     * @param writeLock Set to {@code true} to obtain a {@link Semaphore} write permit. Set to {@code false} to obtain a {@link Semaphore} read permit.
     * @return {@link LockResult#LOCK_ACQUIRED} if the lock was successfully obtained. {@link LockResult#TABLE_NOT_FOUND} if {@code schemaTable} does
     *         not match any table in {@link Schemas}. {@link LockResult#LOCK_NOT_ACQUIRED} if the lock could not be acquired in the maximum waiting time of
     *         {@link #MAX_REMOTE_LOCK_WAIT_TIME} milliseconds.
     */
    public LockResult acquireTableLock(Schemas.SchemaTable schemaTable, boolean writeLock) {
        VTable table = Schemas.getVTable(schemaTable);
        if (table == null) {
            LOGGER.warn("Unable to acquire lock on {}, table not found.", schemaTable);
            return LockResult.TABLE_NOT_FOUND;
        }
        TableSemaphore ts = getSemaphore(schemaTable);
        return doAcquireTableLock(ts, writeLock) ? LockResult.LOCK_ACQUIRED : LockResult.LOCK_NOT_ACQUIRED;
    }

    /**
     * Acquire a lock based on {@link Semaphore}s associated with a specific table. This method is used by
     * {@link #acquireTableLock(Schemas.SchemaTable, boolean)}.
     * 
     * @param ts A {@link TableSemaphore}.
     * @param writeLock Set to {@code true} to obtain a {@link Semaphore} write permit on {@code ts}. Set to {@code false} to obtain a
     *        {@link Semaphore} read permit on {@code ts}.
     * @return {@code true} if the lock was successfully obtained. {@code false} if the lock could not be acquired in the maximum waiting time of
     *         {@link #MAX_REMOTE_LOCK_WAIT_TIME} milliseconds.
     */
    private boolean doAcquireTableLock(TableSemaphore ts, boolean writeLock) {
        try {
            return writeLock ? ts.acquireWrite(MAX_REMOTE_LOCK_WAIT_TIME) : ts.acquireRead(MAX_REMOTE_LOCK_WAIT_TIME);
        } catch (InterruptedException ex) {
            // Interruption is reported the same way as a timeout.
            LOGGER.error("Interrupted while acquiring table lock.");
            return false;
        }
    }

    /**
     * Release a lock on a specific table.
     * 
     * @param schemaTable A {@link Schemas.SchemaTable}.
     * @param writeLock Set to {@code true} to release the {@link Semaphore} write lock on {@code schemaTable}. Set to {@code false} to release the
     *        {@link Semaphore} read lock on {@code schemaTable}.
     */
    public void releaseTableLock(Schemas.SchemaTable schemaTable, boolean writeLock) {
        TableSemaphore ts = getSemaphore(schemaTable);
        doReleaseTableLock(ts, writeLock);
    }

    /**
     * Release a lock based on {@link Semaphore}s associated with a specific table. This method is used by
     * {@link #releaseTableLock(Schemas.SchemaTable, boolean)}.
     * 
     * @param ts A {@link TableSemaphore}.
     * @param writeLock Set to {@code true} to release the {@link Semaphore} write lock on {@code ts}. Set to {@code false} to release the {@link Semaphore}
     *        read lock on {@code ts}.
     */
    private void doReleaseTableLock(TableSemaphore ts, boolean writeLock) {
        try {
            if (writeLock) {
                ts.releaseWrite();
            } else {
                ts.releaseRead();
            }
        } catch (InterruptedException ex) {
            LOGGER.error("Interrupted while releasing table lock.");
        }
    }

    /**
     * Manages pairs of read/write locks on tables.
     */
    private static class TableSemaphore {

        private final Semaphore reader = new Semaphore(1);
        private final Semaphore writer = new Semaphore(1);
        private final AtomicInteger readCount = new AtomicInteger();

        public boolean acquireRead(int millisecond) throws InterruptedException
        {
            boolean b = reader.tryAcquire(millisecond, TimeUnit.MILLISECONDS);
            if (b == false) {
                return false;
            }
            // Only the first reader takes the writer permit on behalf of all readers; later
            // readers just raise the count.
            int count = readCount.incrementAndGet();
            if (count == 1) {
                // Check if a writer acquired semaphore, if not set semaphore
                // else rollback
                b = writer.tryAcquire(millisecond, TimeUnit.MILLISECONDS);
                if (b == false) {
                    // No permit available. Rollback
                    readCount.decrementAndGet();
                    reader.release();
                    return false;
                }
            }
            reader.release();
            return true;
        }

        public void releaseRead() throws InterruptedException
        {
            reader.acquireUninterruptibly();
            int count = readCount.decrementAndGet();
            // The last reader out hands the writer permit back.
            if (count == 0)
                writer.release();
            reader.release();
        }

        public boolean acquireWrite(int millisecond) throws InterruptedException
        {
            // Blocks while a writer or any reader holds the shared permit.
            return writer.tryAcquire(millisecond, TimeUnit.MILLISECONDS);
        }

        public void releaseWrite() throws InterruptedException
        {
            writer.release();
        }
    }
}
