/*
 * Turns a fatal error into a cluster-wide kill of the request: it logs the error, records it on
 * the request, runs a kill-query operation and waits for its acknowledgement, then throws.
 */
package io.lornelix.server.operation.common;

import io.lornelix.KillQueryManager;
import io.lornelix.server.Request;
import io.lornelix.server.operation.kill_query.KillQueryMasterOperation;

import java.io.IOException;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class KillOperationHelper {

    private static final Logger LOGGER = LogManager.getLogger(KillOperationHelper.class);

    private KillOperationHelper() {
    }

    /**
     * Never returns normally; the caller picks the thrown type, e.g. passing IOException::new
     * makes it end with an IOException whose message is the fatal error's message.
     */
    public static <T extends Exception> void killOnFatalError(Request request, FatalError fatalError, Function<String, T> exceptionBuilder) throws IOException, T {
        String errorMessage = fatalError.errorMessage();

        LOGGER.info(
            "Kill {} request: {} due to a fatal error: [{}] {}",
            request.getOperation(),
            request.getId(),
            fatalError.killReason(),
            errorMessage);

        request.setError(errorMessage);

        String tableFullName = request.getSql().getVTable().getFullName();
        KillQueryManager.KillReason killReason = fatalError.killReason();

        KillQueryManager.KillContext killContext = new KillQueryManager.KillContext(request.getId(), killReason, errorMessage, tableFullName);
        KillQueryMasterOperation.executeAndWaitAcknowledgement(request, killContext);

        // Thrown only after the kill operation has been acknowledged.
        throw exceptionBuilder.apply(errorMessage);
    }
}
