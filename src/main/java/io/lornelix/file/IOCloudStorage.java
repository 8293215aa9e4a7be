/*
 * Adapts a CloudStorage object, an S3File or GSFile chosen by the Type given at construction, to
 * the AbstractIOStorage operations; each method delegates to it for the path passed to the
 * constructor.
 */
package io.lornelix.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class IOCloudStorage extends AbstractIOStorage {

    public enum Type {
        S3, GS
    }

    private final CloudStorage cloudStorage;

    public IOCloudStorage(String path, Type type) {
        super(path);
        switch (type) {
            case S3:
                cloudStorage = new S3File(path);
                break;
            case GS:
                cloudStorage = new GSFile(path);
                break;
            default:
                cloudStorage = null;
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return cloudStorage.open();
    }

    @Override
    public OutputStream getOutputStream(boolean append) throws IOException {
        return append ? cloudStorage.append() : cloudStorage.create();
    }

    @Override
    public void deleteDirectory(boolean retry) throws IOException {
        // The retry flag is ignored; a directory delete passes true and a single delete passes
        // false.
        cloudStorage.delete(true);
    }

    @Override
    public void delete() throws IOException {
        cloudStorage.delete(false);
    }

    @Override
    public void listFiles(IO.Listing type, List<IO.FileSpec> files, boolean includeHiddenFiles) throws IOException {
        List<IO.FileSpec> fileList = new ArrayList<IO.FileSpec>();
        cloudStorage.listFiles(type, fileList);
        // Entries are gathered in a separate list and filtered afterwards, dropping names that
        // start with '_' unless hidden files are requested, before being appended to the caller's
        // list.
        fileList.stream().filter(s -> includeHiddenFiles || !s.getName().startsWith("_")).forEach(s -> files.add(s));
    }

    @Override
    public boolean mkdir() throws IOException {
        // Nothing is created; success is always reported.
        return true;
    }

    @Override
    public boolean isDirectory() throws IOException {
        return cloudStorage.isDirectory();
    }

    @Override
    public boolean fileExists() throws IOException {
        return cloudStorage.exists();
    }

    @Override
    public void rename(String dst) throws IOException {
        cloudStorage.rename(dst);
    }
}
