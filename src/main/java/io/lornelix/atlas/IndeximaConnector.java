/*
 * Implements IndeximaAtlas on top of HttpConnector. connect reads the Atlas REST address from the
 * Atlas application properties and builds an AtlasClientV2 with either user/password or the
 * current Kerberos user. Each notify method returns at once when no HttpConnector exists.
 * Otherwise it queues the call on one static single-thread executor, so Atlas requests run one at
 * a time in submission order off the caller's thread, and their exceptions are only logged.
 * setCredentials has to be called before connect for the credentials to be used.
 */
package io.lornelix.atlas;

import io.lornelix.model.ISchema;
import io.lornelix.model.ITable;
import io.lornelix.model.IView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.atlas.ApplicationProperties;
import org.apache.atlas.AtlasClientV2;
import org.apache.atlas.AtlasException;
import org.apache.atlas.utils.AuthenticationUtil;
import org.apache.commons.configuration.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IndeximaConnector implements IndeximaAtlas {

    private static final Logger LOGGER = LogManager.getLogger(IndeximaConnector.class);

    private HttpConnector connector;
    private String user;
    private String password;
    /**
     * Static, so it is shared by every instance, including ones created by a later updateConfig.
     * With one thread, a schema creation queued before its tables completes before they start.
     */
    private static final ExecutorService POOL = Executors
            .newSingleThreadExecutor(new NamedThreadFactory("AtlasIndeximaConnector"));

    @Override
    public void setCredentials(final String user, final String password) {
        this.user = user;
        this.password = password;
    }

    @Override
    public void connect() throws IndeximaAtlasException {
        // Kept outside the try so that the finally block can set connector on success and on
        // failure alike.
        AtlasClientV2 client = null;
        try {
            final Configuration atlasConf = ApplicationProperties.get();
            String[] atlasEndpoint = atlasConf.getStringArray("atlas.rest.address");

            // getStringArray returns an empty array when the key is absent, which this check turns
            // into an IndeximaAtlasException.
            if (atlasEndpoint == null || atlasEndpoint.length == 0) {
                throw new IndeximaAtlasException("Unable to retrieve Atlas endpoint in configuration.");
            }

            if (!AuthenticationUtil.isKerberosAuthenticationEnabled()) {
                LOGGER.info("Creating atlas client with user/passord...");
                // user and password are still null here if setCredentials was never called.
                client = new AtlasClientV2(atlasEndpoint, new String[] { this.user, this.password });
            } else {
                LOGGER.info("Creating atlas client with kerberos...");
                final UserGroupInformation ugi = UserGroupInformation.getCurrentUser();
                client = new AtlasClientV2(ugi, ugi.getShortUserName(), atlasEndpoint);
            }

        } catch (IOException | AtlasException ex) {
            throw new IndeximaAtlasException(ex);
        } finally {
            // On any exception the client stays null, connector becomes null, and every notify
            // method then returns without doing anything.
            if (client != null) {
                connector = new HttpConnector(client);
            } else {
                connector = null;
            }
        }
    }

    @Override
    public void disconnect() {
        if (connector != null) {
            connector.disconnect();
        }
    }

    @Override
    public void notifySchemaCreation(final ISchema schema, final IAtlasProperties properties) {
        if (connector == null) {
            return;
        }
        // The returned Future is not kept, so this catch is the only place a failure is reported.
        POOL.submit(() -> {
            try {
                connector.createSchema(schema, properties);
            } catch (final Exception ex) {
                LOGGER.error("Atlas exception on schema creation.", ex);
            }
        });
    }

    @Override
    public void notifyTableCreation(final ITable table, final IAtlasProperties properties) {
        if (connector == null) {
            return;
        }
        POOL.submit(() -> {
            try {
                connector.createTable(table, properties);
            } catch (final Exception ex) {
                LOGGER.error("Atlas exception on table creation.", ex);
            }
        });
    }

    @Override
    public void notifyViewCreation(final IView view, final IAtlasProperties properties) {
        if (connector == null) {
            return;
        }
        POOL.submit(() -> {
            try {
                connector.createView(view, properties);
            } catch (final Exception ex) {
                LOGGER.error("Atlas exception on view creation.", ex);
            }
        });
    }

    @Override
    public void notifySchemaDeletion(final ISchema schema) {
        if (connector == null) {
            return;
        }
        POOL.submit(() -> {
            try {
                connector.dropSchema(schema);
            } catch (final Exception ex) {
                LOGGER.error("Atlas exception on schema deletion.", ex);
            }
        });
    }

    @Override
    public void notifyTableDeletion(final ITable table) {
        if (connector == null) {
            return;
        }
        POOL.submit(() -> {
            try {
                connector.dropTable(table);
            } catch (final Exception ex) {
                LOGGER.error("Atlas exception on table deletion.", ex);
            }
        });
    }

    @Override
    public void notifyViewDeletion(final IView view) {
        if (connector == null) {
            return;
        }
        POOL.submit(() -> {
            try {
                // Views are removed through dropTable, that is, as hive_table entities.
                connector.dropTable(view);
            } catch (final Exception ex) {
                LOGGER.error("Atlas exception on view deletion.", ex);
            }
        });
    }

    @Override
    public void deleteNonExisting(final IndeximaWarehouse warehouse) {
        if (connector == null) {
            return;
        }
        // Queued on the same thread as the notifications, so cleanup runs in order with them
        // rather than alongside them.
        POOL.submit(() -> {
            try {
                connector.deleteNonExisting(warehouse);
            } catch (final Exception ex) {
                LOGGER.error("Atlas exception on delete non-existing entities.", ex);
            }
        });
    }

    // Thread factory producing non-daemon, normal-priority threads with a readable name prefix
    static class NamedThreadFactory implements ThreadFactory {
        /**
         * Static, so each factory gets its own number. The first thread of the first factory is
         * named AtlasIndeximaConnector-1-thread-1.
         */
        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String name;

        public NamedThreadFactory(final String name) {
            final SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            this.name = name + "-" + poolNumber.getAndIncrement() + "-thread-";
        }

        @Override
        public Thread newThread(final Runnable r) {
            // A stack size of 0 lets the JVM use its default. A new thread inherits daemon status
            // and priority from its creator, hence the resets below.
            final Thread t = new Thread(group, r, name + threadNumber.getAndIncrement(), 0);
            if (t.isDaemon())
                t.setDaemon(false);
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }
}
