/*
 * Runs the start-up checks: mandatory classpath resources, readable and writable working
 * directories, warnings for invalid properties, and numeric configuration limits. Missing files
 * and unusable directories are logged as fatal on the console logger and end the JVM with status
 * 1. Invalid core or bucket pool values throw IllegalStateException instead. The property check
 * only warns. Each public check is independent, and the logger is the only state they share.
 */
package io.lornelix.server;

import io.lornelix.conf.ConfAnalyserOptions;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.ConfHistoryOptions;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.conf.ConfSpillOptions;
import io.lornelix.conf.ConfStorageOptions;
import io.lornelix.conf.ConfYarnOptions;
import io.lornelix.file.IO;
import io.lornelix.monitor.services.NotificationService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Contains the basic checks for the start-up of the product.
 * <br>
 * Warnings and errors are logged in console only.
 */
public class StartupChecks {

    private static final Logger CONSOLE_LOGGER = LogManager.getLogger("INDEXIMA_CONSOLE");

    public static final String[] MANDATORY_FILES = {
        "lornelix.conf",
        "hive-site.xml",
        "log4j2.xml",
        "notifications.json",
        "optimize_index.json",
        "supported_dbs.json"
    };

    /**
     * Checks if the needed mandatory files are present. Exits the JVM if one of the
     * mandatory files is missing.
     */
    public static void checkMandatoryFiles() {
        // The filter runs over every name, so a single failed start reports all absent files at
        // once rather than only the first.
        final List<String> missingFiles = Arrays.stream(MANDATORY_FILES)
                                                .filter(StartupChecks::isNotInClassPath)
                                                .collect(Collectors.toList());
        if(!missingFiles.isEmpty()) {
            CONSOLE_LOGGER.fatal("Startup is prevented until the following mandatory files are available in classpath: {}",
                                 missingFiles);

            System.exit(1);
        }
    }

    private static boolean isNotInClassPath(final String fileName) {
        // A resource counts as present when the class loader returns a stream for it;
        // try-with-resources closes that stream at once, since only its existence matters.
        try (final InputStream inputStream = StartupChecks.class.getClassLoader().getResourceAsStream(fileName)) {
            return null == inputStream;

        }catch (final IOException e) {
            // An IOException, which can only come from closing the stream, is treated as the file
            // being missing.
            return true;
        }
    }

    /**
     * Checks if the working directories are readable and writable. Exits the JVM if one of the directories
     * is not usable.
     */
    public static void checkWorkingDirectoriesAreUsable() {
        final Collection<String> directories = retrieveWorkingDirectories();
        checkDirectoriesAreUsable(directories);
    }

    private static Collection<String> retrieveWorkingDirectories() {
        final Collection<String> directories = new ArrayList<>();

        directories.add(ConfBaseOptions.WAREHOUSE.getString());
        directories.add(ConfHistoryOptions.HISTORY_DIR.getString());
        directories.add(ConfHistoryOptions.HISTORY_EXPORT.getString(ConfHistoryOptions.HISTORY_DIR));
        // The Hive log directory is optional, so an unset or empty value is left out rather than
        // tested as a path.
        if(!StringUtils.isEmpty(ConfHistoryOptions.HIVE_LOG_DIR.getString())) {
            directories.add(ConfHistoryOptions.HIVE_LOG_DIR.getString());
        }
        directories.add(ConfHistoryOptions.LOG_DIR.getString());
        directories.add(ConfAnalyserOptions.ANALYZER_CACHE_DISK_PATH.getString());

        if(!ConfSpillOptions.SPILL_ENABLE.getBoolean()) {
            directories.add(ConfSpillOptions.SPILL_DISK_PATH.getString());
        }
        // The result output path is checked only when disk-backed result output is enabled.
        if(!ConfOtherOptions.DISK_BACKED_REQUEST_RESULT_OUTPUT_DISABLED.getBoolean()) {
            directories.add(ConfOtherOptions.DISK_BACKED_REQUEST_RESULT_OUTPUT_PATH.getString());
        }
        // The swap path is needed only when big indexes are enabled.
        if(ConfStorageOptions.BIG_INDEX_ENABLE.getBoolean()) {
            directories.add(ConfStorageOptions.BIG_INDEX_SWAP_PATH.getString());
        }
        return directories;
    }

