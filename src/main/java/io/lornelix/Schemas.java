/*
 * Keeps the process-wide registry of schemas, keyed by lower-case name, and resolves
 * schema-qualified table names against it. init rebuilds the registry from the warehouse directory
 * while holding the write lock exposed by getLock. It then starts a background thread that
 * preloads table indexes until stopPreload raises the shared stop flag. add and remove create or
 * drop one schema, keep its directory and privileges in step, and notify AtlasBridge when
 * Cluster.needSaveMetadata is true. A size-bounded cache maps session identifiers to each
 * session's chosen schema, and lookups fall back to the default schema.
 */
package io.lornelix;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import io.lornelix.admin.privilege.Privilege;
import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.atlas.AtlasBridge;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.file.IO;
import io.lornelix.server.Cluster;
import io.lornelix.server.events.EventInfo;
import io.lornelix.server.events.EventList;
import io.lornelix.tree.SQL;
import io.lornelix.util.FieldEscaper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Schemas {
    private static final Logger LOGGER = LogManager.getLogger(Schemas.class);

    /**
     * doInit treats only directories ending with this suffix as schemas, and getDirPath appends it
     * to every name except the default one.
     */
    public final static String FOLDER_SUFFIX = ".db";
    public final static String DEFAULT_NAME = "default";
    
    /**
     * Passed to every VTable.preload call; stopPreload sets it and doInit clears it before a new
     * load.
     */
    private static final AtomicBoolean STOP_PRELOAD = new AtomicBoolean(false);
    /**
     * doInit holds it for writing during the whole rebuild; this class never takes the read lock
     * itself.
     */
    private static final ReadWriteLock LOCK = new ReentrantReadWriteLock();
    /**
     * Keys are lower-cased names. add, remove, get and getOrDefault lower-case their argument, but
     * getTable, getVTable, getVTableIf and existVTable look the schema name up as passed, so
     * callers must pass it lower-cased.
     */
    private static final Map<String, Schema> SCHEMAS = new ConcurrentHashMap<>();
    /**
     * Both flags are written only by doInit and are reset in its finally block even when the
     * rebuild throws.
     */
    private static boolean INITIALIZED = false;
    private static boolean INITIALIZING = false;
    @VisibleForTesting
    static final Cache<String, Schema> CURRENT_SCHEMA_BY_SESSION = CacheBuilder.newBuilder().maximumSize(ConfOtherOptions.USE_CACHE_SIZE.getInt()).build();

    public static ReadWriteLock getLock() {
        return LOCK;
    }

    public static void stopPreload() {
        STOP_PRELOAD.set(true);
    }

    public static boolean shouldStopPreload() {
        return STOP_PRELOAD.get();
    }
    
    /**
     * Rejects a name whose lower-case form is taken, so 'Sales' fails when 'sales' exists. If
     * directory creation fails, nothing is registered. The creator gets OWNER and ALL before save
     * persists the schema.
     */
    public static Schema add(String name, String user, String statement) throws IOException {
        if (SCHEMAS.containsKey(name.toLowerCase())) throw new IllegalStateException("Schema " + name + " already exists");
        Schema schema = new Schema(name);

        if (Cluster.needSaveMetadata()) {
            if (!IO.mkdirIfNotExists(getDirPath(name, 0)))
                throw new IOException("Can't create directory " + getDirPath(name, 0));
        }

        SCHEMAS.put(name.toLowerCase(), schema);


        // user have full right upon the schema
        schema.getPrivileges().grant(PrivilegeEntryPoint.OWNER, user);
        schema.getPrivileges().grant(PrivilegeEntryPoint.ALL, user);
        schema.save();
        if (Cluster.needSaveMetadata()) {
            AtlasBridge bridge = AtlasBridge.getInstance();
            bridge.notifySchemaCreation(schema, bridge.createPropeties(user, statement));
        }
        return schema;
    }

    public static void remove(String name) throws IOException {
        if (DEFAULT_NAME.equalsIgnoreCase(name)) throw new IllegalStateException("You can't delete the default schema");
        Schema schema = SCHEMAS.remove(name.toLowerCase());
        if (schema == null) throw new IllegalStateException("Schema " + name + " doesn't exists");
        // Sessions whose current schema is the removed one lose their cache entry and fall back to
        // the default schema.
        CURRENT_SCHEMA_BY_SESSION.asMap().entrySet().removeIf(entry -> entry.getValue().equals(schema));
        schema.drop();
        if (Cluster.needSaveMetadata()) {
            AtlasBridge.getInstance().notifySchemaDeletion(schema);
        }
    }

    /**
     * A null session, or one without a cached entry, gets the default schema; the default is
     * looked up on every call.
     */
    public static Schema getCurrentSchemaForSession(String session) {
        Schema defaultSchema = getDefault();
        if (session == null) {
            return defaultSchema;
        } else {
            Schema schema = CURRENT_SCHEMA_BY_SESSION.getIfPresent(session);
            return schema == null ? defaultSchema : schema;
        }
    }

    public static boolean hasCurrentSchemaForSession(String session) {
        if (session == null) {
            return false;
        } else {
            return CURRENT_SCHEMA_BY_SESSION.getIfPresent(session) != null;
        }
    }

    public static void setCurrentSchemaForSession(String session, Schema schema) {
        CURRENT_SCHEMA_BY_SESSION.put(session, schema);
    }


    public static Schema getDefault() {
        return get(DEFAULT_NAME);
    }

    public static Schema get(String name) {
        return SCHEMAS.get(name.toLowerCase().trim());
    }

    public static Schema getOrDefault(String name) {
        // getDefault() runs on every call, before the lookup, and its result is returned when no
        // schema has the trimmed, lower-cased name.
        return SCHEMAS.getOrDefault(name.toLowerCase().trim(), getDefault());
    }
    
    public static List<Schema> getAll() {
        return new ArrayList<>(SCHEMAS.values());
    }
    
    public static List<AbstractTable> getAllTables() {
        List<AbstractTable> tables = new ArrayList<>();
        SCHEMAS.values().stream().forEach(schema -> tables.addAll(schema.getAll()));
        return tables;
    }
    
    public static List<VTable> getAllVTables() {
        List<VTable> tables = new ArrayList<>();
        SCHEMAS.values().stream().forEach(schema -> tables.addAll(schema.getAllVTables()));
        return tables;
    }


    public static List<View> getAllViews() {
        List<View> views = new ArrayList<>();
        SCHEMAS.values().stream().forEach(schema -> views.addAll(schema.getAllViews()));
        return views;
    }

    /** return Schema.table  or if no schema was specified the current default schema
     * 
     * @param name table name
     * @return schema and table for the given name
     */
    public static SchemaTable getTableFromName(String name) {
        return getTableFromName(name, null);
    }

    /**
     * return Schema.table or if no schema was specified the current default schema for
     * the give session
     * @param name table name
     * @param session session identifier
     * @return schema and table for the given name
     */
    public static SchemaTable getTableFromName(String name, String session) {
        return getTableFromName(name, session, true);
    }

    /**
     * Splits on dots and lower-cases the unquoted parts. With exactly two parts, the first is the
     * schema. With one part, the schema is the session's current one, or null when
     * useDefaultSchema is false. With three or more, the schema stays the current one and only the
     * last part is used, so 'a.b.c' yields table 'c'.
     */
    public static SchemaTable getTableFromName(String name, String session, boolean useDefaultSchema) {
        String[] split = name.split("\\.");
        String schema = null;
        if (useDefaultSchema) {
            // This name comes from Schema.getName and is not lower-cased here.
            schema = Schemas.getCurrentSchemaForSession(session).getName();
        }
        if (split.length == 2) {
            schema = FieldEscaper.unQuoteFieldName(split[0], true).toLowerCase();
        }
        String table = FieldEscaper.unQuoteFieldName(split[split.length - 1], true).toLowerCase();
        return new SchemaTable(schema, table);
    }

    public static VTable getVTable(String name) {
        // Looks the name up as given in the default schema, without splitting or unquoting it as
        // extractVTable does.
        return getVTable(DEFAULT_NAME, name);
    }

    public static VTable getVTable(SchemaTable schemaTable) {
        return getVTable(schemaTable.getSchema(), schemaTable.getTable());
    }

    /**
     * extract a vtable from a simple or schema qualified table name, taking care of quoting
     * @param name table name
     * @return virtual table
     */
    public static VTable extractVTable(String name) {
        return getVTable(getTableFromName(name));
    }
    
    public static boolean existVTable(String name) {
        SchemaTable st = getTableFromName(name);
        return existVTable(st);
    }
    
    public static boolean existVTable(SchemaTable st) {
        Schema schema = SCHEMAS.get(st.getSchema());
        if (schema == null) return false;
        if (schema.isTableNotCorrectlyLoaded(st.getTable())) {
            // a table that failed to load still exists
            return true;
        }
        return schema.getTable(st.getTable()) != null;
    }

    public static AbstractTable getTable(String schemaName, String name) {
        Schema schema = SCHEMAS.get(schemaName);
        // Unlike existVTable and getVTableIf, an unknown schema throws here instead of returning
        // false or empty.
        if (schema == null) throw new IllegalArgumentException("Schema " + schemaName + " doesn't exist");
        return schema.getTable(name);
    }
    
    public static Optional<VTable> getVTableIf(String schemaName, String name) {
        Schema schema = SCHEMAS.get(schemaName);
        if (schema == null) return Optional.empty();
        VTable vt = schema.get(name);
        return vt != null ? Optional.of(vt) : Optional.empty();
    }

    public static VTable getVTable(String schemaName, String name) {
        Schema schema = SCHEMAS.get(schemaName);
        if (schema == null) throw new IllegalArgumentException("Schema " + schemaName + " doesn't exist");
        return schema.get(name);
    }
    
    public static List<VTable> getVTables() {
        List<VTable> tables = new ArrayList<>();
        SCHEMAS.values().stream().forEach(schema -> tables.addAll(schema.getAllVTables()));
        return tables;
    }
    
    public static List<VTable> getVTablesSortedByJoins() {
        List<VTable> tables = new ArrayList<>();
        SCHEMAS.values().stream().forEach(schema -> tables.addAll(schema.getAllVTables()));
        Collections.sort(tables, new Schema.TableWithJoinComparator());
        return tables;
    }
    
    public static List<VTable> getVTablesWithoutDummy() {
        return getVTables().stream().filter(vTable -> !vTable.isDummy()).collect(Collectors.toList());
    }
    
    public static List<VTable> getAllowedVTables(String user, SQL.Operation op) {
        return getAll().stream()
                                .flatMap(schema -> schema.getAllowedVTables(user, op).stream())
                                .sorted(Comparator.comparing(AbstractTable::getFullName))
                                .collect(Collectors.toList());
    }

    /**
     * Returns null both for an unknown table and when checkRights reports a missing privilege. The
     * name resolves against the default schema, not a session's.
     */
    public static VTable isAllowedVTable(String user, SQL.Operation op, String tableName) {
        VTable vTable = Schemas.getVTable(Schemas.getTableFromName(tableName));
        if (vTable == null) return null;
        Privilege.NoPrivilegeOn noacces = PrivilegeEntryPoint.checkRights(user, op, vTable);
        if (noacces != null) return null;
        return vTable;
    }

    public static boolean isInitializing() {
        return INITIALIZING;
    }
    
    public static boolean isInitialized() {
        return INITIALIZED;
    }

    /**
     * Returns the started preload thread so a caller can wait on it; the elapsed time is logged
     * even when loading throws.
     */
    public static Thread init() throws IOException {
        long start = System.currentTimeMillis();
        try {
            LOGGER.info("init: START");
            return doInit();
        } finally {
            long end = System.currentTimeMillis();
            LOGGER.info("init: END: time: (" + (end - start) + ")");
        }
    }
    
    private static Thread doInit() throws IOException {
        // Read before locking, so it tells whether an earlier init had finished; each Schema.init
        // receives it.
        boolean firstTime = !isInitialized();
        LOCK.writeLock().lock();
        try {
            STOP_PRELOAD.set(false);
            INITIALIZED = false;
            INITIALIZING = true;
            KillQueryManager.getInstance().clear();
            // Every old schema is unloaded before the map is emptied.
            SCHEMAS.values().stream().forEach(s -> s.unload());
            SCHEMAS.clear();
            String rootDir = WarehouseConfiguration.getInstance().getDirectory();
            List<IO.FileSpec> files = IO.listFiles(rootDir, IO.Listing.DIRECTORIES);
            files.removeIf(file -> !file.getName().endsWith(FOLDER_SUFFIX));
            List<String> fileNames = files.stream().map(f -> f.getName()).map(file -> file.substring(0, file.length() - FOLDER_SUFFIX.length())).collect(Collectors.toList());
            // SCHEMAS was just cleared, so getDefault() is null here. The default directory has no
            // suffix and is not listed, so 'default' is added unless a 'default.db' directory
            // exists. A directory 'sales.db' becomes 'sales'.
            if (getDefault() == null && !fileNames.contains(DEFAULT_NAME)) {
                fileNames.add(DEFAULT_NAME);
            }
            Map<Schema, List<IO.FileSpec>> allSchemasAndTablesFiles = new HashMap<>();
            int nbTables = 0;
            // First pass loads every schema and counts its table directories, so the progress
            // total is set before any table is initialized.
            for (String name:fileNames) {
                Schema schema = new Schema(name).load();
                String schemaName = name.toLowerCase();
                SCHEMAS.put(schemaName, schema);
                List<IO.FileSpec> tableFiles = schema.getTableFiles(IO.Listing.DIRECTORIES);
                nbTables += tableFiles.size();
                allSchemasAndTablesFiles.put(schema, tableFiles);
            }
            Cluster.getInstance().getStatus().setTotalProgression(nbTables);

            Map<String, List<String>> mapViewsBySchemaAndName = new HashMap<>();
            // Second pass: a schema whose init throws a RuntimeException is logged and removed,
            // yet its view list is still handed to Views.init.
            for (String name:fileNames) {
                List<String> viewNames = new ArrayList<>();
                String schemaName = name.toLowerCase();
                Schema schema = SCHEMAS.get(schemaName);
                try {
                    schema.init(firstTime, viewNames, allSchemasAndTablesFiles.getOrDefault(schema, Collections.emptyList()));
                } catch (RuntimeException e) {
                    LOGGER.error("Failure while initializing schema " + schemaName, e);
                    SCHEMAS.remove(schemaName);
                }
                mapViewsBySchemaAndName.put(schemaName, viewNames);
            }
            // Runs after every schema is initialized; each table's prefetch failure is logged
            // without stopping the others.
            completeTableFetching();
            Views.init(mapViewsBySchemaAndName);

            Cluster.getInstance().getStatus().resetProgression();

        } finally {
            // Set even on failure, so a failed reload still reports the registry as initialized
            // with whatever schemas were loaded.
            INITIALIZED = true;
            INITIALIZING = false;
            LOCK.writeLock().unlock();
        }

        // Started only after the write lock is released, and not at all if the rebuild throws.
        Thread preloadTablesThread = new Thread(Schemas::preloadTables);
        preloadTablesThread.start();
        return preloadTablesThread;
    }

    private static void completeTableFetching() {
        getVTables().forEach(Schemas::completeFetchTable);
    }

    private static void completeFetchTable(VTable vt) {
        try {
            vt.prefetchComplete(); 
        } catch(Exception e) {
            LOGGER.error("Failure while completing table prefetch "+vt.getFullName(), e);
        }
    }
    
    public static void saveLastAccess() {
        getVTables().forEach(vt -> vt.saveLastAccess());
    }
    
    private static void preloadTables() {
        EventInfo info = EventList.addAndStart(new EventInfo(EventInfo.EventType.PRELOAD_FINISHED));
        int nbTables = 0;
        int lastDays = ConfBaseOptions.PREFETCH_DAYS.getInt();
        // A PREFETCH_DAYS of 0 means an empty list, so the event reports '0 indexes loaded'.
        List<VTable> vTables = lastDays == 0 ?new LinkedList<>():getVTables();
        try {
            for (VTable table:vTables) {
                nbTables += table.preload(STOP_PRELOAD);
            }
        } catch (IOException ex) {
            // An IOException skips the remaining tables; the finally block still closes the event
            // with the count so far.
            LOGGER.error("Fail preloading tables.",ex);
            return;
        } finally {
            if (info != null) {
                info.setComment(nbTables + " indexes loaded");
                info.stop();
            }
        }
    }
    
    public static String getDirPath(String name, int iDisk) {
        // Matched case-insensitively: 'DEFAULT' maps to folder 'default', while 'Sales' maps to
        // 'Sales.db'.
        name = DEFAULT_NAME.equalsIgnoreCase(name) ? DEFAULT_NAME : name + FOLDER_SUFFIX;
        return WarehouseConfiguration.getInstance().getPath(name);
    }

    public static List<Table> getLastTables() {
        // Each last access time is copied once before sorting, so the comparator sees fixed values
        // while tables keep being accessed. The most recent access comes first.
        List<TableWithImmutableLastAccessTime> all = new ArrayList<>();
        SCHEMAS.values().forEach(schema -> schema.getTables().forEach(vtable -> vtable.tables.forEach(table -> all.add(new TableWithImmutableLastAccessTime(table)))));
        Collections.sort(all, (o1, o2) -> Long.compare(o2.lastAccess, o1.lastAccess));
        List<Table> result = new ArrayList<>();
        all.forEach((fixedTable) -> result.add(fixedTable.table));
        return result;
    }

    public static List<Table> getElasticMergedTables() {
        List<Table> all = new ArrayList<>();
        for (Schema schema:SCHEMAS.values()) {
            schema.getElasticMergedTables().stream().
                    flatMap(vtable -> vtable.tables.stream()).
                    forEach(all::add);
        }
        return all;
    }

    private Schemas() {
        // this should not exist
    }

    public static class SchemaTable {
        private final String schema;
        private final String table;
        private final String fullName;

        public SchemaTable(String schema, String table) {
            this.schema = schema;
            this.table = table;
            // Schema 'sales' and table 'orders' give `sales`.`orders`, and a null schema gives
            // `null`.`orders`. equals and hashCode use this string alone.
            this.fullName = '`' + schema + "`.`" + table + '`';
            
        }

        public String getSchema() {
            return schema;
        }

        public String getTable() {
            return table;
        }

        public String getFullName() {
            return fullName;
        }

        @Override
        public String toString() {
            return fullName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SchemaTable that = (SchemaTable) o;
            return Objects.equals(fullName, that.fullName);
        }

        @Override
        public int hashCode() {
            return fullName.hashCode();
        }
        
    }
    
    private static class TableWithImmutableLastAccessTime {
        long lastAccess;
        Table table;

        public TableWithImmutableLastAccessTime(Table table) {
            this.lastAccess = table.getLastAccess();
            this.table = table;
        }
    }
    
}
