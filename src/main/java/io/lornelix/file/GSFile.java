package io.lornelix.file;

import com.google.api.gax.paging.Page;
import com.google.cloud.ReadChannel;
import com.google.cloud.WriteChannel;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.Storage.BlobListOption;
import com.google.cloud.storage.StorageException;
import com.google.cloud.storage.StorageOptions;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GSFile extends CloudStorage {
    private static final String GS_PREFIX = "gs://";
    private static final int GS_PREFIX_LENGTH = GS_PREFIX.length();
    private static final Logger LOGGER = LogManager.getLogger(GSFile.class);

    /**
     * Built when the class loads and shared by all instances. The log line shows only the value of
     * the credentials environment variable.
     */
    private static final Storage STORAGE;
    static {
        LOGGER.info("GS config file: (" + System.getenv("GOOGLE_APPLICATION_CREDENTIALS") + ")");
        STORAGE = StorageOptions.getDefaultInstance().getService();
    }

    private static final int BUFFER_SIZE = 16384;

    public GSFile(String path) {
        super(path);
        int bucketIndex = path.indexOf('/', GS_PREFIX_LENGTH);

        if (bucketIndex == -1) {
            bucket = path.substring(GS_PREFIX_LENGTH);
            key = "";
        } else {
            bucket = path.substring(GS_PREFIX_LENGTH, bucketIndex);
            key = path.substring(bucketIndex + 1);
        }
    }

    @Override
    public void listFiles(IO.Listing type, List<IO.FileSpec> files) throws IOException {
        try {
            String keyDir = maybeAddTrailingSlash(this.key);

            // currentDirectory() returns only immediate children, with deeper levels collapsed
            // into prefix entries that report isDirectory().
            Page<Blob> blobs = STORAGE.list(bucket, BlobListOption.prefix(keyDir),
                    BlobListOption.currentDirectory());
            // Counts the components of the listed prefix so getName() picks the next one. Key
            // "a/b" gives "a/b/" and 2, so blob "a/b/c.txt" yields "c.txt" and prefix "a/b/d/"
            // yields "d".
            int keyLength = keyDir.isEmpty() ? 0 : keyDir.split("/").length;

            for (Blob blob : blobs.iterateAll()) {

                // Skips the placeholder object whose name equals the prefix itself, which would
                // otherwise list the directory as its own child.
                if (blob.getName().equals(keyDir)) {
                    continue;
                }
                boolean isDir = blob.isDirectory() || blob.getName().endsWith("/");

                if ((isDir && type == IO.Listing.FILES)
                        || (!isDir && type == IO.Listing.DIRECTORIES)) {
                    continue;
                }
                IO.FileSpec fs = new IO.FileSpec(getName(blob.getName(), keyLength));
                fs.setDirectory(isDir);
                // The update time can be null, for example for prefix entries.
                if (blob.getUpdateTime() != null) {
                    fs.setLastModification(blob.getUpdateTime());
                }
                fs.setSize(blob.getSize());
                files.add(fs);
            }

        } catch (StorageException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public String getTempPrefix() {
        return "indxmgs";
    }

    @Override
    public void rename(String newPath) throws IOException {
        try {
            Blob blob = STORAGE.get(bucket, key);
            GSFile dst = new GSFile(newPath);
            BlobInfo updatedInfo = blob.toBuilder().setBlobId(BlobId.of(dst.bucket, dst.key)).build();

            // getResult() waits for the copy to finish, so the source is deleted only after the
            // destination exists.
            STORAGE.copy(Storage.CopyRequest.of(blob.getBlobId(), updatedInfo)).getResult();
            STORAGE.delete(blob.getBlobId());
        } catch (StorageException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public boolean exists() throws IOException {
        try {
            Blob blob = STORAGE.get(bucket, key);
            // Also returns true when no object has this exact key but objects exist under "key/".
            return (blob != null && blob.exists()) || isDirectory();
        } catch (StorageException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public boolean isDirectory() {

        String dirKey = maybeAddTrailingSlash(this.key);

        Page<Blob> blobs = STORAGE.list(bucket, BlobListOption.prefix(dirKey),
                BlobListOption.currentDirectory());

        // If we have at least one child entry it means "this" is a directory
        for (Blob blob : blobs.iterateAll()) {
            // The first entry found is enough to answer, so the loop never goes further.
            return true;
        }

        return false;
    }

    @Override
    protected InputStream open(int retry) {
        try {
            BlobId blobId = BlobId.of(bucket, key);
            return Channels.newInputStream(STORAGE.reader(blobId));
        } catch (StorageException e) {
            // On the last failure the StorageException is rethrown unchanged rather than wrapped
            // in an IOException.
            retry--;

            if (onRetry(retry, this.key, e)) {
                return open(retry);
            }
            throw e;
        }
    }

    @Override
    public OutputStream doAppend() throws IOException {
        try {
            BlobId blobId = BlobId.of(bucket, key);
            Blob blob = STORAGE.get(blobId);
            if (blob != null && blob.exists() && !blob.isDirectory()) {
                try (ReadChannel reader = STORAGE.reader(blobId)) {
                    ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);

                    // Overwrites the temporary file with the current object content, read in 16 KB
                    // chunks. The loop flips the buffer before each write and clears it after.
                    try (FileOutputStream fos = new FileOutputStream(local)) {
                        FileChannel fc = fos.getChannel();

                        while (reader.read(buffer) != -1) {
                            buffer.flip();
                            fc.write(buffer);
                            buffer.clear();
                        }
                    }
                }
            }

            // open local file
            return new CloudStorageOutputStream(this, this.local, true);
        } catch (StorageException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public void putObject(int retry) throws IOException {
        try {
            BlobInfo blobInfo = BlobInfo.newBuilder(bucket, key).build();
            // The upload is completed when the writer is closed by try-with-resources, so the
            // object is replaced only once the whole local file has been sent.
            try (WriteChannel writer = STORAGE.writer(blobInfo)) {
                ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);

                try (FileInputStream input = new FileInputStream(this.local)) {
                    FileChannel fc = input.getChannel();

                    while ((fc.read(buffer)) >= 0) {
                        buffer.flip();
                        writer.write(buffer);
                        buffer.clear();
                    }
                }
            }
        } catch (StorageException e) {
            retry--;

            if (onRetry(retry, this.key, e)) {
                // Retries recursively from the start of the file with one attempt fewer. When the
                // retries are used up, the StorageException propagates.
                putObject(retry);
            } else {
                throw e;
            }

        }
    }

    @Override
    public void deleteObject() throws IOException {
        try {
            Blob blob = STORAGE.get(bucket, key);

            // A missing object is not an error, so deleting twice does nothing.
            if (blob != null) {
                blob.delete();
            }
        } catch (StorageException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public void deleteRecursively() throws IOException {
        try {
            // No currentDirectory() option is given, so objects at every depth under the prefix
            // are deleted one by one. An empty key gives an empty prefix, which covers the whole
            // bucket.
            Page<Blob> blobs = STORAGE.list(bucket, BlobListOption.prefix(maybeAddTrailingSlash(key)));
            for (Blob blob : blobs.iterateAll()) {
                STORAGE.delete(blob.getBlobId());
            }
        } catch (StorageException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    protected boolean mayRetry(Exception exception) {
        // if not found or unauthorized we can exit now
        if (exception instanceof StorageException) {
            StorageException e = (StorageException) exception;
            int statusCode = e.getCode();
            // For example, a 500 error leads to another attempt, while a 404 makes onRetry return
            // false at once.
            return !(statusCode == 404 || statusCode == 403);
        }
        // fail code not found
        return true;
    }

}
