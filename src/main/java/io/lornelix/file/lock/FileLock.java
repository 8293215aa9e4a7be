package io.lornelix.file.lock;

import io.lornelix.file.IO;
import io.lornelix.server.ClientChannel;
import io.lornelix.server.Cluster;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileLock {
    private final static Logger LOGGER = LogManager.getLogger(FileLock.class);

    private final String destinationFolder;
    private final String lockPath;

    public FileLock(String destinationFolder, String filename) {
        this.destinationFolder = destinationFolder;
        this.lockPath = destinationFolder + "/" + filename;
    }

    /**
     * Locks the folder by creating a lock file holding the current time. If a lock is already present, or the
     * cluster does not need to save metadata, no file is written.
     *
     * @return the path of the lock file.
     */
    public synchronized String lock() throws IOException{
        LOGGER.info("Generating lock file at " + lockPath);

        // A lock left by an earlier run is kept as it is, so its stored time stays the original
        // one, and the same path is still returned.
        if (hasLock()) {
            LOGGER.info("Lock file already exists at " + lockPath + ". It happens if you erase a previous export");
            return lockPath;
        }

        // The path is returned here although no file was written, so hasLock() stays false
        // afterwards.
        if(!Cluster.needSaveMetadata()) return lockPath;

        IO.mkdirIfNotExists(destinationFolder);

        try (ClientChannel c = IO.create(lockPath)) {
            // The file body is a single long: the creation time in epoch milliseconds.
            c.writeLong(System.currentTimeMillis());
            c.flush();
        }
        return lockPath;
    }

    /**
     * Removes the lock file.
     */
    public synchronized void unlock() throws IOException {
        LOGGER.info("Removing lock file at " + lockPath);
        IO.delete(lockPath);
    }

    /**
     * Returns true if a lock was detected.
     *
     * @return whether the lock file exists.
     */
    public boolean hasLock() throws IOException {
        return IO.fileExists(lockPath);
    }

    public String getLockedFolder() {
        return destinationFolder;
    }
}
