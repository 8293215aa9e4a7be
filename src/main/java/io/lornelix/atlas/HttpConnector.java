/*
 * Publishes schema, table, view and column metadata to Apache Atlas through an AtlasClientV2, as
 * hive_db entities for schemas and hive_table entities for tables and views. Each create method
 * first looks the entity up by qualifiedName. If it exists, it sends an update only when Entities
 * returns a changed copy. Otherwise it builds a new entity, creates it, copies the returned GUID
 * onto it, and then creates a DDL entity from it. The resulting entity is passed to the shared
 * Entities instance with add, and tables and views then send all their columns in one batch.
 */
package io.lornelix.atlas;

import com.sun.jersey.api.client.ClientResponse;

import io.lornelix.model.IColumn;
import io.lornelix.model.ISchema;
import io.lornelix.model.ITable;
import io.lornelix.model.IView;

import java.util.Collections;
import java.util.Optional;

import org.apache.atlas.AtlasClientV2;
import org.apache.atlas.AtlasServiceException;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasEntity.AtlasEntitiesWithExtInfo;
import org.apache.atlas.model.instance.AtlasEntity.AtlasEntityWithExtInfo;
import org.apache.atlas.model.instance.EntityMutationResponse;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpConnector {

	private static final Logger LOGGER = LogManager.getLogger(HttpConnector.class);

	/**
	 * Shared by every method here: it builds entities and qualified names, its
	 * getKnownSchema/getKnownTable are asked before any remote find, and add is called after each
	 * create or update.
	 */
	private final Entities entities = new Entities();

	private final AtlasClientV2 atlasClient;

	public HttpConnector(final AtlasClientV2 client) {
		this.atlasClient = client;
	}

	public void disconnect() {
		atlasClient.close();
	}

	/**
	 * Copies the GUID of the first created entity back onto the caller's object, so that DDL and
	 * column entities built from it afterwards carry it. If the response reports no created
	 * entity, this throws IllegalArgumentException, which stops the caller before any DDL or
	 * column request is sent.
	 */
	private void createEntity(final AtlasEntity atlasEntity, final String qualifiedName) throws AtlasServiceException {
		final AtlasEntityWithExtInfo entity = new AtlasEntityWithExtInfo();
		entity.setEntity(atlasEntity);

		final EntityMutationResponse response = atlasClient.createEntity(entity);
		LOGGER.info("Response received " + response);
		if (response.getFirstEntityCreated() != null) {
			atlasEntity.setGuid(response.getFirstEntityCreated().getGuid());
		} else {
			throw new IllegalArgumentException(String.format("No entity created for %s", qualifiedName));
		}
	}

	/**
	 * Unlike createEntity, a response with no updated entity only logs a warning, and the caller
	 * goes on with the previously fetched entity.
	 */
	private void updateEntity(final AtlasEntity atlasEntity, final String qualifiedName) throws AtlasServiceException {
		final AtlasEntityWithExtInfo entity = new AtlasEntityWithExtInfo();
		entity.setEntity(atlasEntity);

		final EntityMutationResponse response = atlasClient.updateEntity(entity);
		LOGGER.info("Response received " + response);
		if (response.getFirstEntityUpdated() != null) {
			atlasEntity.setGuid(response.getFirstEntityUpdated().getGuid());
		} else {
			LOGGER.warn(String.format("No entity update for %s", qualifiedName));
		}
	}

	public void createSchema(final ISchema schema, final IAtlasProperties properties) throws AtlasServiceException {
		AtlasEntity db = null;
		// checkExist turns a 404 into null, and that null is what selects the creation branch;
		// other lookup failures propagate.
		final AtlasEntityWithExtInfo previous = checkExist(schema);
		if (previous != null) {
			LOGGER.info(String.format("[ATLAS] Notify schema update for %s", entities.getQualifiedName(schema)));
			Optional<AtlasEntity> updated = entities.updateEntity(schema, properties, previous.getEntity());
			if (updated.isPresent()) {
				updateEntity(updated.get(), entities.getQualifiedName(schema));
			}
			// On the update path, db is the entity fetched from Atlas, not the updated copy. No
			// DDL entity is sent for an update.
			db = previous.getEntity();
		} else {
			LOGGER.info(String.format("[ATLAS] Notify schema creation for %s", entities.getQualifiedName(schema)));
			db = entities.createEntity(schema, properties);
			createEntity(db, entities.getQualifiedName(schema));
			// Runs only after createEntity has stored the new GUID on db, because db is the parent
			// given to the DDL entity.
			createSchemaDDL(schema, properties, db);
		}
		// Done on both branches, so dropSchema and table or view creation can get this schema from
		// getKnownSchema.
		entities.add(schema, db);
	}

	/**
	 * The response is only logged. No GUID is kept, and only exceptions from the client signal
	 * failure.
	 */
	public void createSchemaDDL(final ISchema schema, final IAtlasProperties properties, final AtlasEntity atlasSchema)
			throws AtlasServiceException {
		final AtlasEntity db = entities.createEntityDDL(schema, properties, atlasSchema);
		final AtlasEntityWithExtInfo entity = new AtlasEntityWithExtInfo();
		entity.setEntity(db);

		final EntityMutationResponse response = atlasClient.createEntity(entity);
		LOGGER.info("Response received " + response);
	}

	public void dropSchema(final ISchema schema) throws AtlasServiceException {
		LOGGER.info(String.format("[ATLAS] Notify schema deletion for %s", entities.getQualifiedName(schema)));
		// A schema not known to entities is fetched by find, which throws IllegalArgumentException
		// if Atlas has no such hive_db, so no delete is sent.
		AtlasEntity schemaEntity = entities.getKnownSchema(schema);
		if (schemaEntity == null) {
			schemaEntity = find(schema).getEntity();
		}

		final EntityMutationResponse response = atlasClient.deleteEntityByGuid(schemaEntity.getGuid());
		LOGGER.info("Response received " + response);
		// Marking the known entity DELETED is what makes createTable and createView look the
		// schema up again instead of reusing this GUID.
		schemaEntity.setStatus(AtlasEntity.Status.DELETED);
	}

	public void createTable(final ITable table, final IAtlasProperties properties) throws AtlasServiceException {
		AtlasEntity tbl;
		final AtlasEntityWithExtInfo previous = checkExist(table);
		if (previous != null) {
			LOGGER.info(String.format("[ATLAS] Notify table update for %s", entities.getQualifiedName(table)));
			Optional<AtlasEntity> updated = entities.updateEntity(table, properties, previous.getEntity());
			if (updated.isPresent()) {
				updateEntity(updated.get(), entities.getQualifiedName(table));
			} else {
				LOGGER.info(String.format("[ATLAS] No need to update for %s", entities.getQualifiedName(table)));
			}
			// tbl is the entity fetched from Atlas, whose GUID is the one the columns below attach
			// to.
			tbl = previous.getEntity();
		} else {
			LOGGER.info(String.format("[ATLAS] Notify table creation for %s", entities.getQualifiedName(table)));
			// A new table needs its schema entity. A schema that is not cached, or was dropped, is
			// looked up, and an unknown one makes find throw before anything is created.
			AtlasEntity schemaEntity = entities.getKnownSchema(table.getSchema());
			if (schemaEntity == null || schemaEntity.getStatus() == AtlasEntity.Status.DELETED) {
				schemaEntity = find(table.getSchema()).getEntity();
			}
			tbl = entities.createEntity(table, properties, schemaEntity);
			createEntity(tbl, entities.getQualifiedName(table));
			createTableDDL(table, properties, tbl);
		}
		entities.add(table, tbl);
		// Columns are sent on both paths, so an update also resends every column. tbl must already
		// carry a GUID, either from createEntity or from the lookup.
		createColumns(tbl, table);
	}

	/**
	 * Mirrors createTable. A view is passed wherever an ITable is expected, so it is looked up,
	 * created, given DDL and dropped as a hive_table.
	 */
	public void createView(final IView view, final IAtlasProperties properties) throws AtlasServiceException {
		AtlasEntity tbl;
		final AtlasEntityWithExtInfo previous = checkExist(view);
		if (previous != null) {
			LOGGER.info(String.format("[ATLAS] Notify view update for %s", entities.getQualifiedName(view)));
			Optional<AtlasEntity> updated = entities.updateEntity(view, properties, previous.getEntity());
			if (updated.isPresent()) {
				updateEntity(updated.get(), entities.getQualifiedName(view));
			} else {
				LOGGER.info(String.format("[ATLAS] No need to update for %s", entities.getQualifiedName(view)));
			}
			tbl = previous.getEntity();
		} else {
			LOGGER.info(String.format("[ATLAS] Notify view creation for %s", entities.getQualifiedName(view)));
			// Same schema resolution as createTable: a missing or DELETED schema is fetched again,
			// and an unknown one throws before anything is created.
			AtlasEntity schemaEntity = entities.getKnownSchema(view.getSchema());
			if (schemaEntity == null || schemaEntity.getStatus() == AtlasEntity.Status.DELETED) {
				schemaEntity = find(view.getSchema()).getEntity();
			}
			tbl = entities.createEntity(view, properties, schemaEntity);
			createEntity(tbl, entities.getQualifiedName(view));
			createTableDDL(view, properties, tbl);
		}
		entities.add(view, tbl);
		createColumns(tbl, view);
	}

	/**
	 * Used for both tables and views. The response is only logged.
	 */
	public void createTableDDL(final ITable table, final IAtlasProperties properties, final AtlasEntity atlasTable)
			throws AtlasServiceException {
		final AtlasEntity tableDdl = entities.createEntityDDL(table, properties, atlasTable);
		final AtlasEntityWithExtInfo entity = new AtlasEntityWithExtInfo();
		entity.setEntity(tableDdl);

		final EntityMutationResponse response = atlasClient.createEntity(entity);
		LOGGER.info("Response received " + response);
	}

	public void dropTable(final ITable table) throws AtlasServiceException {
		LOGGER.info(String.format("[ATLAS] Notify table deletion for %s", entities.getQualifiedName(table)));
		// Used for views too, through notifyViewDeletion. Unlike dropSchema, the entity's status
		// is left unchanged here.
		AtlasEntity tableEntity = entities.getKnownTable(table);
		if (tableEntity == null) {
			tableEntity = find(table).getEntity();
		}

		final EntityMutationResponse response = atlasClient.deleteEntityByGuid(tableEntity.getGuid());
		LOGGER.info("Response received " + response);
	}

	public void deleteNonExisting(final IndeximaWarehouse warehouse) {
		// Runs synchronously on the calling thread with the same client, and uses the warehouse to
		// decide what still exists.
		CleanNonExisting cleaner = new CleanNonExisting(atlasClient, warehouse);
		cleaner.run();
	}

	/**
	 * All columns go in one createEntities request. A table with three columns gives one request
	 * carrying three entities, and a table with no columns still sends an empty batch.
	 */
	private void createColumns(final AtlasEntity tbl, final ITable table) throws AtlasServiceException {
		final AtlasEntitiesWithExtInfo columns = new AtlasEntitiesWithExtInfo();
		for (final IColumn col : table.columns()) {
			columns.addEntity(createColumn(table, col, tbl));
		}

		final EntityMutationResponse columnReponse = atlasClient.createEntities(columns);
		LOGGER.info("Response received " + columnReponse);
	}

	/**
	 * Only builds the entity and logs. The request is sent by createColumns.
	 */
	private AtlasEntity createColumn(final ITable table, final IColumn column, final AtlasEntity tbl)
			throws AtlasServiceException {
		LOGGER.info(String.format("[ATLAS] Notify column creation for %s", entities.getQualifiedName(column, table)));
		return entities.createEntity(column, table, tbl);
	}

	/**
	 * The find variants pass check=false, so an entity missing in Atlas throws
	 * IllegalArgumentException instead of returning null.
	 */
	private AtlasEntityWithExtInfo find(final ISchema schema) throws AtlasServiceException {
		return findEntity("hive_db", entities.getQualifiedName(schema), false);
	}

	private AtlasEntityWithExtInfo find(final ITable table) throws AtlasServiceException {
		return findEntity("hive_table", entities.getQualifiedName(table), false);
	}

	/**
	 * The checkExist variants pass check=true, so a missing entity yields null, which callers read
	 * as "create it".
	 */
	private AtlasEntityWithExtInfo checkExist(final ISchema schema) throws AtlasServiceException {
		return findEntity("hive_db", entities.getQualifiedName(schema), true);
	}

	private AtlasEntityWithExtInfo checkExist(final ITable table) throws AtlasServiceException {
		return findEntity("hive_table", entities.getQualifiedName(table), true);
	}

	/**
	 * Looks the entity up by its qualifiedName attribute. Only a NOT_FOUND status is handled here;
	 * any other AtlasServiceException is rethrown unchanged.
	 */
	private AtlasEntityWithExtInfo findEntity(final String typeName, final String qualifiedName, final boolean check)
			throws AtlasServiceException {
		AtlasEntityWithExtInfo ret = null;
		try {
			ret = atlasClient.getEntityByAttribute(typeName,
					Collections.singletonMap("qualifiedName", qualifiedName));
		} catch (AtlasServiceException e) {
			if (e.getStatus() == ClientResponse.Status.NOT_FOUND) {
				if (!check) {
					throw new IllegalArgumentException(
							String.format("Unable to retrieve entity %s of type %s", qualifiedName, typeName));
				}
				// else leave ret as null
			} else {
				throw e;
			}
		}

		return ret;
	}

}
