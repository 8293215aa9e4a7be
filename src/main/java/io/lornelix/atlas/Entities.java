/*
 * Builds and updates Atlas entities for databases, tables, views, columns and DDL statements from
 * the model objects. It also keeps a per-instance map of already-known schema and table entities,
 * keyed by qualified name. Creation methods take the parent entity so the child can link to it
 * through a relationship attribute, which means the parent must be built first. Update methods
 * change the given entity in place and return it only when some attribute actually changed;
 * otherwise they return empty. Qualified names follow "schema[.table[.column]]@Indexima", and DDL
 * names append ':' plus the creation time so each statement gets its own name.
 */
package io.lornelix.atlas;

import io.lornelix.model.IColumn;
import io.lornelix.model.ISchema;
import io.lornelix.model.ITable;
import io.lornelix.model.IView;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasRelatedObjectId;
import org.apache.atlas.type.AtlasTypeUtil;

public class Entities {

	/**
	 * Written into every non-DDL entity and used as the suffix of every qualified name;
	 * CleanNonExisting filters and matches on it.
	 */
	public static final String clusterNamespace = "Indexima";

	// Atlas entities

	private final Map<String, AtlasEntity> knownEntities = new HashMap<>();

	/**
	 * Only qualified name, name, cluster and owner are set for a hive_db; the statement and
	 * creation time are not used here.
	 */
	AtlasEntity createEntity(ISchema schema, IAtlasProperties properties) {
		final AtlasEntity db = new AtlasEntity(Constants.HIVE_TYPE_DB);
		db.setAttribute(Constants.ATTRIBUTE_QUALIFIED_NAME, getQualifiedName(schema));
		db.setAttribute(Constants.ATTRIBUTE_NAME, schema.getName());
		db.setAttribute(Constants.ATTRIBUTE_CLUSTER, clusterNamespace);
		db.setAttribute(Constants.ATTRIBUTE_OWNER, properties.getOwner());
		return db;
	}

	/**
	 * Compares the stored attribute with the new value using equals and overwrites it only when
	 * they differ. The attribute must already be set, because a null previous value throws
	 * NullPointerException.
	 */
	private boolean updateOnChange(AtlasEntity entity, String name, Object value) {
		Object previous = entity.getAttribute(name);
		if(!previous.equals(value)) {
			entity.setAttribute(name, value);
			return true;
		}
		return false;
	}

	/**
	 * Schema entities never report a change, so callers always get empty.
	 */
	Optional<AtlasEntity> updateEntity(ISchema schema, IAtlasProperties properties, AtlasEntity previous) {
		return Optional.empty();
	}


	AtlasEntity createEntityDDL(ISchema schema, IAtlasProperties properties, AtlasEntity schemaEntity) {
		final AtlasEntity db = new AtlasEntity(Constants.HIVE_DB_DDL);
		// Because the creation time is part of the qualified name, statements at different
		// milliseconds on the same schema become separate DDL entities.
		db.setAttribute(Constants.ATTRIBUTE_QUALIFIED_NAME, getQualifiedName(schema, properties.getCreationTime()));
        db.setAttribute(Constants.ATTRIBUTE_QUERY_TEXT, properties.getStatement());
        db.setAttribute(Constants.ATTRIBUTE_SERVICE_TYPE, Constants.SERVICE_TYPE);
        db.setAttribute(Constants.ATTRIBUTE_USER_NAME, properties.getOwner());
        db.setAttribute(Constants.ATTRIBUTE_EXEC_TIME, properties.getCreationTime());
        // The DDL entity points to its db through hive_db_ddl_queries, with the relationship type
        // set on the reference explicitly.
        AtlasRelatedObjectId atlasSchema = AtlasTypeUtil.getAtlasRelatedObjectId(schemaEntity, Constants.RELATIONSHIP_HIVE_DB_DDL_QUERIES);
        atlasSchema.setRelationshipType(Constants.RELATIONSHIP_HIVE_DB_DDL_QUERIES);
        db.setRelationshipAttribute(Constants.ATTRIBUTE_DB, atlasSchema);
        return db;
	}

