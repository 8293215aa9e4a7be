package io.lornelix.admin.analyser;

import au.com.bytecode.opencsv.CSVWriter;

import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.admin.AbstractAnalyser;
import io.lornelix.admin.AbstractReq;
import io.lornelix.admin.AnalyserFactory;
import io.lornelix.admin.AnalyserParameters;
import io.lornelix.conf.ConfAnalyserOptions;
import io.lornelix.file.IO;
import io.lornelix.monitor.WebUtils;
import io.lornelix.server.Master;
import io.lornelix.server.Request;
import io.lornelix.util.NamedThreadFactory;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The smart indexing proceeding.
 */
public class SmartIndexer {

    private static final Logger LOGGER = LogManager.getLogger(SmartIndexer.class);

    /** The CSV columns */
    private static final String[] HEADERS = {
                                              "DATE",                   // 0
                                              "TYPE",                   // 1
                                              "STATUS",                 // 2
                                              "NAME",                   // 3
                                              "MAIN",                   // 4
                                              "HITS",                   // 5
                                              "SIZE",                   // 6
                                              "COUNT",                  // 7
                                              "BEWARE",                 // 8
                                              "SPEC",                   // 9
                                              "PREJOIN",                // 10
                                              "TUNING",                 // 11
                                              "ACTION",                 // 12
                                              "MIN_HIT",                // 13
                                              "COEF_MERGE",             // 14
                                              "NB_DAYS",                // 15
                                              "FIELDS",                 // 16
                                              "JOINS",                  // 17
                                              "MERGE_STRATEGY",         // 18
                                              "MAX_EXPECTED_INDEXES"};  // 19

    /** The usage type */
    public enum IndexingUsage {
        SMART,
        AUTO
    }

    /** The file to dump the result */
    private final String             file;
    private final VTable             vtable;
    private final AnalyserParameters parameters;
    /** The current usage type */
    private IndexingUsage            usage         = IndexingUsage.SMART;
    /** True while this instance is running */
    private volatile boolean         isRunning     = false;
    /** Commands launched by the analyses */
    private final List<String>       commandsLaunched = new ArrayList<>();

    /**
     * Shared by every instance, so at most ANALYSER_SMART_THREADS indexing runs execute at once
     * across all tables. A permit is taken in execute and given back only in runIndexing.
     */
    private static final Semaphore INDEXINGS = new Semaphore(ConfAnalyserOptions.ANALYSER_SMART_THREADS.getInt());

    /**
     * A cached pool creates threads on demand with no upper bound; the semaphore above is what
     * limits how many indexing tasks are in flight.
     */
    private static final ExecutorService INDEXERS = Executors.newCachedThreadPool(new NamedThreadFactory("SmartIndexer"));

    private SmartAuditing auditing;

    /**
     * Create an instance of smart indexing for the given VTable
     *
     * @param table The table concerned
     * @param file The file to dump the result (should be in .csv format)
     */
    public SmartIndexer(VTable table, String file) {
        this(table, new AnalyserParameters(), file);
    }

    /**
     * Create an instance of smart indexing for the given VTable with the given parameters
     *
     * @param table The table concerned
     * @param params The analyser parameters
     * @param file The file to dump the result (should be in .csv format)
     */
    public SmartIndexer(VTable table, AnalyserParameters params, String file) {
        this.file = file;
        this.vtable = table;
        this.parameters = params;
    }

    public void setAuditing(SmartAuditing auditing) {
        this.auditing = auditing;
    }

    public VTable getTable() {
        return vtable;
    }

