/*
 * Holds the lock outcome of one acquire request. It is stored as a request attribute under the
 * class name and starts as LOCK_NOT_ACQUIRED.
 */
package io.lornelix.server.operation.locking;

import io.lornelix.TableLock;

class AcquireTableLockContext {
    static final String ATTRIBUTE_KEY = AcquireTableLockContext.class.getName();

    private volatile TableLock.LockResult lockResult = TableLock.LockResult.LOCK_NOT_ACQUIRED;

    TableLock.LockResult lockResult() {
        return lockResult;
    }

    void setLockResult(TableLock.LockResult lockResult) {
        this.lockResult = lockResult;
    }

    void setLockResult(String lockResult) {
        // valueOf throws IllegalArgumentException unless the string names a LockResult constant
        // exactly.
        setLockResult(TableLock.LockResult.valueOf(lockResult));
    }
}
