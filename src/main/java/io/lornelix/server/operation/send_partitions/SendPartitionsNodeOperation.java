/*
 * Registers on this node a partition file that the master sent for one table. The network handler
 * hands the work to the node pool. There the table is looked up, a PartFile is rebuilt from the
 * request's path, time, size and field/value partitions, and added to the table. The master then
 * gets a success or error reply. The master counts these replies before its waiting request can go
 * on.
 */
package io.lornelix.server.operation.send_partitions;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.file.PartFile;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.SendPartitionsErrorResponse;
import io.lornelix.server.net.message.SendPartitionsRequest;
import io.lornelix.server.net.message.SendPartitionsSuccessfulResponse;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Defines the SEND PARTITIONS operation executed on a node-server from a SendPartitionsRequest.
 */
public class SendPartitionsNodeOperation {

    /**
     * Logger dedicated to SendPartitionsNodeOperation.
     */
    private static final Logger LOGGER = LogManager.getLogger(SendPartitionsNodeOperation.class);

    /**
     * Executes the SEND PARTITIONS operation on the calling node-server.
     */
    @NetMessageHandler
    public static void execute(int masterNodeId, SendPartitionsRequest request) {
        // The work runs on NodeServer's pool rather than on the thread that delivered the message.
        NodeServer.executeOnPool(() -> doExecute(masterNodeId, request));
    }

    private static void doExecute(int masterNodeId, SendPartitionsRequest request) {
        try {
            VTable vTable = Schemas.getVTable(request.getSchemaName(), request.getVTableName());
            // An unknown schema or table is answered with an error at once, and the return skips
            // the success reply so the master sees only the error for this node.
            if (null == vTable) {
                String errorMessage = String.format("Cannot process SEND PARTITIONS operation, table `%s`.`%s` not found.",
                        request.getSchemaName(),
                        request.getVTableName());
                sendSendPartitionsErrorResponse(masterNodeId, request, errorMessage);
                return;
            }
            // The table's link is loaded before addPartition is called on it.
            vTable.loadLink();

            // One KeyValue is built per request partition, in request order; an empty partition
            // list gives a PartFile with no key values.
            List<PartFile.KeyValue> partitions = request.getPartitionsList()
                    .stream()
                    .map(partition -> new PartFile.KeyValue(partition.getField(), partition.getValue()))
                    .collect(Collectors.toList());

            PartFile partFile = new PartFile(
                    request.getPath(),
                    request.getTime(),
                    request.getSize(),
                    partitions
            );

            vTable.addPartition(partFile);
            sendSendPartitionsSuccessfulResponse(masterNodeId, request);
        } catch (Exception e) {
            // Any exception from the lookup, loadLink, PartFile building or addPartition is logged
            // and turned into an error reply naming the table and the exception message.
            String message = String.format("An error occurred for table `%s`.`%s` during SEND PARTITIONS operation: %s",
                    request.getSchemaName(),
                    request.getVTableName(),
                    e.getMessage());
            LOGGER.error(message, e);
            sendSendPartitionsErrorResponse(masterNodeId, request, message);
        }
    }

    /**
     * Sends a SendPartitionsSuccessfulResponse to the master-server.
     */
    private static void sendSendPartitionsSuccessfulResponse(int masterNodeId, SendPartitionsRequest request) {
        // Echoing the request unique id lets the master match this reply to the request still
        // waiting for it.
        SendPartitionsSuccessfulResponse response = SendPartitionsSuccessfulResponse.newBuilder()
                .setRequestUniqueId(request.getRequestUniqueId())
                .build();
        NetworkService.instance().sendToNode(masterNodeId, response);
    }

    /**
     * Sends a SendPartitionsErrorResponse to the master-server.
     */
    private static void sendSendPartitionsErrorResponse(int masterNodeId, SendPartitionsRequest request, String errorMessage) {
        // The error message travels to the master, which records it against this node before
        // counting the reply.
        SendPartitionsErrorResponse response = SendPartitionsErrorResponse.newBuilder()
                .setRequestUniqueId(request.getRequestUniqueId())
                .setErrorMessage(errorMessage)
                .build();
        NetworkService.instance().sendToNode(masterNodeId, response);
    }

}
