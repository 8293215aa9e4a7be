/*
 * Holds one process-wide choice of IndeximaAtlas implementation and a WarehouseImporter bound to
 * it. When the Atlas option is off, or anything fails while building, authenticating or connecting
 * IndeximaConnector, it falls back to NoAtlasConnection. updateConfig disconnects the current
 * connector and rebuilds both objects from the current options.
 */
package io.lornelix.atlas;

import io.lornelix.conf.ConfPreviewOptions;

import java.lang.reflect.Constructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IndeximaAtlasFactory {
    private static final Logger LOGGER = LogManager.getLogger(IndeximaAtlasFactory.class);

    private IndeximaAtlas connector;
    private WarehouseImporter importer;

    /**
     * Runs once, when the holder class is first initialised.
     */
    private IndeximaAtlasFactory() {
        this.connector = load();
        this.importer = new WarehouseImporter(connector);
    }

    private IndeximaAtlas load() {
        boolean enabled = ConfPreviewOptions.ATLAS_ENABLE.getBoolean();
        if (!enabled) {
            return new NoAtlasConnection();
        }

        LOGGER.info("Creating Indexima connector for Atlas..");
        try {
            // Any failure from here on, including a missing class or a failed connect, is caught
            // by the Throwable handler and gives NoAtlasConnection.
            Class clazz = Class.forName("io.lornelix.atlas.IndeximaConnector");
            Constructor ctor = clazz.getConstructor();
            IndeximaAtlas atlas = (IndeximaAtlas) (ctor.newInstance());

            String user = ConfPreviewOptions.ATLAS_USER.getString();
            // With an empty user, setCredentials is not called.
            if (!StringUtils.isEmpty(user)) {
                atlas.setCredentials(user, ConfPreviewOptions.ATLAS_PASSWORD.getString());
            }
            LOGGER.info("Connecting Indexima connector for Atlas..");
            atlas.connect();
            return atlas;
        } catch (Throwable ex) {
            LOGGER.error("Unable to instantiate Atlas connector.", ex);
            return new NoAtlasConnection();
        }
    }

    public static IndeximaAtlasFactory getInstance() {
        return IndeximaAtlasFactoryHolder.INSTANCE;
    }

    /**
     * INSTANCE is created on the first getInstance call, and the JVM's class initialisation makes
     * that creation happen once.
     */
    private static class IndeximaAtlasFactoryHolder {
        private static final IndeximaAtlasFactory INSTANCE = new IndeximaAtlasFactory();
    }

    public IndeximaAtlas getAtlasConnector() {
        return connector;
    }

    public WarehouseImporter getWarehouseImporter() {
        return importer;
    }

    public void updateConfig() {
        if (connector != null) {
            connector.disconnect();
        }
        connector = load();
        // The importer is rebuilt because the old one still holds the previous connector.
        importer = new WarehouseImporter(connector);
    }
}
