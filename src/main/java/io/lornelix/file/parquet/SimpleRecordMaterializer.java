/*
 * Gives the Parquet reader a SimpleRecordConverter as the root converter and returns that
 * converter's current Object array as each finished record. The constructor chosen decides whether
 * columns are matched by file field name or by position.
 */
package io.lornelix.file.parquet;

import io.lornelix.Field;

import java.util.List;

import parquet.io.api.GroupConverter;
import parquet.io.api.RecordMaterializer;
import parquet.schema.Type;

public class SimpleRecordMaterializer extends RecordMaterializer<Object[]> {
    public final SimpleRecordConverter converter;

    public SimpleRecordMaterializer(List<Type> types, Field[] columns) {
        converter = new SimpleRecordConverter(types, columns);
    }

    public SimpleRecordMaterializer(Field[] columns) {
        converter = new SimpleRecordConverter(columns);
    }

    @Override
    public Object[] getCurrentRecord() {
        return converter.getRecord();
    }

    @Override
    public GroupConverter getRootConverter() {
        return converter;
    }
}
