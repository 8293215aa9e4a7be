/*
 * Singleton facade that forwards schema, table and view creation and deletion events to the
 * connector from IndeximaAtlasFactory, and builds the property objects that the creation calls
 * need. Creation events carry an IAtlasProperties from createPropeties, while deletions carry only
 * the model object. The factory and connector are looked up again on every call, so nothing is
 * cached here.
 */
package io.lornelix.atlas;

import io.lornelix.model.ISchema;
import io.lornelix.model.ITable;
import io.lornelix.model.IView;

public class AtlasBridge {
	
	private AtlasBridge() {
		
	}
	
    public static AtlasBridge getInstance() {
        return AtlasBridgeHolder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, and JVM class
     * initialization makes that creation happen once across threads.
     */
    private static class AtlasBridgeHolder {
        private static final AtlasBridge INSTANCE = new AtlasBridge();
    }
	
	/**
	 * The creation time is stamped now, through the two-argument AtlasProperties constructor.
	 */
	public IAtlasProperties createPropeties(String owner, String statement) {
		return new AtlasProperties(owner, statement);
	}

	public void notifySchemaCreation(ISchema schema, IAtlasProperties properties) {
		IndeximaAtlasFactory.getInstance().getAtlasConnector().notifySchemaCreation(schema, properties);
	}

	public void notifyTableCreation(ITable table, IAtlasProperties properties) {
		IndeximaAtlasFactory.getInstance().getAtlasConnector().notifyTableCreation(table, properties);
	}

	public void notifyViewCreation(IView view, IAtlasProperties properties) {
		IndeximaAtlasFactory.getInstance().getAtlasConnector().notifyViewCreation(view, properties);
	}

	public void notifySchemaDeletion(ISchema schema) {
		IndeximaAtlasFactory.getInstance().getAtlasConnector().notifySchemaDeletion(schema);
	}

	public void notifyTableDeletion(ITable table) {
		IndeximaAtlasFactory.getInstance().getAtlasConnector().notifyTableDeletion(table);
	}

	public void notifyViewDeletion(IView view) {
		IndeximaAtlasFactory.getInstance().getAtlasConnector().notifyViewDeletion(view);
	}

}
