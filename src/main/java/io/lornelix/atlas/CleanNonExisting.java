/*
 * Removes hive_db entities of the Indexima cluster from Atlas, with their hive_table entities,
 * when the warehouse no longer holds them. run gathers every schema header with a paged faceted
 * search, then for each schema fetches its tables with a paged DSL query and asks the warehouse
 * whether the schema or table still exists. GUIDs of missing entities collect in one list that is
 * deleted in a single call at the end. Any AtlasServiceException aborts the whole run after
 * logging, so a failure midway deletes nothing.
 */
package io.lornelix.atlas;

import java.util.ArrayList;
import java.util.List;

import org.apache.atlas.AtlasClientV2;
import org.apache.atlas.AtlasServiceException;
import org.apache.atlas.model.discovery.AtlasSearchResult;
import org.apache.atlas.model.discovery.SearchParameters;
import org.apache.atlas.model.instance.AtlasEntityHeader;
import org.apache.atlas.model.instance.EntityMutationResponse;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CleanNonExisting {

	private static final Logger LOGGER = LogManager.getLogger(CleanNonExisting.class);

	/**
	 * Page size for both searches; a loop stops at the first page shorter than this. For example,
	 * 25000 schemas give pages of 10000, 10000 and 5000, while exactly 20000 needs a third, empty
	 * request.
	 */
	private static final int PAGE_LIMIT = 10000;

	private final AtlasClientV2 atlasClient;
	private final IndeximaWarehouse warehouse;

	public CleanNonExisting(final AtlasClientV2 atlasClient, final IndeximaWarehouse warehouse) {
		this.atlasClient = atlasClient;
		this.warehouse = warehouse;
	}
	
	public void run() {
		try {
			List<String> guidsToDelete = new ArrayList<>();
			List<AtlasEntityHeader> list = getAllSchemas();
			for(AtlasEntityHeader schema: list) {
				checkSchema(schema, guidsToDelete);
			}
			// One batch delete covers every collected GUID, and it is issued even when the list is
			// empty.
			EntityMutationResponse response = atlasClient.deleteEntitiesByGuids(guidsToDelete);
			LOGGER.info("Delete GUID response received " + response);
		} catch (AtlasServiceException ex) {
			LOGGER.error("Fail retrieving schemas in Atlas", ex);
		}
	}

	private void checkSchema(final AtlasEntityHeader entity, final List<String> guidsToDelete)
			throws AtlasServiceException {
		String schemaGuid = entity.getGuid();
		// The name attribute must be present, because toString on a missing value throws
		// NullPointerException, which run does not catch.
		String schemaName = entity.getAttribute(Constants.ATTRIBUTE_NAME).toString();
		
		// Tables are fetched before the existence check because a removed schema also takes all
		// its tables with it.
		List<AtlasEntityHeader> tables = getAllTables(schemaName);
		if (warehouse.existSchema(schemaName)) {
			for(AtlasEntityHeader table: tables) {
				checkTable(schemaName, table, guidsToDelete);
			}
		} else {
			LOGGER.info(String.format("Add schema '%s' to cleanup list.", schemaName));
			guidsToDelete.add(schemaGuid);
			// The schema is gone, so its tables are queued without checking each one in the
			// warehouse.
			tables.stream().map(h -> h.getGuid()).forEach(g -> guidsToDelete.add(g));
		}
	}

	private void checkTable(final String schemaName, final AtlasEntityHeader entity, final List<String> guidsToDelete)
			throws AtlasServiceException {
		String tableGuid = entity.getGuid();
		String tableName = entity.getAttribute(Constants.ATTRIBUTE_NAME).toString();
		
		// A table is kept only if the warehouse reports it under this same schema name.
		if (!warehouse.existTable(schemaName, tableName)) {
			LOGGER.info(String.format("Add table '%s.%s' to cleanup list.", schemaName, tableName));
			guidsToDelete.add(tableGuid);
		}
	}

	private List<AtlasEntityHeader> getAllSchemas() throws AtlasServiceException {
		List<AtlasEntityHeader> entities = new ArrayList<AtlasEntityHeader>();
		SearchParameters sp = new SearchParameters();
		// Restricts the search to hive_db entities whose clusterName equals the cluster namespace,
		// so databases of other clusters are never queued.
		sp.setTypeName(Constants.HIVE_TYPE_DB);
		SearchParameters.FilterCriteria fc = new SearchParameters.FilterCriteria();
		fc.setAttributeName(Constants.ATTRIBUTE_CLUSTER);
		fc.setAttributeValue(Entities.clusterNamespace);
		fc.setOperator(SearchParameters.Operator.EQ);
	
		sp.setEntityFilters(fc);
        int i = 0;
        while (true) {
            // Offset advances by whole pages: page index 2 starts at 20000.
            int offset = PAGE_LIMIT * i;
            
            sp.setLimit(PAGE_LIMIT);
            sp.setOffset(offset);

            AtlasSearchResult searchResult = atlasClient.facetedSearch(sp);
            // A null result or null entity list counts as zero entries, which also ends the loop.
            List<AtlasEntityHeader> entityHeaders = searchResult == null ? null : searchResult.getEntities();
            int dbCount = entityHeaders == null ? 0 : entityHeaders.size();

            if (dbCount > 0) {
                entities.addAll(entityHeaders);
            }

            if (dbCount < PAGE_LIMIT) { // last page
                break;
            }

            i++;
        }
        return entities;
	}

	
	private List<AtlasEntityHeader> getAllTables(String schema) throws AtlasServiceException {
		List<AtlasEntityHeader> entities = new ArrayList<AtlasEntityHeader>();

        int i = 0;
        while (true) {
            int offset = PAGE_LIMIT * i;
            
            // Matches qualified names of the form "schema.<anything>@Indexima", the format
            // Entities builds for tables, with '*' as the LIKE wildcard.
            String query = "FROM hive_table WHERE qualifiedName LIKE '" + schema + ".*@" + Entities.clusterNamespace + "'";
            // Limit and offset are passed as search parameters, not written into the query text.
            AtlasSearchResult searchResult = atlasClient.dslSearchWithParams(query, PAGE_LIMIT, offset);
            List<AtlasEntityHeader> entityHeaders = searchResult == null ? null : searchResult.getEntities();
            int tableCount = entityHeaders == null ? 0 : entityHeaders.size();

            if (tableCount > 0) {
                entities.addAll(entityHeaders);
            }

            if (tableCount < PAGE_LIMIT) { // last page
                break;
            }

            i++;
        }
        return entities;
	}
	
}
