/*
 * Builds plain SQL statement strings (TRUNCATE, DELETE with key equalities, COMMIT) for one table
 * and runs each as a hidden request through the Master singleton under the stored user. Each
 * method checks the request's error message after execution and raises it as an IOException when
 * it is non-empty. deleteSync hands off to truncate when the partition carries no key values. The
 * table and user are fixed at construction and are the only state shared between calls.
 */
package io.lornelix.jdbc;

import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.file.PartFile;
import io.lornelix.server.Master;
import io.lornelix.server.Request;
import io.lornelix.server.operation.synchronize.SynchronizeHelper;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SyncHelpers {
    private final VTable vtable;
    private final String user;

    public SyncHelpers(VTable vtable, String user) {
        this.vtable = vtable;
        this.user = user;
    }

    public void truncate() throws IOException {
        StringBuilder statement = new StringBuilder();
        statement.append("TRUNCATE TABLE ").append(vtable.getQuotedFullName());
        // create a hidden request for this statement
        Master master = Master.get();
        // The request is still read after executeAndCleanRequest, so its error message must stay
        // available once execution has finished.
        Request request = master.createHiddenRequest(statement.toString(), user);
        master.executeAndCleanRequest(request);
        if (!StringUtils.isEmpty(request.getErrorMessage())) {
            throw new IOException(request.getErrorMessage());
        }
    }

    /**
     * Deletes the rows matching every key of the partition, e.g. keys region and year give "DELETE
     * FROM <table> WHERE <region> = <v1> AND <year> = <v2>".
     */
    public void deleteSync(PartFile.Partition part) throws IOException {
        List<PartFile.KeyValue> values = part.getPartition();
        // With no key values a WHERE clause would have no conditions, so the whole table is
        // cleared instead.
        if (values.isEmpty()) {
            truncate();
            return;
        }
        StringBuilder statement = new StringBuilder();
        statement.append("DELETE FROM ").append(vtable.getQuotedFullName());
        Master master = Master.get();
        statement.append(" WHERE ");
        // The flag puts " AND " only between conditions, never before the first one.
        boolean first = true;
        for (PartFile.KeyValue keyValue : values) {
            if (first) {
                first = false;
            } else {
                statement.append(" AND ");
            }
            Field field = vtable.getField(keyValue.getField());
            statement.append(field.getFullQuotedName());
            statement.append(" = ");
            // The literal is rendered by SynchronizeHelper from the field's type and the raw key
            // value.
            statement.append(SynchronizeHelper.getValue(field.type, keyValue.getValue()));
        }
        // create a hidden request for this statement
        Request request = master.createHiddenRequest(statement.toString(), user);
        master.executeAndCleanRequest(request);
        if (!StringUtils.isEmpty(request.getErrorMessage())) {
            throw new IOException(request.getErrorMessage());
        }
    }

    public void executeCommit() throws IOException {
        // Built by string concatenation with the quoted full table name as the COMMIT target.
        String statement = "COMMIT " + vtable.getQuotedFullName();
        // create a hidden request for this statement
        Master master = Master.get();
        Request request = master.createHiddenRequest(statement, user);
        master.executeAndCleanRequest(request);
        if (!StringUtils.isEmpty(request.getErrorMessage())) {
            throw new IOException(request.getErrorMessage());
        }
    }
}
