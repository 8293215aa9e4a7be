/*
 * Backs a file kept in a cloud object store; subclasses supply the store calls. Data written
 * through create() or append() goes to a local temporary file, and closing that stream submits a
 * TaskExecutor to a shared fixed thread pool, which calls execute() and so putObject(). delete()
 * sends its own op through the same pool. Both callers block until the task ends. The op field,
 * set by the most recent create(), append() or delete(), picks what execute() runs, so it must be
 * set before the task is submitted. Reads go through open() with retries, and static counters
 * track how many streams were opened and closed.
 */
package io.lornelix.file;

import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.exec.Executor;
import io.lornelix.exec.TaskExecutor;
import io.lornelix.util.NamedThreadFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract implementation of a cloud storage IO
 */
public abstract class CloudStorage extends Executor {
    private static final Logger LOGGER = LogManager.getLogger(CloudStorage.class);
    /**
     * Number of attempts allowed per call; with a value of 3, open(3) tries, then open(2) and
     * open(1), and gives up when onRetry sees 0, which makes three attempts in total.
     */
    protected static final int RETRY = ConfBaseOptions.S3_RETRY.getInt();
    private static final long RETRY_WAITING_TIME = 300L; // 300 ms

    /**
     * Counters shared by every instance. They are updated by CloudStorageInputStream and reported
     * by showStats().
     */
    private static final AtomicLong OPENED_STREAMS = new AtomicLong();
    private static final AtomicLong CLOSED_STREAMS = new AtomicLong();
    private static final AtomicLong MAX_CONCURRENT_STREAMS = new AtomicLong();

    /**
     * One pool for all instances, sized from configuration. Uploads and deletes wait on their
     * Future, so its size caps how many of them run at once.
     */
    private static final ExecutorService ASYNC_OPERATION_THREAD_POOL = Executors.newFixedThreadPool(ConfBaseOptions.CLOUD_WRITERS.getInt(),
            new NamedThreadFactory("CloudStorageFile"));

    // execute part
    private boolean done = false;
    private Operation op;
    protected File local;

    /**
     * Selects the work done by execute() on a pool thread.
     */
    protected enum Operation {
        CREATE, DELETE, DELETE_RECURSIVELY;

    }

    /**
     * Set by subclass constructors from the parsed path.
     */
    String bucket;
    String key;

    public CloudStorage(String fullPath) {
    }

    public abstract void rename(String newPath) throws IOException;

    public abstract boolean exists() throws IOException;

    public abstract boolean isDirectory() throws IOException;

    public abstract OutputStream doAppend() throws IOException;

    public abstract void listFiles(IO.Listing type, List<IO.FileSpec> files) throws IOException;


    public abstract void putObject(int retry) throws IOException;


    public abstract void deleteObject() throws IOException;


    public abstract void deleteRecursively() throws IOException;

    protected abstract boolean mayRetry(Exception exception);

    protected abstract InputStream open(int retry) throws IOException;

    public abstract String getTempPrefix();

    /**
     * The op is set before the stream is returned so that the task submitted by the stream's
     * close() runs putObject().
     */
    public OutputStream create() throws IOException {
        op = Operation.CREATE;
        local = createTemporaryFile();
        return new CloudStorageOutputStream(this, local, false);
    }

    /**
     * local must be set before doAppend(), because subclasses copy the existing remote content
     * into that file.
     */
    public OutputStream append() throws IOException {
        op = Operation.CREATE;
        local = createTemporaryFile();
        return doAppend();
    }

    /**
     * Creates the file in the default temporary directory, named from the subclass prefix and the
     * ".tmp" suffix.
     */
    public File createTemporaryFile() throws IOException {
        return File.createTempFile(getTempPrefix(), getTempSuffix());
    }

    public InputStream open() throws IOException {
        return open(RETRY);
    }

    /**
     * Called after retry has been decremented. A value of 0 or less ends retrying. Otherwise it
     * sleeps 300 ms, and the subclass decides from the exception whether another attempt makes
     * sense. An interrupted sleep is only logged.
     */
    public boolean onRetry(int retry, final String key, Exception exception) {
        if (retry <= 0) {
            LOGGER.warn("Fail accessing cloudstorage resource after '" + RETRY + "' retries. Path is : " + key);
            showStats();
            return false;
        }
        try {
            Thread.sleep(RETRY_WAITING_TIME);
        } catch (InterruptedException e) {
            LOGGER.warn(e);
        }
        return mayRetry(exception);
    }

    /**
     * Blocks until the delete task ends. A task failure becomes an IOException. An interrupt
     * restores the interrupt flag and is thrown as an InterruptedIOException.
     */
    public void delete(boolean recurse) throws IOException {
        op = recurse ? Operation.DELETE_RECURSIVELY : Operation.DELETE;
        try {
            // The task runs execute() on a pool thread, which reaches deleteObject() or
            // deleteRecursively() through op.
            Future<?> result = ASYNC_OPERATION_THREAD_POOL.submit(new TaskExecutor(this, 0));
            result.get();
            // TaskExecutor catches the task's exception and records it in error.
            if (StringUtils.isNotEmpty(error)) {
                throw new IOException(error);
            }
        } catch (ExecutionException e) {
            throw new IOException(e);
        } catch (InterruptedException e) {
            LOGGER.error("Interrupted delete.", e);
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted delete.");
        }
    }

    public String getTempSuffix() {
        return ".tmp";
    }

