/*
 * Shared keys for talking to Atlas: Hive type names, attribute names and relationship names used
 * by Entities and CleanNonExisting. It also holds the service type and the separator used in DDL
 * qualified names. TableType names are stored as strings in the tableType attribute.
 */
package io.lornelix.atlas;

public class Constants {

	// Apache Atlas constants
	public static final String ATLAS_ENDPOINT = "atlas.rest.address";
	/**
	 * Written as the serviceType attribute of every DDL entity built by Entities.
	 */
	public static final String SERVICE_TYPE = "indexima";
	/**
	 * Separates cluster namespace from creation time in DDL qualified names, e.g.
	 * "sales@Indexima:12345".
	 */
	public static final char QNAME_SEP_PROCESS = ':';

	// Hive constants
	public static final String HIVE_TYPE_DB = "hive_db";
	public static final String HIVE_TYPE_TABLE = "hive_table";
	public static final String HIVE_TYPE_COLUMN = "hive_column";
	public static final String HIVE_DB_DDL = "hive_db_ddl";
	public static final String HIVE_TABLE_DDL = "hive_table_ddl";

	public static final String ATTRIBUTE_QUALIFIED_NAME = "qualifiedName";
	public static final String ATTRIBUTE_NAME = "name";
	public static final String ATTRIBUTE_DESCRIPTION = "description";
	public static final String ATTRIBUTE_OWNER = "owner";
	public static final String ATTRIBUTE_DB = "db";
	public static final String ATTRIBUTE_TABLE = "table";
	public static final String ATTRIBUTE_TYPE = "type";
	public static final String ATTRIBUTE_TABLE_TYPE = "tableType";
	public static final String ATTRIBUTE_CREATE_TIME = "createTime";
	/**
	 * Set on db, table and column entities and also used as the faceted-search filter when
	 * cleaning up schemas.
	 */
	public static final String ATTRIBUTE_CLUSTER = "clusterName";
	public static final String ATTRIBUTE_EXEC_TIME = "execTime";
	public static final String ATTRIBUTE_USER_NAME = "userName";
	public static final String ATTRIBUTE_QUERY_TEXT = "queryText";
	public static final String ATTRIBUTE_SERVICE_TYPE = "serviceType";
	public static final String ATTRIBUTE_TEMPORARY = "temporary";
	public static final String ATTRIBUTE_VIEW_ORIGINAL_TEXT = "viewOriginalText";
	public static final String ATTRIBUTE_VIEW_EXPANDED_TEXT = "viewExpandedText";
	
	public static final String RELATIONSHIP_HIVE_TABLE_COLUMNS = "hive_table_columns";
	public static final String RELATIONSHIP_HIVE_TABLE_DB = "hive_table_db";
	public static final String RELATIONSHIP_HIVE_DB_DDL_QUERIES = "hive_db_ddl_queries";
	public static final String RELATIONSHIP_HIVE_TABLE_DDL_QUERIES = "hive_table_ddl_queries";

	/**
	 * A constant's name() becomes the tableType attribute value, e.g. "EXTERNAL_TABLE".
	 */
	enum TableType{
		MANAGED_TABLE, EXTERNAL_TABLE, VIRTUAL_VIEW, MATERIALIZED_VIEW;
	}

}
