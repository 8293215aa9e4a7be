/*
 * Holds the process-wide cluster state as one lazily built singleton that groups the request,
 * status, command, host, service, diagnostic and node managers. At construction it turns a static
 * node list into the requested node count. The metadata file in the warehouse directory stores a
 * version and the host privileges; load reads it when present, while save writes it only on the
 * primary master. getOrCreateMaster builds the master once under the host lock and then reloads
 * the extended configuration, and endStart saves the started node list once on the primary master.
 */
package io.lornelix.server;

import io.lornelix.Schemas;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.ConfigurationService;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.file.HadoopFile;
import io.lornelix.file.IO;
import io.lornelix.monitor.Web;
import io.lornelix.server.events.EventInfo;
import io.lornelix.server.events.EventList;
import io.lornelix.server.events.JournalList;
import io.lornelix.util.JsonHelper;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.stream.JsonGenerator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Contain all status of cluster.
 */
public class Cluster {
    private static final Logger LOGGER = LogManager.getLogger(Cluster.class);
    private static final String METADATA_FILE = "/_warehouse.json";
    private static final int METADATA_VERSION = 20190809;
    private static final int DEFAULT_WAREHOUSE_VERSION = METADATA_VERSION;
    /**
     * Holder idiom: the JVM builds INSTANCE on the first getInstance call, and class
     * initialisation makes that thread-safe without a lock.
     */
    private static class ClusterHolder {
        private final static Cluster INSTANCE = new Cluster();
    }
    private final ClusterRequests requests = new ClusterRequests();
    private final ClusterStatus status = new ClusterStatus();
    private final ClusterCommands commands = new ClusterCommands();
    private final ClusterHost host = new ClusterHost();
    private final ClusterServices services = new ClusterServices();
    private final ClusterDiagnostic diagnostic = new ClusterDiagnostic();
    private final ClusterNodes nodes = new ClusterNodes();
    private int version;
    /**
     * Ensures endStart saves the started node list once per instance.
     */
    private boolean hostsListSaveForDynamicMode;

    private Cluster() {
        // a static node list sets the requested node count
        int size = ConfBaseOptions.NODES.getArray().length;
        if (size > 0) {
            ConfBaseOptions.NODES_REQUESTED.updateValue(String.valueOf(size));
        }
    }

    /**
     * read the product version in version.txt.
     * @return product version
     * @throws IOException error on read the version
     */
    public static String readProductVersion() throws IOException {
        // A missing version.txt gives "???", a file without a version key gives "Version not
        // found", and a read failure is logged and gives "No version found.".
        try (InputStream document = Web.class.getClassLoader().getResourceAsStream("version.txt")) {
            String version = "???";
            if (document != null) {
                final Properties props = new Properties();
                props.load(document);
                version = props.getProperty("version", "Version not found");
            }
            return version;
        } catch (IOException exc) {
            LOGGER.error("Unable to read version.", exc);
            return "No version found.";
        }

    }

    /**
     * get the instance of cluster class.
     * @return the cluster instances
     */
    public static Cluster getInstance() {
        return ClusterHolder.INSTANCE;
    }

    /**
     * request manager.
     * @return a instance of request manager
     */
    public ClusterRequests getRequestManager() {
        return requests;
    }

    /**
     * status of the cluster.
     * @return the cluster status
     */
    public ClusterStatus getStatus() {
        return status;
    }

    public ClusterCommands getCommands() {
        return commands;
    }

    public ClusterHost getHost() {
        return host;
    }

    public ClusterServices getServices() {
        return services;
    }

    public ClusterDiagnostic getDiagnostic() {
        return diagnostic;
    }
    public ClusterNodes getNodes() {
        return nodes;
    }

    /**
     * after start, load the cluster dynamic configuration.
     */
    public void startLoadingDynamicConfiguration() {
        ConfigurationService.reloadExtendedOptions();
    }
    public void endStart() {
        // Only the primary master saves the node list, and only on its first endStart.
        if (host.isPrimaryMaster()) {
            if (!hostsListSaveForDynamicMode) {
                nodes.saveStartedNodes();
                hostsListSaveForDynamicMode = true;
            }
        }
    }

    /**
     * Journals are saved, then schema last-access data, and only then are the Hadoop files closed.
     */
    public void saveAll() throws IOException {
        JournalList.saveAllJournals(false);
        Schemas.saveLastAccess();
        HadoopFile.closeAll();
    }

    public String getMetadataFilename() {
        return WarehouseConfiguration.getInstance().getDirectory() + METADATA_FILE;
    }
    /**
     * With no metadata file yet, the version takes the current format and privileges stay as they
     * are; otherwise both come from the file.
     */
    public Cluster load() throws IOException {
        String file = getMetadataFilename();
        if (!IO.fileExists(file)) {
            version = METADATA_VERSION;
            return this;
        }
        try (JsonReader reader = JsonHelper.createBufferedReader(IO.getInputStream(file))) {

            JsonObject object = reader.readObject();
            // getInt throws if the key is missing, so a metadata file without a version fails the
            // load.
            version = object.getInt("version");
            host.loadPrivileges(object);
        }
        return this;
    }

    /**
     * The version is set to the current format even on nodes that skip the write.
     */
    public void save() throws IOException {
        version = METADATA_VERSION;
        if (!needSaveMetadata()) {
            return;
        }
        String saveFile = getMetadataFilename();
        // Closing the generator at the end of the block also closes the buffered file stream,
        // which completes the write.
        try (JsonGenerator generator = Json.createGenerator(
                new BufferedOutputStream(IO.getOutputStream(saveFile, false)))) {
            generator.writeStartObject();
            generator.write("version", METADATA_VERSION);
            host.savePrivileges(generator);
            generator.writeEnd();
        }
    }

    public Master getOrCreateMaster() throws IOException {
        // Locking on host lets one caller create the master while concurrent callers wait and then
        // receive that same instance.
        synchronized (host) {
            if (host.getMaster() == null) {
                EventInfo event = EventList.addAndStart(new EventInfo(EventInfo.EventType.CLUSTER_START));
                LOGGER.info("Creating Master. START");
                host.createMaster();
                // Extended options are reloaded only after the master exists, inside the
                // CLUSTER_START event.
                startLoadingDynamicConfiguration();
                event.setComment("Master " + host.getNodeIdentifier());
                event.stop();
                LOGGER.info("Creating Master. END");
            }
            return host.getMaster();
        }
    }


    /**
     * Splits at the first colon: "node1:9000" gives "node1", and a string without a colon is
     * returned whole.
     */
    public static String getHost(String s) {
        return s.contains(":") ? s.substring(0, s.indexOf(':')) : s;
    }
    public static int getPort(String s) {
        // "node1:9000" gives 9000, a string without a colon gives the configured node port, and a
        // non-numeric port makes parseInt throw NumberFormatException.
        return s.contains(":") ? Integer.parseInt(s.substring(s.indexOf(':') + 1)) : ConfBaseOptions.NODE_PORT.getInt();
    }

    /**
     * Both save and this check depend on the host role, so non-primary nodes never write the
     * metadata file.
     */
    public static boolean needSaveMetadata() {
        return getInstance().getHost().isPrimaryMaster();
    }
}
