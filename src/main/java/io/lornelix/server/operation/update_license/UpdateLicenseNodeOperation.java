/*
 * Applies a license sent by the master to this node. The handler moves the work onto the node
 * pool, which activates the license content through Master and replies on the same channel context
 * the request came in on. Both reply types carry the request's update id and this node's
 * configured address, which the master uses as the key for the result. A LicenseException is
 * reported by its code name and any other exception by its message; both are logged.
 */
package io.lornelix.server.operation.update_license;

import io.lornelix.commons.license.LicenseException;
import io.lornelix.server.Master;
import io.lornelix.server.NodeServer;
import io.lornelix.server.clustering.ClusteringService;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.UpdateLicenseFailureResponse;
import io.lornelix.server.net.message.UpdateLicenseRequest;
import io.lornelix.server.net.message.UpdateLicenseSuccessResponse;
import io.netty.channel.ChannelHandlerContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <ol>
 * <li>Load license.</li>
 * <li>If everything is OK, return {@link UpdateLicenseSuccessResponse}</li>
 * <li>If an exception occurred, return {@link UpdateLicenseFailureResponse}</li>
 * </ol>
 */

public class UpdateLicenseNodeOperation {
    private static final Logger LOGGER = LogManager.getLogger(UpdateLicenseNodeOperation.class);

    @NetMessageHandler
    public static void handleUpdateLicenseRequest(ChannelHandlerContext context, int nodeId,
            UpdateLicenseRequest request) {
        // The channel context is captured so the reply goes back over the connection that
        // delivered the request.
        NodeServer.executeOnPool(() -> doHandleUpdateLicenseRequest(context, request));
    }

    private static void doHandleUpdateLicenseRequest(ChannelHandlerContext context, UpdateLicenseRequest request) {
        try {
            Master.get().activateLicense(request.getLicenseContent());
            sendUpdateLicenseSuccessResponse(context, request);
        } catch (LicenseException e) {
            LOGGER.error("Fail to update license", e);
            // For license errors the master receives the name of the error code rather than the
            // exception message.
            sendUpdateLicenseFailureResponse(context, request, e.getCode().name());
        } catch (Exception e) {
            LOGGER.error("Fail to update license", e);
            // Any other failure sends its exception message as the error text.
            sendUpdateLicenseFailureResponse(context, request, e.getMessage());
        }
    }

    private static void sendUpdateLicenseSuccessResponse(ChannelHandlerContext context, UpdateLicenseRequest request) {
        // The address is read from the node configuration for each reply, and the master files the
        // result under it.
        String nodeAddress = ClusteringService.instance().nodeConfiguration().nodeAddress();
        UpdateLicenseSuccessResponse response = UpdateLicenseSuccessResponse.newBuilder()
                .setUpdateLicenseRequestId(request.getUpdateLicenseRequestId())
                .setNodeAddress(nodeAddress)
                .build();

        NetworkService.instance().send(context, response);
    }

    private static void sendUpdateLicenseFailureResponse(ChannelHandlerContext context, UpdateLicenseRequest request,
            String errorMessage) {
        String nodeAddress = ClusteringService.instance().nodeConfiguration().nodeAddress();
        UpdateLicenseFailureResponse response = UpdateLicenseFailureResponse.newBuilder()
                .setUpdateLicenseRequestId(request.getUpdateLicenseRequestId())
                .setNodeAddress(nodeAddress)
                .setErrorMessage(errorMessage)
                .build();

        NetworkService.instance().send(context, response);
    }

}
