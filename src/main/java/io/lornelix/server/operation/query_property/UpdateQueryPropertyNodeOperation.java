/*
 * Applies property updates sent by the master node to the local QueryInfo of a query. The network
 * handler queues the work on the node pool. There, execute finds or creates the QueryInfo keyed by
 * request and sub-request id, recording the master node id, and handles each entry of the
 * notification in turn. Each entry's property id selects a decoder that checks the expected
 * payload is present and rebuilds the event object written by UpdateQueryPropertyHelper. A missing
 * payload only logs a warning and skips that entry; the other entries are still applied.
 */
package io.lornelix.server.operation.query_property;

import io.lornelix.server.NodeServer;
import io.lornelix.server.events.AddIndexStatus;
import io.lornelix.server.events.DefaultAddIndexStatus;
import io.lornelix.server.events.LoadStatus;
import io.lornelix.server.events.QueryExternalInformation;
import io.lornelix.server.events.QueryIndexInformation;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.events.QueryList;
import io.lornelix.server.events.QueryProperty;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.UpdateQueryPropertiesNotification;

import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.roaringbitmap.RoaringBitmap;

/**
 * Node operation to update {@link QueryInfo} object.
 */
public class UpdateQueryPropertyNodeOperation {

    private static final Logger LOGGER = LogManager.getLogger(UpdateQueryPropertyNodeOperation.class);

    /**
     * Apply the update received from the master node on the node pool.
     *
     * @param masterNodeId identifier of the current master node.
     * @param notification containing information relative to the query information to update.
     */
    @NetMessageHandler
    public static void asyncExecute(int masterNodeId, UpdateQueryPropertiesNotification notification) {
        // The update is applied on the node pool instead of inside the handler call itself.
        NodeServer.executeOnPool(() -> execute(masterNodeId, notification));
    }

    /**
     * Apply the update received from the master node to the local query information.
     *
     * @param masterNodeId identifier of the current master node.
     * @param notification containing information relative to the query information to update.
     */
    public static void execute(int masterNodeId, UpdateQueryPropertiesNotification notification) {
        QueryList.QueryIdentifier queryIdentifier = new QueryList.QueryIdentifier(notification.getRequestUniqueId(), notification.getSubRequestId());
        // createIfAbsent means the first update for a query creates its local QueryInfo and later
        // updates reuse it, so updates need no prior registration step.
        QueryInfo queryInfo = QueryList.getCurrent().createIfAbsent(queryIdentifier, masterNodeId);

        // Entries are applied one by one in the order the master listed them in the notification.
        notification.getUpdateQueryPropertiesList().forEach(
                updateQueryProperty -> processUpdateQueryProperty(queryInfo, updateQueryProperty)
        );
    }

    private static void processUpdateQueryProperty(QueryInfo queryInfo, UpdateQueryPropertiesNotification.UpdateQueryProperty updateQueryProperty) {
        // The id is a position in this array. An id outside its bounds throws
        // ArrayIndexOutOfBoundsException, and the entries after it in the same notification are
        // not applied.
        QueryProperty queryProperty = QueryInfo.QUERY_PROPERTY_VALUES[updateQueryProperty.getPropertyId()];

        // Five properties carry a structured payload. Every other property is expected to carry
        // the text form produced by the helper's fallback branch.
        switch (queryProperty) {
            case LOAD_STATUS:
                processLoadStatus(queryInfo, updateQueryProperty);
                break;
            case ADD_INDEX_STATUS:
                processAddIndexStatus(queryInfo, updateQueryProperty);
                break;
            case INDEX_INFORMATION:
                processIndexInformation(queryInfo, updateQueryProperty);
                break;
            // Sub-index information uses the same IndexInformationValue payload as
            // INDEX_INFORMATION. Only the way it is stored on QueryInfo differs.
            case SUB_INDEX_INFORMATION:
                processSubIndexInformation(queryInfo, updateQueryProperty);
                break;
            case EXTERNAL_INFORMATION:
                processExternalInformation(queryInfo, updateQueryProperty);
                break;
            // Covers any property without its own case. A value sent this way is stored as the
            // text the helper produced, never as the original object.
            default:
                processStringValue(queryInfo, queryProperty, updateQueryProperty);
        }
    }

    private static void processLoadStatus(QueryInfo queryInfo, UpdateQueryPropertiesNotification.UpdateQueryProperty updateQueryProperty) {
        // Without the expected payload the entry is logged and QueryInfo is left unchanged for
        // this property.
        if (!updateQueryProperty.hasLoadStatusValue()) {
            LOGGER.warn("Unable to process query-info update for query {}:{}, LoadStatusValue expected but not found.",
                    queryInfo.getUniqueId(), queryInfo.getSubId());
        } else {
            UpdateQueryPropertiesNotification.LoadStatusValue loadStatusValue = updateQueryProperty.getLoadStatusValue();
            // Constructor arguments follow the order the helper read them: processed size, total
            // size, inserts, errors.
            LoadStatus loadStatus = new LoadStatus(loadStatusValue.getCurrentFileSizeProcessed(), loadStatusValue.getTotalFileSize(),
                    loadStatusValue.getTotalInsert(), loadStatusValue.getTotalError());

            queryInfo.setLoadStatus(loadStatus);
        }
    }

