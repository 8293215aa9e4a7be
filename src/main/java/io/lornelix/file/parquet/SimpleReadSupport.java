/*
 * Supplies the Parquet reader with a fixed schema and one materializer. init requests the whole
 * file schema passed in at construction, and prepareForRead ignores its arguments and returns the
 * materializer built in the constructor, so every read through one instance fills the same
 * converter.
 */
package io.lornelix.file.parquet;

import io.lornelix.Field;

import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;

import parquet.hadoop.api.InitContext;
import parquet.hadoop.api.ReadSupport;
import parquet.io.api.RecordMaterializer;
import parquet.schema.MessageType;
import parquet.schema.Type;

public class SimpleReadSupport extends ReadSupport<Object[]> {
    private final SimpleRecordMaterializer materializer;
    private final MessageType schema;

    SimpleReadSupport(List<Type> types, Field[] columns, MessageType schema) {
      materializer = new SimpleRecordMaterializer(types, columns);
      this.schema = schema;
    }

    @Override
    public RecordMaterializer<Object[]> prepareForRead(Configuration conf, Map<String, String> metaData,
                                                        MessageType schema, ReadContext context) {
      return materializer;
    }

    @Override
    public ReadContext init(InitContext context) {
      return new ReadContext(schema);
    }
}