    /**
     * Runs on a pool thread via TaskExecutor. Uploads use the full RETRY budget, while deletes are
     * made once.
     */
    @Override
    public void execute(int core) throws IOException, InterruptedException {
        switch (op) {
            case CREATE:
                putObject(RETRY);
                break;
            case DELETE:
                deleteObject();
                break;
            case DELETE_RECURSIVELY:
                deleteRecursively();
                break;
            default:
                break;
        }
    }

    /**
     * Each wait returns on a notification or after timeout ms, and done is checked again. An
     * interrupt is logged and waiting goes on.
     */
    @Override
    public synchronized CloudStorage waitExecute(final long timeout) {
        while (!done) {
            try {
                this.wait(timeout);
            } catch (InterruptedException e) {
                LOGGER.error("Interrupted execute.", e);
            }
        }
        return this;
    }

    @Override
    public synchronized void finish() {
        done = true;
        if (local != null) {
            local.delete();
        }
        this.end();
    }

    /**
     * An empty key stays empty, so it addresses the bucket root. For example, "a" becomes "a/" and
     * "a/" is unchanged.
     */
    protected String maybeAddTrailingSlash(String key) {
        if (!key.isEmpty() && !key.endsWith("/")) {
            return key + '/';
        }
        return key;
    }

    /**
     * Buffers writes into the local temporary file and uploads the whole file when closed.
     */
    protected static class CloudStorageOutputStream extends BufferedOutputStream {

        private boolean closed = false;
        private final CloudStorage file;
        private final File local;

        CloudStorageOutputStream(CloudStorage file, File local, boolean append) throws FileNotFoundException {
            super(new FileOutputStream(local, append));
            this.file = file;
            this.local = local;
        }

        /**
        * Close may be called twice but only the first call performs the upload.
        */
        @Override
        public void close() throws IOException {
            if (closed) {
                return;
            }
            // The flag is set before anything can fail, so a failed first close is not retried by
            // a second call.
            closed = true;
            try {
                // Flushes the buffered bytes so the local file is complete before the upload task
                // reads it.
                super.close();
            } catch (IOException e) {
                LOGGER.error("An error occurs during closing stream for file " + local.getAbsolutePath(), e);
                local.delete();
                throw new CloudStorageException(e);
            }

            // Tracks whether the wait was cut short, in which case the task may still be reading
            // local and must not lose it yet.
            boolean interrupted = false;
            try {
                // The task runs execute() on this file, and op is CREATE, so putObject() uploads
                // local.
                Future<?> result = ASYNC_OPERATION_THREAD_POOL.submit(new TaskExecutor(file, 0));
                result.get();
            } catch (ExecutionException e) {
                LOGGER.error(file.error);
                throw new CloudStorageException(file.error);
            } catch (InterruptedException e) {
                LOGGER.error("Interrupted close.", e);
                interrupted = true;
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted close.");
            } finally {
                // The temporary file is removed here unless the wait was interrupted; then finish()
                // removes it once the task ends. An error text recorded by
                // the task is rethrown even when get() returned normally.
                if (!interrupted) {
                    local.delete();
                }

                if (StringUtils.isNotEmpty(file.error)) {
                    LOGGER.error(file.error);
                    throw new CloudStorageException(file.error);
                }
            }
        }
    }

    /**
     * Delegates every call to the wrapped stream and only adds the open and close counting.
     */
    protected static class CloudStorageInputStream extends InputStream {

        private final InputStream wrapped;

        public CloudStorageInputStream(InputStream wrapped) {
            this.wrapped = wrapped;
            // getAndIncrement returns the count before this stream. With 2 opened and 1 closed
            // earlier, concurrent is 1.
            long opened = OPENED_STREAMS.getAndIncrement();
            long concurrent = opened - CLOSED_STREAMS.get();

            // Raises the recorded maximum only when concurrent is larger.
            MAX_CONCURRENT_STREAMS.updateAndGet(x -> x > concurrent ? x : concurrent);
        }

        @Override
        public boolean markSupported() {
            return this.wrapped.markSupported();
        }

        @Override
        public synchronized void reset() throws IOException {
            this.wrapped.reset();
        }

        @Override
        public synchronized void mark(int readlimit) {
            this.wrapped.mark(readlimit);
        }

        @Override
        public int available() throws IOException {
            return this.wrapped.available();
        }

        @Override
        public long skip(long n) throws IOException {
            return this.wrapped.skip(n);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return this.wrapped.read(b, off, len);
        }

        @Override
        public int read() throws IOException {
            return this.wrapped.read();
        }

        @Override
        public void close() throws IOException {
            this.wrapped.close();
            // The close count is increased only after the wrapped close succeeds.
            CLOSED_STREAMS.getAndIncrement();
        }
    }

    /**
     * Returns the path component at the given index. For example, "a/b/c" at position 2 gives "c".
     */
    protected String getName(String name, int position) {
        String[] names = name.split("/");
        return names[position];
    }

    /**
     * Logs only at debug level. LEAK is opened minus closed at the moment of logging.
     */
    protected static void showStats() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("S3 streams OPENED=" + OPENED_STREAMS.get() + ", " + "CLOSED="
                    + CLOSED_STREAMS.get() + ", MAX CONCURRENT=" + MAX_CONCURRENT_STREAMS.get()
                    + ", LEAK=" + (OPENED_STREAMS.get() - CLOSED_STREAMS.get()));
        }
    }

}
