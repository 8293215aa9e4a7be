/*
 * Opens a Parquet file and hands back its rows one at a time as Object arrays laid out by the
 * requested columns. openAll reads the file footer for its schema, builds a SimpleReadSupport from
 * the file's top-level fields and the requested Field array, and wraps the resulting
 * ParquetReader.
 */
package io.lornelix.file.parquet;

import io.lornelix.Field;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

import parquet.hadoop.ParquetFileReader;
import parquet.hadoop.ParquetReader;
import parquet.hadoop.metadata.ParquetMetadata;
import parquet.schema.MessageType;
import parquet.schema.Type;

public class ParReader implements Closeable {
    private final ParquetReader<Object[]> reader;

    ParReader(ParquetReader<Object[]> reader) {
        this.reader = reader;
    }

    /**
     * Returns the next row, or null once the file has no more rows.
     */
    public Object[] read() throws IOException {
        return reader.read();
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    public static ParReader openAll(String path, String name, Field[] columns) throws IOException {
        ParquetMetadata readFooter = ParquetFileReader.readFooter(new Configuration(), new Path(path));
        MessageType schema = readFooter.getFileMetaData().getSchema();
        List<Type> types = schema.getFields();
        return new ParReader((new ParquetReader<>(new Configuration(), new Path(path),
                new SimpleReadSupport(types, columns, schema))));
    }
}
