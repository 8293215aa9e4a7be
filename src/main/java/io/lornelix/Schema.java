/*
 * Keeps one named schema's tables in a map keyed by lowercased name, with a separate alias map
 * that lookups fall back to, and a count shared by every schema instance. init walks the table
 * directories listed for the schema and prefetches each one as a VTable, stopping early once a
 * configured table limit is reached. Tables that fail to load are recorded with a reason instead
 * of being added. The version and user privileges live in a JSON metadata file, and the older
 * binary file is read only when the JSON one is absent.
 */
package io.lornelix;

import com.google.common.annotations.VisibleForTesting;

import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.admin.privilege.UserPrivileges;
import io.lornelix.file.IO;
import io.lornelix.file.JsonExportable;
import io.lornelix.file.JsonImportable;
import io.lornelix.jdbc.external.ExternalWatcher;
import io.lornelix.model.ISchema;
import io.lornelix.server.Cluster;
import io.lornelix.server.Master;
import io.lornelix.tree.SQL;
import io.lornelix.util.JsonHelper;
import io.lornelix.validation.FailureReason;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.stream.JsonGenerator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Schema implements Comparable<Schema>, JsonExportable, JsonImportable<Schema>, ISchema {

    private static final Logger LOGGER = LogManager.getLogger(Schema.class);

    private static final String OLD_METADATA_FILE = "/_schema";
    private static final String METADATA_FILE = "/_schema.json";


    private static final int METADATA_VERSION = 20190606;
    private static final int DEFAULT_SCHEMA_VERSION = METADATA_VERSION;

    /**
     * Static, so it counts tables across all schemas: add and preFetchTable raise it, remove and
     * unload lower it, and init reads it both for the table limit and for progress.
     */
    private static final AtomicInteger TABLE_COUNT = new AtomicInteger(0);
    private final String name;
    /**
     * Holds every kind of table entry; getTables and getAllViews filter it by type.
     */
    private final Map<String, AbstractTable> vTables = new ConcurrentHashMap<>();
    /**
     * Alias keys are stored exactly as given, while getTable and get look them up by the
     * lowercased name.
     */
    private final Map<String, AbstractTable> aliases = new ConcurrentHashMap<>();

    /**
     * Keyed by lowercased table name; remove clears a table's entry here whether or not the table
     * was in the main map.
     */
    private final Map<String, FailureReason> notCorrectlyLoadedTables = new ConcurrentHashMap<>();
    private final List<VTable> elasticMergedTables = new CopyOnWriteArrayList<>();
    private final UserPrivileges privileges = new UserPrivileges();
    /**
     * Set by load or loadOld from the file, or to METADATA_VERSION when there is no file or on
     * save.
     */
    private int version;

    public Schema(String name) {
        this.name = name;
    }

    public static int getAllTableCount() {
        return TABLE_COUNT.intValue();
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isDefault() {
        return ("default".equalsIgnoreCase(name));
    }

    public UserPrivileges getPrivileges() {
        return privileges;
    }

    public String getSource() {
        StringBuilder sb = new StringBuilder(64);
        sb.append("CREATE SCHEMA IF NOT EXISTS ").append(name);
        return sb.toString();
    }

    public List<VTable> getTables() {
        List<VTable> list = new ArrayList<>();
        // Builds a new list on each call, so callers can change it without touching the schema.
        vTables.values().stream().filter(t -> t.isVTable()).forEach(t -> list.add((VTable) t));
        return list;
    }


    public List<VTable> getElasticMergedTables() {
        // Returns the live list itself; only preFetchTable adds to it.
        return elasticMergedTables;
    }

    /**
     * A table with the same lowercased name is replaced, yet the shared count is still raised on
     * every call.
     */
    public void add(AbstractTable vTable) {
        vTables.put(vTable.getName().toLowerCase(), vTable);
        TABLE_COUNT.getAndIncrement();
    }

    public void addAlias(AbstractTable vTable, String alias) {
        // If the alias belonged to another table, that table drops its alias name first so only
        // the new owner keeps it; re-adding the same table changes nothing there.
        AbstractTable prev = aliases.get(alias);
        if (prev != null && prev != vTable) {
            prev.removeAliasName();
        }
        aliases.put(alias, vTable);
    }

    public void removeAlias(String alias) {
        aliases.remove(alias);
    }

    public void addAll(Collection<VTable> tables) {
        tables.stream().forEach(vTable -> add(vTable));
    }


    public String getMetadataFilename() {
        return Schemas.getDirPath(name, 0) + METADATA_FILE;
    }

    public String getOldMetadataFilename() {
        return Schemas.getDirPath(name, 0) + OLD_METADATA_FILE;
    }

    public void remove(AbstractTable table) {
        String tableName = table.getName().toLowerCase();
        // The count is lowered only when an entry was really removed, so removing an absent table
        // leaves it unchanged.
        if (vTables.remove(tableName) != null) {
            TABLE_COUNT.decrementAndGet();
        }
        notCorrectlyLoadedTables.remove(tableName);
    }

    public void drop() throws IOException {
        // Tables are dropped in parallel; an IOException from one is logged and neither stops the
        // others nor reaches the caller.
        vTables.values().parallelStream().forEach(vTable -> {
                    try {
                        vTable.drop();
                    } catch (IOException e) {
                        LOGGER.error(e);
                    }
                }
        );
        // Both metadata files are deleted only when the cluster says metadata must be saved.
        if (Cluster.needSaveMetadata()) {
            if (IO.fileExists(getMetadataFilename())) {
                IO.delete(getMetadataFilename());
            }
            if (IO.fileExists(getOldMetadataFilename())) {
                IO.delete(getOldMetadataFilename());
            }

        }
        LOGGER.info("Schema " + name + " has been removed");
    }

    public String getDirPath() {
        return Schemas.getDirPath(name, 0);
    }

    public AbstractTable getTable(String name) {
        // A real table name wins over an alias: if "Sales" is both, getTable("SALES") returns the
        // table.
        AbstractTable t = vTables.get(name.toLowerCase());
        if (t == null) {
            t = aliases.get(name.toLowerCase());
        }
        return t;
    }

    public VTable get(String name) {
        AbstractTable t = vTables.get(name.toLowerCase());
        if (t == null) {
            t = aliases.get(name.toLowerCase());
        }
        // Entries that are found but are not VTables, such as views, give null here.
        return t instanceof VTable ? (VTable) t : null;
    }

    public Collection<VTable> getAllVTables() {
        return getTables();
    }

    public Collection<AbstractTable> getAll() {
        // Read-only, but backed by the live map, so later adds and removes show through.
        return Collections.unmodifiableCollection(vTables.values());
    }


    public List<VTable> getAllowedVTables(String user, SQL.Operation op) {
        // Dummy tables are excluded, and a null result from checkRights means the user may perform
        // the operation.
        return getAllVTables().stream().filter(vTable -> !vTable.isDummy()).filter(
                vTable -> PrivilegeEntryPoint.checkRights(user, op, vTable) == null
        ).collect(Collectors.toList());
    }


    @VisibleForTesting
    public static void resetTableCount() {
        TABLE_COUNT.set(0);
    }

    public void unload() {
        vTables.values().stream().forEach(v -> v.unload());
        // The count is lowered by this schema's size before the map is cleared, taking back what
        // its entries added.
        TABLE_COUNT.addAndGet(-vTables.size());
        vTables.clear();
    }

    private void preFetchTable(String name, boolean firstTime) {
        // Created outside the try so the catch can still read its failure reason and full name.
        VTable vTable = new VTable(name, this);

        try {
            vTable.prefetch();
            // The table is registered with the watcher before the drop decision, so tables that
            // are dropped are registered too.
            ExternalWatcher.getInstance().addSpy(vTable);
            // Temporary tables are discarded only on a first-time load, while dummy tables are
            // discarded every time.
            if ((firstTime && vTable.isTemporaryTable()) || vTable.isDummy()) {
                vTable.drop();
            } else {
                if (vTable.isElasticMerge()) {
                    elasticMergedTables.add(vTable);
                }
                vTables.put(vTable.getName().toLowerCase(), vTable);
                TABLE_COUNT.getAndIncrement();
            }
        } catch (Exception e) {
            // On any exception the table is not added to the map; only the failure is recorded
            // under the listed name.
            addNotCorrectlyLoadedTable(name, vTable.getFailureReason());
            LOGGER.error("Failure while loading " + vTable.getFullName(), e);
        }
    }


    List<IO.FileSpec> getTableFiles(IO.Listing listing) throws IOException {
        String dir = Schemas.getDirPath(name, 0);
        // A missing schema directory gives an empty list rather than an error.
        if (!IO.fileExists(dir)) {
            return Collections.emptyList();
        }
        return IO.listFiles(dir, listing);
    }


    public Schema init(boolean firstTime, List<String> viewNames, List<IO.FileSpec> tableFiles) {
        int nodes = Cluster.getInstance().getNodes().getRunningNodeCount();
        LOGGER.info("Init schema " + this + " with " + tableFiles.size() + " tables on " + nodes + " nodes.");

        boolean hasReachedMemoryLimit = false;
        try {
            int limitedTables = Master.getLimitedTableCount();
            if (tableFiles.isEmpty()) {
                return this;
            }

            for (IO.FileSpec fs : tableFiles) {
                // Progress is the global table count taken before each file, not a per-schema
                // position.
                Cluster.getInstance().getStatus().setProgress(TABLE_COUNT.get());
                String tableName = fs.getName();

                // A limit of 0 or less means no limit. Example: with a limit of 100 and 100 tables
                // already loaded in any schema, every remaining file is skipped.
                if ((limitedTables > 0) && (TABLE_COUNT.intValue() >= limitedTables)) {
                    LOGGER.warn("Skipping table " + tableName + " as we limit table count to '" + limitedTables + "' tables");
                    continue;
                }

                // Entries not recognised as table directories are skipped without a message.
                if (AbstractTable.isTableDirectory(tableName, this)) {
                    preFetchTable(tableName, firstTime);
                }
                // Hitting the memory limit does not end the loop; it only sets the flag that
                // produces the warning after it.
                if (Schemas.shouldStopPreload()) {
                    hasReachedMemoryLimit = true;
                }

            }

            // A second listing, of plain files only, adds the names of view metadata files to the
            // caller's list, so that list must be mutable.
            for (IO.FileSpec fs : getTableFiles(IO.Listing.FILES)) {
                String tableName = fs.getName();
                if (View.isViewMetadataFile(tableName)) {
                    viewNames.add(tableName);
                }
            }
            if (hasReachedMemoryLimit) {
                LOGGER.warn("Memory limit hit during initialization of the schema " + this);
            }

        } catch (Exception e) {
            LOGGER.error("Fail loading schema '" + name + "'", e);
        }

        return this;
    }

    public Schema load() throws IOException {
        // With no metadata file at all, the version becomes the current one and the privileges
        // stay as they are.
        if (!IO.fileExists(getMetadataFilename()) && !IO.fileExists(getOldMetadataFilename())) {
            version = METADATA_VERSION;
            return this;
        }
        String loadFile = getMetadataFilename();

        // The JSON file takes precedence; the binary reader runs only when the JSON file does not
        // exist.
        if (IO.fileExists(loadFile)) {
            try (JsonReader reader = JsonHelper.createBufferedReader(IO.getInputStream(loadFile))) {
                JsonObject object = reader.readObject();

                version = object.getInt("version");
                privileges.loadUserPrivileges(object);
            }
        } else {
            loadOld();
        }

        return this;
    }

    private void loadOld() throws IOException {
        if (!IO.fileExists(getOldMetadataFilename())) {
            return;
        }
        try (DataInputStream in = IO.open(getOldMetadataFilename())) {
            // Binary layout: version, user count, then (user name, privilege byte) pairs
            version = in.readInt();
            int nbUsers = in.readInt();
            for (int i = 0; i < nbUsers; i++) {
                String user = IO.loadString(in);
                // One privilege byte per user, read as an int from 0 to 255.
                int privilege = in.read();
                privileges.add(user, privilege, false);
            }
        }
    }


    public void save() throws IOException {
        // The version is updated even when the cluster does not need the metadata saved.
        version = METADATA_VERSION;
        if (!Cluster.needSaveMetadata()) return;

        String saveFile = getMetadataFilename();

        // Writes only the JSON form; any old binary file is left in place.
        try (JsonGenerator gene = Json.createGenerator(new BufferedOutputStream(IO.getOutputStream(saveFile, false)))) {
            gene.writeStartObject();
            gene.write("version", METADATA_VERSION);
            privileges.saveUserPrivileges(gene);
            gene.writeEnd();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class must match, so a subclass instance never equals a Schema.
        if (o == null || getClass() != o.getClass()) return false;
        Schema schema = (Schema) o;
        return Objects.equals(name, schema.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int compareTo(Schema o) {
        // Ordering uses the case-sensitive name, while table lookups use lowercased names.
        return name.compareTo(o.name);
    }

    private void addNotCorrectlyLoadedTable(String tableName, FailureReason reason) {
        // One fixed table name is never recorded, and a missing reason is stored as UNKNOWN.
        if (!tableName.equals("indexima_dummy")) {
            if (reason == null) {
                reason = FailureReason.UNKNOWN;
            }
            notCorrectlyLoadedTables.put(tableName.toLowerCase(), reason);
        }
    }
    public boolean isTableNotCorrectlyLoaded(String tableName) {
        return notCorrectlyLoadedTables.containsKey(tableName.toLowerCase());
    }
    public Map<String, FailureReason> getNotCorrectlyLoadedTables() {
        // Returns a copy so callers cannot change the record of failed tables.
        return new HashMap<>(notCorrectlyLoadedTables);
    }

    @Override
    public Schema load(JsonObject object) {
        privileges.loadUserPrivileges(object);
        return this;
    }

    @Override
    public void save(JsonGenerator gene) throws IOException {
        // Writes only the privilege fields into the caller's open object, with no start, end or
        // version, unlike save().
        privileges.saveUserPrivileges(gene);
    }

    public List<View> getAllViews() {
        ArrayList<View> results = new ArrayList<>();

        for (AbstractTable tmp : vTables.values()) {
            if (tmp.isView()) {
                results.add((View) tmp);
            }
        }

        return results;
    }

    public static class TableWithJoinComparator implements Comparator<VTable> {
        @Override
        public int compare(VTable a, VTable b) {
            // Equal tables give 0 at once; otherwise a join-aware comparison is used whenever
            // either table has joins.
            if(a.equals(b)) return 0;
            if (a.hasJoins() || b.hasJoins()) {
                return a.compareToWithJoin(b);
            } else {
                return a.compareTo(b);
            }
        }
    }
}
