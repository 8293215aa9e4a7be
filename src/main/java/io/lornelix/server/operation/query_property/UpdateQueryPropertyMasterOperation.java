package io.lornelix.server.operation.query_property;

import io.lornelix.server.Client;
import io.lornelix.server.events.QueryChangeEvent;
import io.lornelix.server.events.QueryProperty;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.UpdateQueryPropertiesNotification;
import io.lornelix.server.net.utils.ChannelFutureUtils;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Master operation to send update-query-property notification from master node to all the others.
 */
public class UpdateQueryPropertyMasterOperation {

    private static final Logger LOGGER = LogManager.getLogger(UpdateQueryPropertyMasterOperation.class);

    /**
     * execute the update-query-property notification send to all other nodes.
     *
     * @param requestId the query unique identifier
     * @param subRequestId the query sub identifier
     * @param queryProperty the query property to update
     * @param value the value of the property to update
     */
    public static void execute(int requestId, int subRequestId, QueryProperty queryProperty, Object value) {
        // Wraps a single change so both overloads share one send path.
        QueryChangeEvent queryChangeEvent = new QueryChangeEvent(queryProperty, value);
        List<QueryChangeEvent> queryChangeEvents = Collections.singletonList(queryChangeEvent);
        execute(requestId, subRequestId, queryChangeEvents);
    }

    /**
     * execute the update-query-property notification send to all other nodes.
     *
     * @param requestId the query unique identifier
     * @param subRequestId the query sub identifier
     * @param queryChangeEvents the list of query-properties to update
     */
    public static void execute(int requestId, int subRequestId, List<QueryChangeEvent> queryChangeEvents) {
        // One entry per event, in list order; the receiving node applies them in that same order.
        List<UpdateQueryPropertiesNotification.UpdateQueryProperty> updateQueryProperties = queryChangeEvents.stream()
                .map(event -> UpdateQueryPropertyHelper.buildUpdateQueryProperty(event.getProperty(), event.getValue()))
                .collect(Collectors.toList());

        UpdateQueryPropertiesNotification notification = UpdateQueryPropertiesNotification.newBuilder()
                .setRequestUniqueId(requestId)
                .setSubRequestId(subRequestId)
                .addAllUpdateQueryProperties(updateQueryProperties)
                .build();

        // Every node except this one receives the notification.
        int localNodeId = Client.get().getNodeIdentifier();
        // A failed send is only logged, with no retry, so the nodes that missed it keep their
        // previous property values.
        NetworkService.instance().sendToAllNodesButOne(localNodeId, notification,
                ChannelFutureUtils.doOnError(() -> onSendError(requestId, subRequestId, queryChangeEvents)));
    }

    private static void onSendError(int requestId, int subRequestId, List<QueryChangeEvent> queryChangeEvents) {
        // The guard skips building the property list when warnings are disabled.
        if (LOGGER.isWarnEnabled()) {
            List<QueryProperty> queryProperties = queryChangeEvents.stream().map(QueryChangeEvent::getProperty)
                    .collect(Collectors.toList());
            LOGGER.warn("Failed to send update-query-property for query: {}:{} and properties: {}",
                    requestId, subRequestId, queryProperties);
        }
    }

}
