package io.lornelix.atlas;

/**
 * The warehouse as Atlas sees it: tells which schemas and tables still exist, so the entities of
 * dropped ones can be removed from Atlas.
 */
public interface IndeximaWarehouse {

  boolean existSchema(String schemaName);

  boolean existTable(String schemaName, String tableName);
}
