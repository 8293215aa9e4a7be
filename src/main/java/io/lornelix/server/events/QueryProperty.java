package io.lornelix.server.events;

/**
 * Properties a query record carries. The trailing comment gives the type of value stored under
 * each one.
 */
public enum QueryProperty {
    UNIQUE_ID, // int
    SUB_ID, // int
    REQUEST_ID, // int
    SCHEMA, // String
    TABLE, // String
    TEMP_TABLE, // String maybe many
    STATEMENT, // String
    SUBMITTED_TASK, // long
    FINISHED_TASK, // long
    DURATION_TIME, // long
    REQUEST_INITIALIZATION_TIME, //long
    TIME_START, //long
    ERROR, // maybe many
    WARNING, // String
    KILLED, // boolean
    LOADED, // boolean
    RESULTS, // int
    USER, // String
    IP, // String
    RUNNING, // boolean
    QUERY_EVICTIONS, // int
    REQUEST_EVICTIONS, // int
    MAX_WORKER_MEMORY, // long
    MASTER_MEMORY, // long
    RESULTSET_SIZE, // long
    DISK_USAGE, // long
    READ_LINES_FROM_BUCKETS, // long
    PENDING_QUEUE_START_TIME, // long
    PENDING_QUEUE_END_TIME, //long
    OPERATION, // string
    SUB_OPERATION, // string
    CACHED, // boolean
    DELEGATE, // boolean
    INDEX_INFORMATION, // IndexInformation
    SUB_INDEX_INFORMATION, // Multiple IndexInformation
    EXTERNAL_INFORMATION, // ExternalInformation
    LOAD_STATUS, // AddFactoryLoadStatus
    ADD_INDEX_STATUS, // AddIndexStatus
    PENDING_DURATION_TIME, // long
    PENDING, // boolean
    HAS_SPILL, // boolean
    FREEZE_DURATION, // long
    FREEZING, // boolean
    BIG_INDEX // boolean
}
