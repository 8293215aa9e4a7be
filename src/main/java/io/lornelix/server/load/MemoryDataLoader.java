/*
 * Loads rows held in memory, taken from the load parameters' data list, and sends each string
 * array as an insert row in list order. isErrorFatal returns true for this loader. The loop stops
 * early and returns true when cannotSendInsert reports that no more inserts can be sent.
 */
package io.lornelix.server.load;

import io.lornelix.VTable;
import io.lornelix.server.Client;

import java.util.List;

class MemoryDataLoader extends AbstractDataLoader {

    MemoryDataLoader(
            LoadContext context,
            int masterNodeId,
            VTable vTable,
            int uniqueId,
            long limit,
            String user,
            String tableName) {
        super(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
    }

    @Override
    protected boolean isErrorFatal() {
        return true;
    }

    @Override
    protected boolean impersonateExecution() {
        return false;
    }

    @Override
    protected boolean processExecuteLoad() {
        boolean isInterrupted = false;

        List<String[]> data = context.getParams().getData();
        // The first flag is fixed to false here, whereas the JSON loader takes it from
        // params.isNoCheck().
        Client.LineInsertContext ctx = new Client.LineInsertContext(false, this::doError);

        try {
            for (String[] line : data) {
                if (cannotSendInsert()) {
                    isInterrupted = true;
                    break;
                }

                sendInsertRow(line, ctx);
            }

        } catch (Throwable e) {
            // Any throwable ends the whole loop and is reported with the LOAD_EXCEPTION reason;
            // isInterrupted stays false in this case.
            doError(e, FileLoadStatus.Reason.LOAD_EXCEPTION);
        }

        return isInterrupted;
    }
}
