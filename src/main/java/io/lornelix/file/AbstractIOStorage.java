package io.lornelix.file;

import java.io.IOException;

/**
 * Abstract implementation of file storage types on different IO technologies.
 */
public abstract class AbstractIOStorage implements IOStorage {

    protected final String path;

    public AbstractIOStorage(String path) {
        this.path = path;
    }

    @Override
    public boolean filter(String dir) throws IOException {
        return false;
    }

    /**
     * Names starting with a dot or an underscore count as hidden; an empty name does not.
     */
    public static boolean isHiddenFile(String name) {
        return name.startsWith(".") || name.startsWith("_");
    }
}
