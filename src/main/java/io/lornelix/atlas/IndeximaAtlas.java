package io.lornelix.atlas;

import io.lornelix.model.ISchema;
import io.lornelix.model.ITable;
import io.lornelix.model.IView;

/**
 * Connection to Apache Atlas that receives the warehouse's DDL events (creation and deletion of
 * schemas, tables and views) so Atlas keeps the lineage and metadata of the warehouse.
 */
public interface IndeximaAtlas {

  /** Sets the user and password used by {@link #connect()} when Kerberos is not enabled. */
  void setCredentials(String user, String password);

  /** Opens the connection to Atlas; a failure leaves the connector unable to notify. */
  void connect() throws IndeximaAtlasException;

  /** Closes the connection opened by {@link #connect()}. */
  void disconnect();

  void notifySchemaCreation(ISchema schema, IAtlasProperties properties);

  void notifyTableCreation(ITable table, IAtlasProperties properties);

  void notifyViewCreation(IView view, IAtlasProperties properties);

  void notifySchemaDeletion(ISchema schema);

  void notifyTableDeletion(ITable table);

  void notifyViewDeletion(IView view);

  /** Removes from Atlas the schemas and tables that the warehouse no longer holds. */
  void deleteNonExisting(IndeximaWarehouse warehouse);
}
