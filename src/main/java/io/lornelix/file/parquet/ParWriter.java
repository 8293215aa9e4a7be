/*
 * Writes rows of Object arrays to a Snappy-compressed Parquet file whose flat schema is built from
 * a Field array, with one OPTIONAL primitive column per field. The constructor creates the
 * ParquetWriter, which drives the inner MyWriteSupport: init builds the schema and stores its
 * columns in cols, prepareForWrite stores the RecordConsumer, and each write call then emits one
 * record through that consumer. Row position i, fields[i] and cols.get(i) all describe the same
 * column.
 */
package io.lornelix.file.parquet;

import io.lornelix.Field;
import io.lornelix.file.IO;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

import parquet.column.ColumnDescriptor;
import parquet.hadoop.ParquetWriter;
import parquet.hadoop.api.WriteSupport;
import parquet.hadoop.metadata.CompressionCodecName;
import parquet.io.api.Binary;
import parquet.io.api.RecordConsumer;
import parquet.schema.MessageType;
import parquet.schema.PrimitiveType;
import parquet.schema.Type;

public class ParWriter implements Closeable {
    ParquetWriter<Object[]> writer;
    /**
     * Set by prepareForWrite and used by every later MyWriteSupport.write call.
     */
    RecordConsumer record;
    String name;
    Field[] fields;
    /**
     * Filled by MyWriteSupport.init, with one entry per field in field order.
     */
    List<ColumnDescriptor> cols;

    public ParWriter(String path, String name, Field[] fields) throws IOException {
        this.name = name;
        this.fields = fields;
        CompressionCodecName codec = retrieveCompressionCodecName();

        // Any existing file at the path is removed first, so each ParWriter starts a new file
        // there.
        if (IO.fileExists(path)) IO.delete(path);

        // The arguments after the codec are the row group (block) size in bytes, the page size in
        // bytes, dictionary encoding on and schema validation off.
        writer = new ParquetWriter<>(new Path(path), new MyWriteSupport(), codec,
                67108864,
                102400, true, false);
    }

    /**
     * Returns the compression codec used for Parquet files.
     *
     * @return the Snappy compression codec name.
     */
    private static CompressionCodecName retrieveCompressionCodecName() {
        return CompressionCodecName.SNAPPY;
    }

    public void write(Object[] row) throws IOException {
        writer.write(row);
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }

    class MyWriteSupport extends WriteSupport<Object[]> {

        @Override
        public WriteContext init(Configuration conf) {
            // The column name is the field's name and its primitive type comes from getTypeName,
            // so column n matches fields[n].
            Type[] types = new Type[fields.length];
            for (int n = 0; n < types.length; n++) {
                types[n] = new PrimitiveType(Type.Repetition.OPTIONAL, getTypeName(fields[n]), 0, fields[n].name);
            }

            MessageType schema = new MessageType(name, types);
            cols = schema.getColumns();
            return new WriteContext(schema, new HashMap<>());

        }

        @Override
        public void prepareForWrite(RecordConsumer rec) {
            record = rec;
        }

        @Override
        public void write(Object[] row) {
            // A null entry writes no field at all, which leaves that OPTIONAL column empty for
            // this record; the row must have at least as many entries as there are columns.
            record.startMessage();
            for (int i = 0; i < cols.size(); i++) {
                Object val = row[i];
                if (val != null) {
                    // The same column name and index open and close the field, both taken from
                    // column i's descriptor.
                    record.startField(cols.get(i).getPath()[0], i);
                    switch (fields[i].type) {
                        case BOOLEAN:
                        case TINYINT:
                        case SMALLINT:
                        case INT:
                            record.addInteger(((Number) val).intValue());
                            break;
                        case BIGINT:
                            record.addLong((Long) val);
                            break;
                        case FLOAT:
                            record.addFloat((Float) val);
                            break;
                        case DOUBLE:
                            record.addDouble((Double) val);
                            break;
                        case STRING:
                        case TIMESTAMP:
                        case DATE:
                            record.addBinary(Binary.fromString(val.toString()));
                    }
                    record.endField(cols.get(i).getPath()[0], i);
                }
            }
            record.endMessage();
        }
    }

    /**
     * Maps a field's type to the Parquet primitive type used for its column; BOOLEAN and the
     * integer types up to INT all share INT32.
     */
    static PrimitiveType.PrimitiveTypeName getTypeName(Field fi) {
        switch (fi.type) {
            case BOOLEAN:
                return PrimitiveType.PrimitiveTypeName.INT32;
            case TINYINT:
                return PrimitiveType.PrimitiveTypeName.INT32;
            case SMALLINT:
                return PrimitiveType.PrimitiveTypeName.INT32;
            case INT:
                return PrimitiveType.PrimitiveTypeName.INT32;
            case BIGINT:
                return PrimitiveType.PrimitiveTypeName.INT64;
            case FLOAT:
                return PrimitiveType.PrimitiveTypeName.FLOAT;
            case DOUBLE:
                return PrimitiveType.PrimitiveTypeName.DOUBLE;
            case STRING:
                return PrimitiveType.PrimitiveTypeName.BINARY;
            case DATE:
                return PrimitiveType.PrimitiveTypeName.INT32;
            case TIMESTAMP:
                return PrimitiveType.PrimitiveTypeName.INT96;
            //todo: add all types
            default:
                return null;
        }
    }
}