	AtlasEntity createEntity(ITable table, IAtlasProperties properties, AtlasEntity schemaEntity) {
		// Create the AtlasEntity for the hive_table
		final AtlasEntity tbl = new AtlasEntity(Constants.HIVE_TYPE_TABLE);
		tbl.setAttribute(Constants.ATTRIBUTE_QUALIFIED_NAME, this.getQualifiedName(table));
		tbl.setAttribute(Constants.ATTRIBUTE_NAME, table.getName());
		
		// Links the table to its db through the hive_table_db relationship.
		AtlasRelatedObjectId atlasSchema = AtlasTypeUtil.getAtlasRelatedObjectId(schemaEntity, Constants.RELATIONSHIP_HIVE_TABLE_DB);
		tbl.setRelationshipAttribute(Constants.ATTRIBUTE_DB, atlasSchema);

		tbl.setAttribute(Constants.ATTRIBUTE_CLUSTER, Entities.clusterNamespace);
		tbl.setAttribute(Constants.ATTRIBUTE_OWNER, properties.getOwner());
		tbl.setAttribute(Constants.ATTRIBUTE_CREATE_TIME, properties.getCreationTime());
		tbl.setAttribute(Constants.ATTRIBUTE_TEMPORARY, table.isTemporaryTable());
		// Table type depends only on isExternal; the temporary flag is stored separately above.
		if(table.isExternal()) {
			tbl.setAttribute(Constants.ATTRIBUTE_TABLE_TYPE, Constants.TableType.EXTERNAL_TABLE.name());
		} else {
			tbl.setAttribute(Constants.ATTRIBUTE_TABLE_TYPE, Constants.TableType.MANAGED_TABLE.name());
		}
		return tbl;
	}

	Optional<AtlasEntity> updateEntity(ITable table, IAtlasProperties properties, AtlasEntity previous) {
		boolean change = false;
		// Uses |= rather than ||, so every attribute is still updated after the first change is
		// found. Name and owner are not compared.
		change |= updateOnChange(previous, Constants.ATTRIBUTE_CREATE_TIME, properties.getCreationTime());
		change |= updateOnChange(previous, Constants.ATTRIBUTE_TEMPORARY, table.isTemporaryTable());
		if(table.isExternal()) {
			change |= updateOnChange(previous, Constants.ATTRIBUTE_TABLE_TYPE, Constants.TableType.EXTERNAL_TABLE.name());
		} else {
			change |= updateOnChange(previous, Constants.ATTRIBUTE_TABLE_TYPE, Constants.TableType.MANAGED_TABLE.name());
		}
		return change ? Optional.of(previous) : Optional.empty();
	}

	AtlasEntity createEntity(IView view, IAtlasProperties properties, AtlasEntity schemaEntity) {
		// A view is built through the table overload, then tableType is overwritten with
		// VIRTUAL_VIEW and the view's statement is added.
		AtlasEntity tbl = createEntity((ITable)view, properties, schemaEntity);
		tbl.setAttribute(Constants.ATTRIBUTE_TABLE_TYPE, Constants.TableType.VIRTUAL_VIEW.name());
		tbl.setAttribute(Constants.ATTRIBUTE_VIEW_ORIGINAL_TEXT, view.getStatement());
		return tbl;
	}

	Optional<AtlasEntity> updateEntity(IView view, IAtlasProperties properties, AtlasEntity previous) {
		// The table fields are updated first. Because that update mutates previous in place, v is
		// the same object whether or not a change was reported, and the view-specific attributes
		// are then applied to it.
		Optional<AtlasEntity> updated = updateEntity((ITable)view, properties, previous);
		final AtlasEntity v = updated.orElse(previous);
		boolean change = updated.isPresent();
		change |= updateOnChange(v, Constants.ATTRIBUTE_TABLE_TYPE, Constants.TableType.VIRTUAL_VIEW.name());
		change |= updateOnChange(v, Constants.ATTRIBUTE_VIEW_ORIGINAL_TEXT, view.getStatement());
		return change ? Optional.of(v) : Optional.empty();
	}

