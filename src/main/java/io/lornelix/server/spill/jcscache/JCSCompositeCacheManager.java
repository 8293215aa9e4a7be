package io.lornelix.server.spill.jcscache;

import org.apache.commons.jcs.engine.control.CompositeCacheConfigurator;
import org.apache.commons.jcs.engine.control.CompositeCacheManager;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Cache manager whose regions are JCSCompositeCache instances (JCSManager casts them), built by
 * JCSCompositeCacheConfigurator.
 */
public class JCSCompositeCacheManager extends CompositeCacheManager {

    private static final Logger LOGGER = LogManager.getLogger(JCSCompositeCacheManager.class);

    /** The manager handed out by the last resetInstance. */
    private static JCSCompositeCacheManager instance;

    private JCSCompositeCacheManager() {
    }

    /**
     * Replaces the current manager with a new, initialized but not yet configured one; the caller
     * configures it. The previous manager is left running, so the caches it already handed out
     * keep working until they are freed.
     *
     * @return the new manager
     */
    public static synchronized CompositeCacheManager resetInstance() {
        if (instance != null) {
            LOGGER.info("Replacing the JCS cache manager");
        }
        instance = new JCSCompositeCacheManager();
        instance.initialize();
        return instance;
    }

    @Override
    protected CompositeCacheConfigurator newConfigurator() {
        return new JCSCompositeCacheConfigurator();
    }
}
