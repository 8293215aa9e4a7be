/*
 * Per-VTable cardinality cache, persisted with Java serialization in the table's analysis
 * directory. load returns null when no file exists, and invalidateCache deletes the file. Entries
 * map string key lists to cardinalities. store fills this object by handing it to another
 * computer's copyIn.
 */
package io.lornelix.admin.analyser;

import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.admin.CardinalityComputer;
import io.lornelix.file.IO;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CardinalityStore extends CardinalityComputer implements Serializable {
    private static final long serialVersionUID = -4186188009674847225L;
    private static final Logger LOGGER = LogManager.getLogger(CardinalityStore.class);
    public static final String FILE = "cardinalities.bin";

    public static String getFilePath(VTable target) {
        StringBuilder builder = new StringBuilder();
        builder.append(target.getDirPath()).append("/analysis/").append(FILE);
        return builder.toString();
    }

    /**
     * An IO error while checking counts as no stored file.
     */
    public static boolean exists(VTable target) {
        try {
            return IO.fileExists(getFilePath(target));
        } catch (final IOException ex) {
            return false;
        }
    }

    /**
     * Deletion failures are logged, not thrown, so invalidating never stops the caller.
     */
    public static void invalidateCache(VTable target) {
        final String path = getFilePath(target);
        try {
            if (IO.fileExists(path)) {
                IO.delete(path);
            }
        }
        catch (IOException exc) {
            LOGGER.error("Error clearing cardinalities for table " + target.getFullName(), exc);
        }
    }

    public static CardinalityStore load(VTable target) throws IOException {
        final String path = getFilePath(target);
        if (!IO.fileExists(path)) {
            return null;
        }
        try {
            try (InputStream in = IO.getInputStream(path)) {
                try (ObjectInputStream ois = new ObjectInputStream(in)) {
                    // A missing class during deserialization is rethrown as IOException, so
                    // callers handle a single exception type.
                    return (CardinalityStore) ois.readObject();
                }
            }
        } catch (final ClassNotFoundException ex) {
            throw new IOException(ex);
        }
    }

    public static void save(VTable target, CardinalityStore store) throws IOException {
        final String path = getFilePath(target);
        try (OutputStream out = IO.getOutputStream(path, false)) {
            try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
                oos.writeObject(store);
            }
        }
    }
    /**
     * Keys are string lists compared by list equality, so the same columns in a different order
     * give a separate entry.
     */
    private final Map<List<String>,Integer> cardinalities = new HashMap<>();

    public CardinalityStore() {
    }

    public void store(CardinalityComputer computer) {
        // The given computer does the copying with this store as its target. Because copyIn on a
        // store throws, passing another CardinalityStore fails.
        computer.copyIn(this);
    }

    @Override
    public Integer getCachedCardinality(List<Field> cols) {
        // Returns null when no cardinality was stored for these columns.
        return cardinalities.get(getKeys(cols));
    }

    @Override
    public void setCachedCardinality(List<Field> cols, int card) {
        cardinalities.put(getKeys(cols), card);
    }

    @Override
    public void copyCachedCardinality(List<String> key, int card) {
        cardinalities.put(key, card);
    }

    @Override
    public void copyIn(CardinalityComputer cc) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