    private static void processAddIndexStatus(QueryInfo queryInfo, UpdateQueryPropertiesNotification.UpdateQueryProperty updateQueryProperty) {
        if (!updateQueryProperty.hasAddIndexStatusValue()) {
            LOGGER.warn("Unable to process query-info update for query {}:{}, AddIndexStatusValue expected but not found.",
                    queryInfo.getUniqueId(), queryInfo.getSubId());
        } else {
            UpdateQueryPropertiesNotification.AddIndexStatusValue addIndexStatusValue = updateQueryProperty.getAddIndexStatusValue();
            // The interface value is rebuilt as a DefaultAddIndexStatus from the two counters the
            // helper sent.
            AddIndexStatus addIndexStatus = new DefaultAddIndexStatus(addIndexStatusValue.getTotalInsert(), addIndexStatusValue.getTotalLines());

            queryInfo.setAddIndexStatus(addIndexStatus);
        }
    }

    private static void processIndexInformation(QueryInfo queryInfo, UpdateQueryPropertiesNotification.UpdateQueryProperty updateQueryProperty) {
        if (!updateQueryProperty.hasIndexInformationValue()) {
            LOGGER.warn("Unable to process query-info update for query {}:{}, IndexInformationValue expected but not found.",
                    queryInfo.getUniqueId(), queryInfo.getSubId());
            return;
        }

        QueryIndexInformation queryIndexInformation = readQueryIndexInformation(updateQueryProperty);
        // The decoded index information is passed to setIndexInformation.
        queryInfo.setIndexInformation(queryIndexInformation);
    }

    private static void processSubIndexInformation(QueryInfo queryInfo, UpdateQueryPropertiesNotification.UpdateQueryProperty updateQueryProperty) {
        if (!updateQueryProperty.hasIndexInformationValue()) {
            LOGGER.warn("Unable to process query-info update for query {}:{}, IndexInformationValue expected but not found.",
                    queryInfo.getUniqueId(), queryInfo.getSubId());
            return;
        }

        QueryIndexInformation queryIndexInformation = readQueryIndexInformation(updateQueryProperty);
        // The decoded information is passed to addSubIndexInformation, unlike INDEX_INFORMATION,
        // which goes through setIndexInformation.
        queryInfo.addSubIndexInformation(queryIndexInformation);
    }

    /**
     * Shared by both index-information cases. The table name comes back as "" when the helper
     * received null.
     */
    private static QueryIndexInformation readQueryIndexInformation(UpdateQueryPropertiesNotification.UpdateQueryProperty updateQueryProperty) {
        UpdateQueryPropertiesNotification.IndexInformationValue indexInformationValue = updateQueryProperty.getIndexInformationValue();
        // Hit dims and hit cols arrive as integer lists and are turned back into bitmaps. The
        // computed-joins value is passed through unchanged.
        return new QueryIndexInformation(indexInformationValue.getTableName(), indexInformationValue.getVTableName(),
                toRoaringBitmap(indexInformationValue.getHitDimsList()), toRoaringBitmap(indexInformationValue.getHitColsList()),
                indexInformationValue.getComputedJoins());
    }

    /**
     * Adds each integer to a new bitmap. Duplicates collapse and input order is lost: for example,
     * [3, 1, 3] gives the set {1, 3}, and an empty list gives an empty bitmap.
     */
    private static RoaringBitmap toRoaringBitmap(Collection<Integer> integers) {
        RoaringBitmap roaringBitmap = new RoaringBitmap();
        integers.forEach(roaringBitmap::add);
        return roaringBitmap;
    }

    private static void processExternalInformation(QueryInfo queryInfo, UpdateQueryPropertiesNotification.UpdateQueryProperty updateQueryProperty) {
        if (!updateQueryProperty.hasExternalInformationValue()) {
            LOGGER.warn("Unable to process query-info update for query {}:{}, ExternalInformationValue expected but not found.",
                    queryInfo.getUniqueId(), queryInfo.getSubId());
        } else {
            UpdateQueryPropertiesNotification.ExternalInformationValue externalInformationValue = updateQueryProperty.getExternalInformationValue();
            QueryExternalInformation queryExternalInformation =
                    new QueryExternalInformation(
                            externalInformationValue.getJdbcTableName(), externalInformationValue.getDialect(),
                            externalInformationValue.getDuration(), externalInformationValue.getNbRowsFetched(),
                            externalInformationValue.getQueryExecutionDuration(),
                            externalInformationValue.hasError() ? externalInformationValue.getError() : null);
            queryInfo.setExternalInformation(queryExternalInformation);
        }
    }

    private static void processStringValue(QueryInfo queryInfo, QueryProperty queryProperty, UpdateQueryPropertiesNotification.UpdateQueryProperty updateQueryProperty) {
        // Without a string payload the entry is logged and skipped, leaving the current value of
        // this property as it was.
        if (!updateQueryProperty.hasStringValue()) {
            LOGGER.warn("Unable to process query-info update for query {}:{}, StringValue expected but not found.",
                    queryInfo.getUniqueId(), queryInfo.getSubId());
        } else {
            // The property receives the transmitted text, for example "42" when the master's value
            // was Integer 42.
            queryInfo.setQueryProperty(queryProperty, updateQueryProperty.getStringValue());
        }
    }

}
