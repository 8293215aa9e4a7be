/*
 * Static helpers for synchronizing external tables. They decide whether the stream-based path
 * applies, and build the two stream names from the table name and the hex creation timestamp. They
 * also match partition fields, tell when a truncate is needed, and quote values for SQL text.
 */
package io.lornelix.server.operation.synchronize;

import io.lornelix.Delegate;
import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.conf.ConfPreviewOptions;
import io.lornelix.file.PartFile;
import io.lornelix.jdbc.JDBCDelegation;
import io.lornelix.jdbc.external.snowflake.SnowflakeDelegation;

import java.util.List;

public final class SynchronizeHelper {

    private SynchronizeHelper() {
        // Private constructor
    }

    /**
     * Stream synchronization needs an external table whose delegation is Snowflake, with the
     * NO_SF_STREAM preview option off.
     */
    public static boolean supportStreamSynchronization(final VTable vTable) {
        if (!maySupportStreamSynchronization(vTable)) {
            return false;
        }
        return !ConfPreviewOptions.NO_SF_STREAM.getBoolean();
    }

    public static boolean maySupportStreamSynchronization(final VTable vTable) {
        if (!vTable.isExternal()) {
            return false;
        }
        JDBCDelegation jdbc = Delegate.getDelegator(vTable);
        return jdbc instanceof SnowflakeDelegation;
    }

    public static String getStreamName(final VTable vTable) {
        // For a table SALES with creation timestamp 255, this gives "SALES_ff_CHECK_INDXMA".
        return vTable.getName() + "_" + Long.toHexString(vTable.getCreationTimeStamp()) + "_CHECK_INDXMA";
    }

    public static String getHistoryStreamName(final VTable vTable) {
        return vTable.getName() + "_" + Long.toHexString(vTable.getCreationTimeStamp()) + "_HISTO_INDXMA";
    }

    /**
     * The short field name is tried first, then the full name from getFieldFullName.
     */
    public static boolean isPartition(final VTable vTable, final PartFile.KeyValue keyValue) {
        Field field = vTable.getPartitionsField(keyValue.getField());
        if (field != null) {
            return true;
        }
        // If we had an error, it may be because the field is full name, so test the full name too
        field = vTable.getPartitionsField(keyValue.getFieldFullName(vTable));
        return field != null;
    }

    public static boolean needTruncate(final List<PartFile.KeyValue> partition) {
        // An empty partition list means the whole table is synchronized, so it must be truncated
        // first.
        return partition.isEmpty();
    }

    public static String getValue(final Field.Type t, final String s) {
        // STRING, TIMESTAMP and DATE values are wrapped in single quotes, so abc becomes 'abc'.
        // Every other type is returned unchanged.
        switch (t) {
            case STRING:
            case TIMESTAMP:
            case DATE:
                return '\'' + s + '\'';
            default:
                return s;
        }
    }

}
