/*
 * Runs a license update across the cluster on the calling thread. It registers a fresh context and
 * sends one request tagged with the context id over each channel listed by ChannelsManager. It
 * then records how many were sent, waits up to 30 seconds for replies, and turns the collected
 * per-node results into an UpdateLicenseResult. Replies arrive on the two network handlers, which
 * find the context by id and record success or failure for the node address reported in the reply;
 * a failed send is recorded as a failure for that address. The context is removed in a finally
 * block, so replies that arrive later find no context and are ignored.
 */
package io.lornelix.server.operation.update_license;

import io.lornelix.server.net.ChannelsManager;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.UpdateLicenseFailureResponse;
import io.lornelix.server.net.message.UpdateLicenseRequest;
import io.lornelix.server.net.message.UpdateLicenseSuccessResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;

import java.util.Map;
import java.util.Optional;

/**
 * <ol>
 * <li>For each connected node, send {@link UpdateLicenseRequest}.</li>
 * <li>Each node must reply with one {@link UpdateLicenseSuccessResponse} or {@link UpdateLicenseFailureResponse}
 * message.</li>
 * <li>Wait for all responses until the timeout is reached.</li>
 * <li>Return an {@link UpdateLicenseResult} holding an error message if a response is missing or if at least one
 * node failed.</li>
 * </ol>
 */
public class UpdateLicenseMasterOperation {
    /**
     * Maximum time, in milliseconds, to wait for all node replies.
     */
    private static final long TIMEOUT_MILLI = 30000;

    public static UpdateLicenseResult updateLicense(String licenseContent) throws InterruptedException {
        UpdateLicenseContext context = UpdateLicenseContexts.createContext();
        try {
            int sentRequests = sendUpdateLicenseRequest(licenseContent, context);
            // The count is set after sending. Results that arrive before this line are already in
            // the map and are still counted by the wait.
            context.setSentRequests(sentRequests);

            context.waitForResponses(TIMEOUT_MILLI);

            String errorMessage = computeErrorMessage(context);

            // persisted is true exactly when no overall error was computed. The per-node map
            // passed here is the context's own map reference.
            return new UpdateLicenseResult(errorMessage, null == errorMessage, context.nodeResults());
        } finally {
            UpdateLicenseContexts.removeContext(context);
        }
    }

    private static int sendUpdateLicenseRequest(String licenseContent, UpdateLicenseContext context) {
        UpdateLicenseRequest request = UpdateLicenseRequest.newBuilder()
                .setUpdateLicenseRequestId(context.id())
                .setLicenseContent(licenseContent)
                .build();

        // The map size is taken as the number of sent requests whether or not each send succeeds,
        // because a failed send still adds a result for its address.
        Map<String, Channel> channelsByAddress = ChannelsManager.instance().channelsByAddress();
        channelsByAddress.forEach(
                (nodeAddress, channel) -> sendUpdateLicenseRequest(context, request, channel, nodeAddress));
        return channelsByAddress.size();
    }

    private static void sendUpdateLicenseRequest(UpdateLicenseContext context, UpdateLicenseRequest request,
            Channel channel, String nodeAddress) {
        ChannelFutureListener channelFutureListener = ChannelFutureUtils.doOnError(() -> onSendError(nodeAddress,
                context));
        NetworkService.instance().send(channel, request, channelFutureListener);
    }

    private static void onSendError(String nodeAddress, UpdateLicenseContext context) {
        context.failureResponseReceived(nodeAddress, "Unable to send license to node.");
    }

    private static String computeErrorMessage(UpdateLicenseContext context) {
        Map<String, UpdateLicenseNodeResult> nodeResults = context.nodeResults();
        // A missing reply takes priority over node failures. For example, 3 sent and 2 results
        // gives the acknowledgement message even if one of those 2 failed.
        if (context.sentRequests() > nodeResults.size()) {
            return "License update acknowledgement was not received for all nodes.";
        }
        // Any result with an error message, whether it came from the node or from a failed send,
        // makes the whole update fail.
        boolean hasError = nodeResults.values().stream()
                .map(UpdateLicenseNodeResult::errorMessage)
                .anyMatch(Optional::isPresent);
        if (hasError) {
            return "License update failed for at least one node.";
        } else {
            return null;
        }
    }

    @NetMessageHandler
    public static void handleUpdateLicenseSuccessResponse(int nodeId, UpdateLicenseSuccessResponse response) {
        // An id with no registered context, such as one removed after the wait ended, is ignored.
        UpdateLicenseContexts.getContext(response.getUpdateLicenseRequestId()).ifPresent(
                context -> context.successResponseReceived(response.getNodeAddress()));
    }

    @NetMessageHandler
    public static void handleUpdateLicenseFailureResponse(int nodeId, UpdateLicenseFailureResponse response) {
        UpdateLicenseContexts.getContext(response.getUpdateLicenseRequestId()).ifPresent(
                context -> context.failureResponseReceived(response.getNodeAddress(), response.getErrorMessage()));
    }

}
