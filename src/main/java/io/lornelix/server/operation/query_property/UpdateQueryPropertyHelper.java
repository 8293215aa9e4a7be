/*
 * Converts one query property and its value into an UpdateQueryProperty message entry, for the
 * master operation to send to the other nodes. The property's enum ordinal becomes the property
 * id, and the value's runtime type decides which payload is filled. The payloads are load status,
 * add-index status, index information, external information, or plain text for anything else.
 * UpdateQueryPropertyNodeOperation reads the id and the matching payload back, so the two classes
 * must stay in step.
 */
package io.lornelix.server.operation.query_property;

import io.lornelix.server.events.AddIndexStatus;
import io.lornelix.server.events.LoadStatus;
import io.lornelix.server.events.QueryExternalInformation;
import io.lornelix.server.events.QueryIndexInformation;
import io.lornelix.server.events.QueryProperty;
import io.lornelix.server.net.message.UpdateQueryPropertiesNotification;

import java.util.Objects;

/**
 * Utility class to build UpdateQueryProperty messages from a QueryProperty and its value.
 */
class UpdateQueryPropertyHelper {

    private UpdateQueryPropertyHelper() {
        // utility class
    }

    /**
     * Only one payload is set per entry. It is picked by the first matching instanceof test, not
     * by the property, so the receiver's switch on the property id must expect the same payload.
     */
    static UpdateQueryPropertiesNotification.UpdateQueryProperty buildUpdateQueryProperty(QueryProperty queryProperty, Object value) {

        // The ordinal is used as the id, and the receiver looks it up in
        // QueryInfo.QUERY_PROPERTY_VALUES by position, so both sides depend on the same enum
        // order.
        UpdateQueryPropertiesNotification.UpdateQueryProperty.Builder builder = UpdateQueryPropertiesNotification.UpdateQueryProperty.newBuilder()
                .setPropertyId(queryProperty.ordinal());

        // A null value matches none of the instanceof tests and falls through to the string
        // branch.
        if (value instanceof LoadStatus) {
            LoadStatus loadStatus = (LoadStatus) value;
            UpdateQueryPropertiesNotification.LoadStatusValue loadStatusValue = UpdateQueryPropertiesNotification.LoadStatusValue.newBuilder()
                    .setCurrentFileSizeProcessed(loadStatus.getLoadProgression())
                    .setTotalFileSize(loadStatus.getTotalLoadProgression())
                    .setTotalInsert(loadStatus.getTotalInsert())
                    .setTotalError(loadStatus.getTotalError())
                    .build();
            return builder.setLoadStatusValue(loadStatusValue).build();
        } else if (value instanceof AddIndexStatus) {
            AddIndexStatus addIndexStatus = (AddIndexStatus) value;
            UpdateQueryPropertiesNotification.AddIndexStatusValue addIndexStatusValue = UpdateQueryPropertiesNotification.AddIndexStatusValue
                    .newBuilder()
                    .setTotalInsert(addIndexStatus.getTotalInsert())
                    .setTotalLines(addIndexStatus.getTotalLines())
                    .build();
            return builder.setAddIndexStatusValue(addIndexStatusValue).build();
        } else if (value instanceof QueryIndexInformation) {
            QueryIndexInformation queryIndexInformation = (QueryIndexInformation) value;
            // A null table name is sent as the empty string, so the receiver rebuilds it as ""
            // rather than null.
            UpdateQueryPropertiesNotification.IndexInformationValue indexInformationValue = UpdateQueryPropertiesNotification.IndexInformationValue
                    .newBuilder()
                    .setTableName(Objects.toString(queryIndexInformation.getTableName(), ""))
                    .setVTableName(queryIndexInformation.getVTableName())
                    .addAllHitDims(queryIndexInformation.getHitDims())
                    .addAllHitCols(queryIndexInformation.getHitCols())
                    .setComputedJoins(queryIndexInformation.getComputedJoins())
                    .build();
            return builder.setIndexInformationValue(indexInformationValue).build();
        } else if (value instanceof QueryExternalInformation) {
           QueryExternalInformation queryExternalInformation = (QueryExternalInformation) value;
           UpdateQueryPropertiesNotification.ExternalInformationValue.Builder valueBuilder = UpdateQueryPropertiesNotification.ExternalInformationValue
                   .newBuilder()
                   .setJdbcTableName(queryExternalInformation.getJdbcTableName())
                   .setDialect(queryExternalInformation.getDialect())
                   .setDuration(queryExternalInformation.getDuration())
                   .setNbRowsFetched(queryExternalInformation.getNbRowsFetched())
                   .setQueryExecutionDuration(queryExternalInformation.getQueryExecutionDuration());

            // The error field is left unset when there is no error, so the receiver's hasError
            // check can turn it back into null.
            if (null != queryExternalInformation.getError()) valueBuilder.setError(queryExternalInformation.getError());

           return builder.setExternalInformationValue(valueBuilder.build()).build();
        } else {
            // Fallback for every other value, sent as text. For example, Integer 42 becomes "42",
            // and a null value becomes "null".
            return builder.setStringValue(String.valueOf(value)).build();
        }
    }

}