    /**
     * Set the indexer usage
     *
     * @param usage The new usage
     */
    public void setUsage(IndexingUsage usage) {
        this.usage = usage;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public AnalyserParameters getParameters() {
        return parameters;
    }

    public List<String> getCommandsLaunched() {
        return commandsLaunched;
    }

    /**
     * Launch a new smart indexing process during the timeout
     *
     * @param timeout The maximum amount of time in minutes to wait for an indexing slot (0 for no timeout)
     * @return The future or empty value if no indexing has been performed
     */
    public Optional<Future<?>> execute(long timeout) {
        LOGGER.info("Running scheduled analysis for '" + vtable.getFullName() + "'");
        isRunning = true;
        // Checked before the stream is opened in append mode, since opening it may create the
        // file. The header row is therefore written only into a new file.
        boolean isAppend = IO.fileExistsSafe(file);
        try (CSVWriter writer = new CSVWriter(new OutputStreamWriter(IO.getOutputStream(file, true)))) {
            if (!isAppend) { // Add header
                writer.writeNext(HEADERS);
            }

            // Run analyse, dump report and get proposals
            AbstractAnalyser res = AnalyserFactory.analyse(vtable.getFullName(), parameters);
            List<AbstractReq> proposals = res.getProposals();
            dumpProposal(writer, proposals);

            // Names of the proposed indexes. They are left out of the other-indexes dump and never
            // dropped. Proposals without a name are ignored here.
            final Set<String> indexNames = proposals.stream()
                                                    .filter(req -> req.getIndexName() != null)
                                                    .map(AbstractReq::getIndexName)
                                                    .collect(Collectors.toSet());
            // Dump other indexes
            dumpOtherIndexes(writer, indexNames);

            LOGGER.info("Analysis completed for '" + vtable.getFullName() + "'");

            // Run automatic indexing
            if (parameters.getAutomatic() == AnalyserParameters.AutomaticHandling.LOG) {
                // LOG mode only writes the report: no commands are built and no indexing slot is
                // taken.
                isRunning = false;
                return Optional.empty();
            }
            // Create requests
            Master master = Master.get();
            List<String> createCommands = new LinkedList<>();
            List<String> dropCommands = new LinkedList<>();
            // createIndex skips proposals whose index already exists, so createCommands holds only
            // indexes still to be built.
            proposals.stream().forEach(p -> createIndex(p, createCommands));
            commandsLaunched.addAll(createCommands);
            if (parameters.getAutomatic() == AnalyserParameters.AutomaticHandling.CREATE_DELETE) {
                // Only CREATE_DELETE drops anything: every non-main table of this vtable that is
                // not among the proposed names gets a DROP INDEX.
                vtable.getTables().stream().forEach(t -> dropIndex(t, dropCommands, indexNames));
                commandsLaunched.addAll(dropCommands);
                LOGGER.info("Automatic analyzer, suggested '" + createCommands.size()
                        + "' ADD INDEX and '" + dropCommands.size() + "' DROP INDEX ...");
            } else {
                LOGGER.info("Automatic analyzer, suggested '" + createCommands.size() + "' ADD INDEX ...");
            }
            // Check the number of indexes
            int newCount = vtable.getIndexCount() + createCommands.size() - dropCommands.size();
            if (newCount > ConfAnalyserOptions.ANALYSER_SMART_MAX_INDEXES.getInt()) {
                LOGGER.warn(
                        String.format(
                                "Automatic analyzer, number of indexes %d will exceed index limit (%d)",
                                newCount,
                                ConfAnalyserOptions.ANALYSER_SMART_MAX_INDEXES.getInt()));
                isRunning = false;
                return Optional.empty();
            }
            // Wait for an indexing slot
            if (timeout > 0) {
                // The timeout is in minutes. On expiry no permit is held and nothing is submitted.
                if (!INDEXINGS.tryAcquire(timeout, TimeUnit.MINUTES)) {
                    isRunning = false;
                    return Optional.empty();
                }
            } else {
                // A zero or negative timeout waits without limit; an interrupt while waiting lands
                // in the catch below.
                INDEXINGS.acquire();
            }
            // Run requests
            return Optional.of(INDEXERS.submit(() -> runIndexing(master, createCommands, dropCommands)));
        } catch (IOException ex) {
            LOGGER.error("Scheduled analyse failure.", ex);
        } catch (InterruptedException exc) {
            LOGGER.warn("Scheduled analyse interruption.", exc);
            Thread.currentThread().interrupt(); // Set interrupt flag back to true
        }
        isRunning = false;
        return Optional.empty();
    }

    /**
     * Run the index creation and drop commands, then release the indexing slot
     *
     * @param master The master executing the requests
     * @param createCommands The index creation commands
     * @param dropCommands The index drop commands
     */
    private void runIndexing(Master master, List<String> createCommands, List<String> dropCommands) {
        if (auditing != null) {
            auditing.addLine(
                    new SmartAuditing.AuditLine(
                            SmartAuditing.AuditLine.Action.INDEXING_START,
                            vtable.getFullName()));
        }
        LOGGER.info("Automatic analyzer, running " + vtable.getFullName());
        // The finally block returns the slot and clears isRunning even if a request throws.
        try {
            boolean errors = false;
            for (String s : createCommands) {
                Request req = master.createRequest(s, parameters.getUser(), "", parameters.getHost(), true);
                // Every creation is attempted even after one returns true; any true return leaves
                // errors true.
                errors |= master.executeAndCleanRequest(req);
            }
            // Drops run only when no creation reported an error, so existing indexes are kept
            // whenever a creation failed.
            if (errors) {
                LOGGER.error("Errors during index creation, drop commands will not be perfomed.");
            } else {
                for (String s : dropCommands) {
                    Request req = master.createRequest(s, parameters.getUser(), "", parameters.getHost(), true);
                    master.executeAndCleanRequest(req);
                }
                // Metrics are reset only after a run without creation errors.
                IncrementalService.getInstance().resetMetrics(vtable);
            }
            // The end line is written whether or not creation errors occurred.
            if (auditing != null) {
                auditing.addLine(
                        new SmartAuditing.AuditLine(
                                SmartAuditing.AuditLine.Action.INDEXING_END,
                                vtable.getFullName()));
            }
            LOGGER.info("Automatic analyzer, ending " + vtable.getFullName());
        } finally {
            isRunning = false;
            INDEXINGS.release();
        }
    }

    /**
     * Create the new index sql
     *
     * @param proposal The proposal to create the new index
     * @param commands The command to append the new command to
     */
    private void createIndex(AbstractReq proposal, List<String> commands) {
        String name = proposal.getIndexName();
        VTable vt = proposal.getVTable();
        // Looked up by name on the proposal's own vtable, which can differ from this one.
        Table index = vt.getTable(name);
        if (index != null) { // Already exist
            return;
        }
        // Extract name and fields and join ...
        int whereToAdd = vtable.getName().equals(vt.getName()) ? commands.size() : 0;
        List<String> fields = proposal.getProposal().getProposals();
        List<String> sqls = proposal.getProposal().getProposalsJoins().stream().map(j -> j.getSql()).collect(Collectors.toList());
        commands.add(whereToAdd, createAddSQL(vt, fields, sqls));
    }

    /**
     * Drop the existing index sql
     *
     * @param t the existing index to drop
     * @param commands the sql content to append the request to
     * @param indexNames List of index names
     */
    private void dropIndex(Table t, List<String> commands, Set<String> indexNames) {
        if (t.isMain()) { // Can't drop this one
            return;
        }
        String name = t.getName();
        if (indexNames.contains(name)) {
            // Still proposed
            return;
        }
        commands.add(createDropSQL(vtable, name));
    }

    /**
     * @param vtable the table to create the new index on
     * @param fields The fields that compose the new index
     * @param joins the sql joins that compose it
     * @return The ADD INDEX statement
     */
    private String createAddSQL(VTable vtable, List<String> fields, List<String> joins) {
        // E.g. schema s, table t, fields [a, b], joins [J1] give "ALTER TABLE `s`.`t` ADD INDEX
        // (a, b) J1 ". Fields and joins are inserted as given and unquoted, and the result ends
        // with a space. No fields give "ADD INDEX () ".
        StringBuilder builder = new StringBuilder();
        builder.append("ALTER TABLE `").append(vtable.getSchema()).append("`.`").append(vtable.getName()).append("` ADD INDEX (");
        boolean first = true;
        for (String s : fields) {
            if (first) {
                first = false;
            } else {
                builder.append(", ");
            }
            builder.append(s);
        }
        builder.append(") ");
        joins.stream().forEach(j -> builder.append(j).append(" "));
        return builder.toString();
    }

    /**
     * @param vTable the table to drop the index from
     * @param name the index name
     * @return The DROP INDEX statement
     */
    private String createDropSQL(VTable vTable, String name) {
        StringBuilder builder = new StringBuilder();
        // The index name is appended without the backquotes used for schema and table.
        builder.append("ALTER TABLE `").append(vTable.getSchema()).append("`.`").append(vTable.getName()).append("` DROP INDEX ").append(name);
        return builder.toString();
    }

    /**
     * Dump the result of analyse
     *
     * @param writer The CSV writer
     * @param proposals The analyse results
     */
    private void dumpProposal(CSVWriter writer, List<AbstractReq> proposals) {
        Date d = new Date();
        // One array is reused for every row. writeIndex overwrites all HEADERS.length slots, and
        // each row is written before the next overwrite.
        String[] line = new String[HEADERS.length];
        for (AbstractReq r : proposals) {
            String name = r.getIndexName();
            Table index = vtable.getTable(name);
            // An existing index is reported with its actual fields, a new one with the proposed
            // fields. Joins always come from the proposal.
            List<String> fields = index == null ?
                    r.getProposal().getProposals() :
                    index.getFieldRepresentations();
            List<String> sqls = r.getProposal().getProposalsJoins().stream().map(j -> j.getSql()).collect(Collectors.toList());
            int hits = r.getNbHit();
            boolean beware = r.isBeware();
            writeIndex(d, line, fields, sqls, hits, beware, index, true);
            writer.writeNext(line);
        }
    }

    /**
     * Dump other indexes (ie, not in the proposal of the analyse)
     *
     * @param writer The CSV writer
     * @param indexNames The index names of the propositions
     */
    private void dumpOtherIndexes(CSVWriter writer, Set<String> indexNames) {
        Date d = new Date();
        String[] line = new String[HEADERS.length];
        for (Table index : vtable.getTables()) {
            // Main tables and proposed indexes are skipped, leaving the indexes the analysis did
            // not propose. These are written with 0 hits, beware false and status OUTDATED.
            if (index.isMain() || indexNames.contains(index.name)) {
                continue;
            }
            List<String> fields = index.getFieldRepresentations();
            List<String> sqls = index.getJoins().stream().map(j -> j.getSql()).collect(Collectors.toList());
            writeIndex(d, line, fields, sqls, 0, false, index, false);
            writer.writeNext(line);
        }
    }

    /**
     * Write an index to a csv file
     *
     * @param d The current date
     * @param line The current line to write into
     * @param fields fields of the index
     * @param joins the sql joins
     * @param hits The hit numbers
     * @param beware True if the index might be dropped soon
     * @param index The index to write
     * @param proposal True if it is a proposal
     */
    private void writeIndex(Date d, String[] line, List<String> fields, List<String> joins, int hits, boolean beware,
            Table index, boolean proposal) {
        // Defaults for a NEW index, which has no table yet: empty name, zero size and count, MAIN
        // false.
        String name = "";
        long size = 0;
        long count = 0;
        boolean main = false;
        if (index != null) {
            name = index.getName();
            size = index.getMemorySize();
            count = index.getCount();
            // MAIN reflects whether the index holds all main fields of its vtable, not the isMain
            // flag.
            main = index.vtable.hasAllMainFields(index);
        }
        // The fill order must match HEADERS position by position; exactly 20 values are written.
        int i = 0;
        line[i++] = WebUtils.TIME.format(d);
        line[i++] = usage.name();
        // NEW when no table exists, EXISTING for an existing proposed index, OUTDATED for an
        // existing index that was not proposed.
        line[i++] = index == null ? "NEW" : proposal ? "EXISTING" : "OUTDATED"; // NEW, EXISTING, OUTDATED
        line[i++] = name;
        line[i++] = String.valueOf(main);
        line[i++] = String.valueOf(hits);
        line[i++] = String.valueOf(size);
        line[i++] = String.valueOf(count);
        line[i++] = String.valueOf(beware);
        line[i++] = parameters.getHandling().name();
        line[i++] = String.valueOf(parameters.isPrejoin());
        line[i++] = parameters.getIndexHandling().name();
        line[i++] = parameters.getAutomatic().name();
        line[i++] = String.valueOf(parameters.getMinHit());
        line[i++] = String.valueOf(parameters.getMergeStrategy().coefMerge());
        line[i++] = String.valueOf(parameters.getNbDays());
        line[i++] = fields.stream().collect(Collectors.joining(","));
        line[i++] = joins.stream().collect(Collectors.joining(","));
        line[i++] = String.valueOf(parameters.getMergeStrategy().mergePolicy());
        line[i++] = String.valueOf(parameters.getMergeStrategy().maxExpectedIndexes());
    }

}
