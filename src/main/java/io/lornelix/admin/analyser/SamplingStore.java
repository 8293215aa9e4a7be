/*
 * Persists a cardinality sample for a table as a Java-serialized file at
 * "<dir>/analysis/sampling.bin". store copies the rows and the schema, table and index names from
 * another sampling, and save serializes the object. load deserializes it and then calls
 * instantiate, which resolves the transient VTable, Table and Line again from those names, because
 * they are not written. External tables get their table and line from ExternalTableSampling, and
 * the others get them from the named index and TableSampling. evalFunction dispatches the same
 * way.
 */
package io.lornelix.admin.analyser;

import io.lornelix.Field;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.admin.CardinalitySampling;
import io.lornelix.admin.sampling.ExternalTableSampling;
import io.lornelix.admin.sampling.TableSampling;
import io.lornelix.collection.Str;
import io.lornelix.file.IO;
import io.lornelix.tree.Line;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SamplingStore extends CardinalitySampling implements Serializable
{
    
	private static final long serialVersionUID = -5128306652506635572L;
	private static final Logger LOGGER = LogManager.getLogger(SamplingStore.class);
    public static final String FILE = "sampling.bin";
    /**
     * These three names are the only table identity that is serialized; store sets them and
     * instantiate reads them.
     */
    private String schemaName;
    private String tableName;
    private String indexName;
    
    /**
     * Transient, so null after deserialization until instantiate runs.
     */
    private transient VTable vtable;
    private transient Table table;
    private transient Line line;
    
    
    public static String getFilePath(VTable target)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(target.getDirPath()).append("/analysis/").append(FILE);
        return builder.toString();
    }
    
    /**
     * An IOException during the check is reported as false rather than thrown.
     */
    public static boolean exists(VTable target)
    {
        try
        {
            return IO.fileExists(getFilePath(target));
        }
        catch (IOException ex)
        {
            return false;
        }
    }
    
    /**
     * Deleting the file makes a later load return empty; I/O errors are logged, not thrown.
     */
    public static void invalidateCache(VTable target)
    {
        String path = getFilePath(target);
        try
        {
            if (IO.fileExists(path))
                IO.delete(path);
        }
        catch (IOException exc)
        {
            LOGGER.error("Error clearing sampling for table " + target.getFullName(), exc);
        }
    }
    
    /**
     * Returns empty when there is no file, or when the saved index name no longer resolves to a
     * table; a ClassNotFoundException is rethrown wrapped in an IOException.
     */
    public static Optional<SamplingStore> load(VTable target) throws IOException
    {
        String path = getFilePath(target);
        if (!IO.fileExists(path))
        {
            return Optional.empty();
        }
        try (InputStream stream = IO.getInputStream(path))
        {
            try (ObjectInputStream input = new ObjectInputStream(stream))
            {
                SamplingStore s = (SamplingStore) input.readObject();
                // Must run before the object is returned, since getVTable, getTable and
                // evalFunction rely on the transient fields it fills.
                if (!s.instantiate())
                    return Optional.empty();
                return Optional.of(s);  
            }
        }
        catch (ClassNotFoundException ex)
        {
            throw new IOException(ex);
        }
    }
    
    
    /**
     * Overwrites the file, which is not opened in append mode; the names written are whatever the
     * last store call set.
     */
    public static void save(VTable target, SamplingStore store) throws IOException
    {
        String path = getFilePath(target);
        try (OutputStream stream = IO.getOutputStream(path, false))
        {
            try (ObjectOutputStream output = new ObjectOutputStream(stream))
            {
                output.writeObject(store);
            }
        }
    }
    
    private boolean instantiate()
    {
        // An external table always succeeds with a built temporary table; a regular one fails when
        // getTable returns null for the saved index name.
        this.vtable = Schemas.getVTable(this.schemaName, this.tableName);
        if (this.vtable.isExternal())
        {
            this.table = ExternalTableSampling.buildTempTable(this.vtable);
            this.line = ExternalTableSampling.createLine(this.vtable);
        } else
        {
            this.table = this.vtable.getTable(this.indexName);
            if (this.table == null)
                return false;
            this.line = TableSampling.createLine(this.table);
        }
        return true;
    }

    /**
     * Replaces the rows instead of appending to them; indexName is taken from the name of the
     * sampling's Table, which instantiate later looks up again.
     */
    public void store(CardinalitySampling sampling)
    {
        this.rows.clear();
        this.rows.addAll(sampling.getRows());
        this.schemaName = sampling.getVTable().getSchema().getName();
        this.tableName = sampling.getVTable().getName();
        this.indexName = sampling.getTable().getName();
    }


    @Override
    public VTable getVTable()
    {
        return this.vtable;
    }


    @Override
    public Table getTable()
    {
        return this.table;
    }


    /**
     * Uses the same external and regular split as instantiate, passing the Line built there.
     */
    @Override
    public Str evalFunction(Field field, Str[] strRow)
    {
        if (this.vtable.isExternal())
            return ExternalTableSampling.evalFunction(this.vtable, field, strRow, this.line);
        return TableSampling.evalFunction(this.table, field, strRow, this.line);
    }

}