    /**
     * Checks if the Ga-Yarn working directory is readable and writable. Exits the JVM if one of the directories
     * is not usable.
     */
    public static void checkGaYarnWorkingDirectoriesAreUsable() {
        final Collection<String> directories = Collections.singletonList(ConfYarnOptions.DIRECTORY.getString());
        checkDirectoriesAreUsable(directories);
    }

    private static void checkDirectoriesAreUsable(final Collection<String> directories) {
        // distinct() makes a path shared by several options get tested and reported only once.
        final List<String> nonUsableDirectories = directories.stream()
                                                              .distinct()
                                                              .filter(StartupChecks::isDirectoryNotUsable)
                                                              .collect(Collectors.toList());
        if(!nonUsableDirectories.isEmpty()) {
            CONSOLE_LOGGER.fatal("Startup is prevented until the following directories are available for reading an writing: {}",
                                 nonUsableDirectories);
            System.exit(1);
        }
    }

    /**
     * Returns true when the directory fails a write-read-delete round trip. It creates the
     * directory if needed, writes a random UUID as UTF-8 to a temporary file, reads the file back,
     * deletes it, and compares the text. For example, with "/data" or "/data/" the test file is
     * "/data/tmp-" plus 8 random alphanumerics plus ".tmp".
     */
    private static boolean isDirectoryNotUsable(final String directory) {
        final String reference = UUID.randomUUID().toString();
        // The random name keeps the probe from overwriting an existing file or clashing with
        // another process checking the same directory.
        final String testFileName = String.format("tmp-%s.tmp", RandomStringUtils.random(8, true, true));
        final String testFilePath = directory + (directory.endsWith("/") ? "" : "/") + testFileName;
        try {
            if(IO.mkdirIfNotExists(directory)) {
                try (final OutputStream outputStream = IO.getOutputStream(testFilePath, false)) {
                    outputStream.write(reference.getBytes(StandardCharsets.UTF_8));
                }
                final String readFromFile;
                try (final InputStream inputStream = IO.getInputStream(testFilePath)) {
                    readFromFile = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                }
                // The file is deleted before the comparison, so a mismatch still leaves no probe
                // file behind.
                IO.delete(testFilePath);

                return !reference.equals(readFromFile);
            }
        }catch (final IOException e) {
            // Any I/O failure while creating, writing, reading or deleting marks the directory as
            // unusable.
            return true;
        }
        // Reached when mkdirIfNotExists returns false.
        return true;
    }

    /**
     * Checks if the server is started with all its properties valid or not.
     */
    public static void checkConfigurationProperties() {
        // Each invalid property is passed to the console logger at warn level, and start-up
        // continues.
        NotificationService.computeInvalidProperties(CONSOLE_LOGGER::warn);
    }

    /**
     * Checks if the server configuration is valid.
     */
    public static void checkConfigurationValidity() {
        // The number of cores allowed to analyze must positive
        final int nbCores = ConfBaseOptions.CORES.getInt();
        // For example, CORES=0 fails with "nbCores=0 should be >= 1".
        if(nbCores <= 0) {
            throw new IllegalStateException("nbCores=" + nbCores + " should be >= 1");
        }

        // The size of the bucket pool must be positive
        final int bucketPoolSize = ConfStorageOptions.BUCKET_POOL.getInt();
        // Unlike the core count, a bucket pool size of zero is accepted here; only negative values
        // are rejected.
        if(bucketPoolSize < 0) {
            throw new IllegalStateException("bucketPoolSize=" + bucketPoolSize + " should be >= 0");
        }
    }
}
