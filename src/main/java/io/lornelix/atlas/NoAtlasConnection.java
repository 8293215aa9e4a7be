/*
 * Implements IndeximaAtlas with every method doing nothing. Code holding the factory's connector
 * can therefore call it without checks when Atlas is disabled or could not be connected. connect
 * never throws despite its declaration.
 */
package io.lornelix.atlas;

import io.lornelix.model.ISchema;
import io.lornelix.model.ITable;
import io.lornelix.model.IView;

public class NoAtlasConnection implements IndeximaAtlas {
	@Override
	public void setCredentials(final String user, final String password) {
	}

	@Override
	public void connect() throws IndeximaAtlasException {
	}

	@Override
	public void disconnect() {
	}

	@Override
	public void notifySchemaCreation(final ISchema schema, final IAtlasProperties properties) {
	}

	@Override
	public void notifyTableCreation(final ITable table, final IAtlasProperties properties) {
	}

	@Override
	public void notifySchemaDeletion(final ISchema schema) {
	}

	@Override
	public void notifyTableDeletion(final ITable table) {
	}

	@Override
	public void notifyViewCreation(final IView view, final IAtlasProperties properties) {
	}

	@Override
	public void notifyViewDeletion(final IView view) {
	}

	/**
	 * The warehouse is ignored, so importWarehouse with cleanup requested only replays creations,
	 * and those go nowhere.
	 */
	@Override
	public void deleteNonExisting(final IndeximaWarehouse warehouse) {
	}
}
