/*
 * Holds the query plans recorded for one virtual table on one day, keyed by statement text, and
 * serializes them per cluster node to the table directory + /analysis/ + date + /node number +
 * /sql.bin. Equality is table full name plus date, so IncrementalService can use newly built
 * instances as lookup keys. add loads the local node's file once before inserting, so a later save
 * rewrites that file with old and new plans together; loadAll and loadAllExceptLocal merge other
 * nodes' files into the same map. The plan map is locked in add, save and the getters.
 */
package io.lornelix.admin.analyser;

import io.lornelix.VTable;
import io.lornelix.admin.IncrementalSQLPlan;
import io.lornelix.conf.ConfAnalyserOptions;
import io.lornelix.file.IO;
import io.lornelix.server.Cluster;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IncrementalStore {

    private static final Logger LOGGER = LogManager.getLogger(IncrementalStore.class);
    
    /**
     * Per-instance counter for generated plan keys.
     */
    private int NAME_GENERATOR = 0;

    public final static String FILE = "/sql.bin";
    
    /**
     * Produces the date folder name as a four-digit year, two-digit month and two-digit day joined
     * by hyphens, formatted in the system zone.
     */
    public final static DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());

    private final VTable target;
    private final LocalDate date;

    /**
     * Keyed by statement text or a generated name; a duplicate key increments the existing plan's
     * hit count instead of replacing it.
     */
    private final Map<String, IncrementalSQLPlan> plans = new HashMap<>();

    /**
     * Set at the start of any load, even when no file exists, so add attempts the local load only
     * once.
     */
    private boolean isLoaded = false;

    public IncrementalStore(VTable target, LocalDate date) {
        this.target = target;
        this.date = date;
    }

    public VTable getTarget() {
        return target;
    }

    private String getFilePath(int nodeNumber) {
        return getFilePath(date, nodeNumber);
    }

    /**
     * For node 2 this gives the table directory, then /analysis/, the formatted date, /2 and
     * /sql.bin.
     */
    private String getFilePath(LocalDate d, int nodeNumber) {
        StringBuilder builder = new StringBuilder();
        builder.append(target.getDirPath())
                .append(IncrementalService.DIRECTORY)
                .append(DATE_FMT.format(d))
                .append("/")
                .append(nodeNumber)
                .append(IncrementalStore.FILE);
        return builder.toString();
    }
    
    private String getRootDirectory(LocalDate d) {
        StringBuilder builder = new StringBuilder();
        builder.append(target.getDirPath())
                .append(IncrementalService.DIRECTORY)
                .append(DATE_FMT.format(d));
        return builder.toString();
    }
    
    /**
     * Root of the whole analysis tree for a table, covering every date.
     */
    static String getRootDirectory(VTable vt) {
        StringBuilder builder = new StringBuilder();
        builder.append(vt.getDirPath())
                .append(IncrementalService.DIRECTORY);
        return builder.toString();
    }

    public int getPlanCount() {
        synchronized (plans) {
            return plans.size();
        }
    }

    public List<IncrementalSQLPlan> getPlans() {
        synchronized (plans) {
            // Returns a copy so callers can iterate without holding the lock.
            return new ArrayList(plans.values());
        }
    }
  
    public void add(String sql, IncrementalSQLPlan plan) {
        synchronized (plans) {
            if (!isLoaded) {
                try {
                    load();
                } catch (IOException ex) {
                    LOGGER.error("Fail to load existing plan store.", ex);
                }
            }
            if (sql == null) {
                sql = nextGeneratedName();
            }
            // The check runs before insertion with a strict comparison: with a maximum of 100, a
            // map of 100 still accepts one more plan; once it holds 101, new plans and hit
            // increments are both ignored.
            if (plans.size() > ConfAnalyserOptions.ANALYZER_HISTORY_MAX.getInt()) {
                return;
            }
            IncrementalSQLPlan previous = plans.get(sql);
            if (previous == null) {
                plans.put(sql, plan);
            } else {
                previous.incrementHit();
            }
        }
    }

    /**
     * Serializes the whole map to this node's file for the store's date; the lock is held so the
     * map cannot change during serialization.
     */
    public void save() throws IOException {
        synchronized (plans) {
            String path = getFilePath(Cluster.getInstance().getHost().getNodeIdentifier());
            try (OutputStream out = new BufferedOutputStream(IO.getOutputStream(path, false))) {
                try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
                    oos.writeObject(plans);
                }
            }
        }
    }
    
    /**
     * Deletes the date folders for this store's date and the 14 days before it, 15 in all; older
     * folders are not touched.
     */
    public void clearOldPlans() {
        LocalDate d = date;
        for (int i = 0; i < 15; i++) {
            String path = getRootDirectory(d);
            try {
                if (IO.fileExists(path)) {
                    IO.deleteDirectory(path);
                }
            } catch (IOException ex) {
                LOGGER.warn("Unable to check old plan " + path, ex);
            }
            d = d.minusDays(1);
        }
    }

    public void loadAll() throws IOException {
        String path = getRootDirectory(date);
        if (!IO.fileExists(path)) {
            return;
        }
        // Reads the files of nodes numbered 0 up to the running node count minus one; files of
        // other numbers are not read.
        for (int i = 0; i < Cluster.getInstance().getNodes().getRunningNodeCount(); i++) {
            load(i);
        }
    }
    
    public void loadAllExceptLocal() throws IOException {
        String path = getRootDirectory(date);
        if (!IO.fileExists(path)) {
            return;
        }
        // load all but local
        for (int i = 0; i < Cluster.getInstance().getNodes().getRunningNodeCount(); i++) {
            // The local node is skipped because the caller already holds its plans in memory.
            if (i != Cluster.getInstance().getHost().getNodeIdentifier()) {
                load(i);
            }
        }
    }

    public void load() throws IOException {
        load(Cluster.getInstance().getHost().getNodeIdentifier());
    }

    /**
     * Merges the file into the map, so entries from the file overwrite any plan with the same key;
     * a missing file leaves the map unchanged.
     */
    public void load(int nodeNumber) throws IOException {
        isLoaded = true;
        String path = getFilePath(nodeNumber);
        if (!IO.fileExists(path)) {
            return;
        }
        try (InputStream in = new BufferedInputStream(IO.getInputStream(path))) {
            try (ObjectInputStream ois = new ObjectInputStream(in)) {
                Object read = ois.readObject();
                // Accepts either a list, giving each plan a generated name, or the map written by
                // save.
                if (read instanceof List) {
                    List<IncrementalSQLPlan> lread = (List) read;
                    lread.forEach((p)->{
                        plans.put(nextGeneratedName(), p);
                    });
                } else {
                    plans.putAll((Map) read);
                }
            }
        } catch (ClassNotFoundException ex) {
            // A missing class while deserializing is rethrown as an IOException so callers handle
            // one exception type.
            throw new IOException(ex);
        }
    }
    
    /**
     * If sql0 and sql1 are already keys and the counter is 0, this returns sql2 and leaves the
     * counter at 3.
     */
    private String nextGeneratedName() {
        String name;
        do {
            name = "sql" + NAME_GENERATOR++;
        } while (plans.containsKey(name));
        return name;
    }

    @Override
    public int hashCode() {
        // Built from the table full name and date, matching equals, so two instances for the same
        // table and day collide as keys.
        int hash = 7;
        hash = 89 * hash + Objects.hashCode(target.getFullName());
        hash = 89 * hash + Objects.hashCode(date);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final IncrementalStore other = (IncrementalStore) obj;
        if (!Objects.equals(this.target.getFullName(), other.target.getFullName())) {
            return false;
        }
        return Objects.equals(this.date, other.date);
    }

    @Override
    public String toString() {
        return "Incremental analysis " + getFilePath(Cluster.getInstance().getHost().getNodeIdentifier());
    }

}