	AtlasEntity createEntityDDL(ITable table, IAtlasProperties properties, AtlasEntity tableEntity) {
		// Create the AtlasEntity for the hive_table_ddl
		final AtlasEntity tbl = new AtlasEntity(Constants.HIVE_TABLE_DDL);
		tbl.setAttribute(Constants.ATTRIBUTE_QUALIFIED_NAME, this.getQualifiedName(table, properties.getCreationTime()));
		tbl.setAttribute(Constants.ATTRIBUTE_QUERY_TEXT, properties.getStatement());
		tbl.setAttribute(Constants.ATTRIBUTE_SERVICE_TYPE, Constants.SERVICE_TYPE);
		tbl.setAttribute(Constants.ATTRIBUTE_USER_NAME, properties.getOwner());
		tbl.setAttribute(Constants.ATTRIBUTE_EXEC_TIME, properties.getCreationTime());
		AtlasRelatedObjectId atlasTable = AtlasTypeUtil.getAtlasRelatedObjectId(tableEntity, Constants.RELATIONSHIP_HIVE_TABLE_DDL_QUERIES);
		atlasTable.setRelationshipType(Constants.RELATIONSHIP_HIVE_TABLE_DDL_QUERIES);
		tbl.setRelationshipAttribute(Constants.ATTRIBUTE_TABLE, atlasTable);
		return tbl;
	}

	Optional<AtlasEntity> updateEntityDDL(ITable table, IAtlasProperties properties, AtlasEntity previous) {
		boolean change = false;
		// Only the query text and execution time are compared; the qualified name keeps the time
		// from when the entity was created.
		change |= updateOnChange(previous, Constants.ATTRIBUTE_QUERY_TEXT, properties.getStatement());
		change |= updateOnChange(previous, Constants.ATTRIBUTE_EXEC_TIME, properties.getCreationTime());
		return change ? Optional.of(previous) : Optional.empty();
	}

	AtlasEntity createEntity(IColumn column, ITable table, AtlasEntity tableEntity) {
		final AtlasEntity col = new AtlasEntity(Constants.HIVE_TYPE_COLUMN);
		col.setAttribute(Constants.ATTRIBUTE_QUALIFIED_NAME, getQualifiedName(column, table));
		col.setAttribute(Constants.ATTRIBUTE_NAME, column.getName());
		// Type names are lower-cased here and in the column update, so "INT" and "int" count as
		// the same type.
		col.setAttribute(Constants.ATTRIBUTE_TYPE, column.getTypeName().toLowerCase());
		AtlasRelatedObjectId atlasTable = AtlasTypeUtil.getAtlasRelatedObjectId(tableEntity, Constants.RELATIONSHIP_HIVE_TABLE_COLUMNS);
		col.setRelationshipAttribute(Constants.ATTRIBUTE_TABLE, atlasTable);
		col.setAttribute(Constants.ATTRIBUTE_CLUSTER, Entities.clusterNamespace);
		return col;
	}

	Optional<AtlasEntity> updateEntity(IColumn column, AtlasEntity previous) {
		boolean change = updateOnChange(previous, Constants.ATTRIBUTE_TYPE, column.getTypeName().toLowerCase());
		return change ? Optional.of(previous) : Optional.empty();
	}

	/**
	 * Returns null for a schema never registered with add.
	 */
	AtlasEntity getKnownSchema(ISchema schema) {
		return knownEntities.get(getQualifiedName(schema));
	}

	AtlasEntity getKnownTable(ITable table) {
		return knownEntities.get(getQualifiedName(table));
	}

	/**
	 * A later add with the same qualified name replaces the earlier entity.
	 */
	void add(ISchema schema, AtlasEntity db) {
		knownEntities.put(getQualifiedName(schema), db);
	}

	void add(ITable table, AtlasEntity tbl) {
		knownEntities.put(getQualifiedName(table), tbl);
	}

	// Generate qualified names for each entity

	String getQualifiedName(IColumn column, ITable table) {
		// Schema sales, table orders and column id give "sales.orders.id@Indexima".
		return String.format("%s.%s.%s@%s", table.getSchema().getName(), table.getName(), column.getName(),
				Entities.clusterNamespace);
	}

	String getQualifiedName(ITable table) {
		return String.format("%s.%s@%s", table.getSchema().getName(), table.getName(), Entities.clusterNamespace);
	}

	String getQualifiedName(ITable table, long time) {
		// Table sales.orders at time 12345 gives "sales.orders@Indexima:12345".
		return String.format("%s.%s@%s%s%d", table.getSchema().getName(), table.getName(), Entities.clusterNamespace, Constants.QNAME_SEP_PROCESS, time);
	}

	String getQualifiedName(ISchema schema) {
		return String.format("%s@%s", schema.getName(), Entities.clusterNamespace);
	}

	String getQualifiedName(ISchema schema, long time) {
		// Schema sales at time 12345 gives "sales@Indexima:12345".
		return String.format("%s@%s%s%d", schema.getName(), Entities.clusterNamespace, Constants.QNAME_SEP_PROCESS, time);
	}

}
