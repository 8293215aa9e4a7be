/*
 * Chooses the RequestResultOutput for a request: a heap list, a spill list or disk-backed chunks.
 * Disk-backed output needs a working directory that is set up once per process from configuration
 * and deleted by cleanBeforeStop. When disk-backed output is disabled, a spill list is returned.
 * When no directory is available or construction throws, the spill list is used if spill is
 * enabled and the heap list otherwise.
 */
package io.lornelix.server.result;

import io.lornelix.conf.ConfLimitOptions;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.conf.ConfSpillOptions;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Factory for creating RequestResultOutput implementations.
 */
public final class RequestResultOutputFactory {
    private static final Logger LOGGER = LogManager.getLogger(RequestResultOutputFactory.class);
    /**
     * The lock together with the initialized flag makes the directory setup run once, even under
     * concurrent callers.
     */
    private static final Lock INIT_LOCK = new ReentrantLock();
    private static volatile boolean initialized = false;
    /**
     * The directory is null until setup runs, and stays null if setup threw.
     */
    private static volatile File diskBackedRequestResultOutputDirectory = null;

    private RequestResultOutputFactory() {
        // Do nothing
    }

    /**
     * To call when stopping lornelix.
     * Clean disk backed RequestResultOutput directory if needed.
     */
    public static void cleanBeforeStop() {
        // Commons IO deleteQuietly ignores a null file and swallows errors, so this works even if
        // no directory was ever set up.
        FileUtils.deleteQuietly(diskBackedRequestResultOutputDirectory);
    }

    /**
     * Full in-memory implementation of RequestResultOutput. (ArrayList backed)
     *
     * @return A full in-memory implementation
     */
    public static RequestResultOutput createFullInMemory() {
        return new ArrayListRequestResultOutput();
    }

    /**
     * A disk backed implementation of RequestResultOutput.
     *
     * @return A RequestResultOutput that is backed by disk
     */
    public static RequestResultOutput createDiskBacked() {
        // This returns a spill list without checking whether spill is enabled.
        if (ConfOtherOptions.DISK_BACKED_REQUEST_RESULT_OUTPUT_DISABLED.getBoolean()) {
            return new SpillListRequestResultOutput();
        }
        try {
            final File temporaryDirectory = initDiskBackedOutputPath();
            if (null != temporaryDirectory) {
                return new DiskBackedRequestResultOutput(temporaryDirectory, ConfLimitOptions.REQUEST_RESULT_CHUNK_SIZE.getInt());
            }
        } catch (IOException e) {
            LOGGER.error("Failed to create DiskBackedRequestResultOutput, fallback to other implementations", e);
        }
        if (ConfSpillOptions.SPILL_ENABLE.getBoolean()) {
            return createSpillList();
        }
        return createFullInMemory();
    }

    private static File initDiskBackedOutputPath() {
        INIT_LOCK.lock();
        try {
            if (!initialized) {
                File file = null;
                try {
                    file = new File(ConfOtherOptions.DISK_BACKED_REQUEST_RESULT_OUTPUT_PATH.getString());
                    // Any existing content at the configured path is removed before the directory
                    // is made, so chunk files start in an empty directory.
                    FileUtils.deleteQuietly(file);
                    file.mkdirs();
                } catch (final Exception e) {
                    LOGGER.error("Cannot properly init disk-backed RequestResultOutput working directory: '{}', fallback to SpillListRequestResultOutput",
                            ConfOtherOptions.DISK_BACKED_REQUEST_RESULT_OUTPUT_PATH.getString(), e);
                }
                // initialized is set even after a failure, so setup is not retried. Later calls
                // get null and fall back.
                initialized = true;
                diskBackedRequestResultOutputDirectory = file;
            }
            return diskBackedRequestResultOutputDirectory;
        } finally {
            INIT_LOCK.unlock();
        }
    }

    private static RequestResultOutput createSpillList() {
        return new SpillListRequestResultOutput();
    }

}
