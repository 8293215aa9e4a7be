/*
 * Journals QueryInfo records in per-day lists, stored under the history directory with file names
 * taken from dates. A single shared list named "last" is created when the class loads, and the
 * static add and lookup methods route to it. Only that list keeps a map from (uniqueId, subId) to
 * QueryInfo. The add, remove and clear hooks keep this map in step with the live list, which lets
 * createIfAbsent find a running query or one of its sub-queries. Other instances are built per
 * date name to read older lists.
 */
package io.lornelix.server.events;

import au.com.bytecode.opencsv.CSVWriter;

import io.lornelix.file.IO;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class QueryList extends JournalList<QueryInfo> {

    /**
     * Date Pattern with YYYY-MM-DD
     */
    private static final Pattern DATE_PATTERN = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}$");

    /**
     * Name of the current query list : last
     */
    public static final String CURRENT = "last";

    /**
     * Prefix of query history files.
     */
    public static final String PREFIX = "qry_";

    /**
     * Only this query is put in read/write mode.
     */
    private static QueryList current;

    static {
        // Built once in the static initializer, so getCurrent and the static helpers always have
        // the "last" list to delegate to.
        current = new QueryList(CURRENT);
    }

    /**
     * List of current queries, not written on the disk.
     */
    private Map<QueryIdentifier, QueryInfo> map;

    /**
     * Per-day QueryList component.
     * @param fileName date for this query list
     */
    public QueryList(String fileName) {
        // Only the list named CURRENT gets a map. Every other instance leaves map null, so the
        // live-list hooks skip indexing for it.
        super(fileName, "");
        if (CURRENT.equals(fileName)) {
            // it is the current Query list
            map = new ConcurrentHashMap<>();
        }
    }


    @Override
    public String getPrefix() {
        return PREFIX;
    }

    @Override
    protected void addElementToLiveList(QueryInfo req) {
        // Indexes the query under its (uniqueId, subId) pair before handing it to the superclass
        // live list. The same pair is used by the remove hook.
        if (map != null) {
            // index queryinfo by unique id and sub id
            map.put(new QueryIdentifier(req.getUniqueId(), req.getSubId()),
                    req);
        }
        super.addElementToLiveList(req);
    }

    @Override
    protected void removedFromLiveList(QueryInfo req) {
        // A null query, or a list without a map, is ignored.
        if (map != null && req != null) {
            map.remove(new QueryIdentifier(req.getUniqueId(), req.getSubId()));
        }
    }

    @Override
    protected void clearLiveList() {
        // The map is cleared together with the live list so that lookups cannot return entries the
        // list no longer holds.
        if (map != null) {
            map.clear();
        }
        super.clearLiveList();
    }

    @Override
    public String getDirectory() {
        return getHistoryDirectory();
    }

    @Override
    boolean isShared() {
        return true;
    }

    @Override
    String getCurrentName() {
        return CURRENT;
    }


    @Override
    JournalList getCurrentList() {
        return current;
    }

    @Override
    QueryInfo create() {
        return new QueryInfo();
    }

    @Override
    JournalList createList(String name) {
        return new QueryList(name);
    }


    /**
     * Add the query to the list.
     * @param req new request
     * @return req or null if req is null
     */
    public static QueryInfo add(QueryInfo req) {
        // A null query is ignored. Any other query is always added to the current list, whichever
        // instance the caller holds.
        if (req == null) {
            return null;
        }
        getCurrent().doAdd(req);
        return req;
    }

    public List<QueryInfo> getHistory() {
        // History keeps only top-level queries (subId 0). getList additionally drops those without
        // a statement text.
        return super.doGetHistory(q -> q.getSubId() == 0);
    }

    public List<QueryInfo> getList() {
        return super.doGetList(QueryList::notASubQuery);
    }

    private static boolean notASubQuery(QueryInfo queryInfo) {
        // Rejects sub-queries first, then queries whose statement is null or empty.
        if (0 != queryInfo.getSubId()) return false;
        return null != queryInfo.getStatement() && !queryInfo.getStatement().isEmpty();
    }

    public List<QueryInfo> getListWithSubQueries() {
        return super.doGetList();
    }


    public static QueryList getCurrent() {
        return current;
    }

    @Override
    public Collection<JournalList> doGetCurrents() {
        List<JournalList> currents = new LinkedList<>();
        currents.add(current.getCurrentList());
        return currents;
    }

    public static Collection<QueryList> getCurrents() {
        // The unchecked cast holds because doGetCurrents returns only current, which is a
        // QueryList.
        return (Collection<QueryList>) (Collection) current.doGetCurrents();
    }

    public static Collection<QueryList> getQueries(String date) {
        // A null date or "last" in any letter case returns the current list. Any other string is
        // passed to doGetQueries.
        if (date == null || date.equalsIgnoreCase(CURRENT)) {
            return getCurrents();
        }

        return (Collection<QueryList>) (Collection) current.doGetQueries(date);
    }

    public static void waitForPendingQueryInfo(long maxWaitTimeNano) throws InterruptedException {
        // Waits at most maxWaitTimeNano for tasks submitted to the current list.
        if (current != null) {
            current.waitForSubmittedTaskCompleted(maxWaitTimeNano);
        }
    }

    public Set<String> getDates(LocalDate startDate, LocalDate endDate) throws IOException {
        String directory = getDirectory();
        // With no history directory, only "last" is offered.
        if (!IO.fileExists(directory)) {
            Set<String> res = new HashSet<>();
            res.add(CURRENT);
            return res;
        }
        List<IO.FileSpec> fileNames = IO.listFiles(directory, IO.Listing.FILES);
        Set<String> selNames = new HashSet<>();
        for (IO.FileSpec fs : fileNames) {
            String fileName = fs.getName();
            int ext = fileName.lastIndexOf('.');
            // The text before the last dot is parsed with DATE_FMT. A day is kept when it lies
            // strictly between the bounds or equals endDate. With startDate D and endDate D+3,
            // days D+1 to D+3 are kept and D is not. Names that fail to parse, including "last",
            // are skipped silently.
            String sdate = ext > 0 ? fileName.substring(0, ext) : fileName;
            try {
                LocalDate date = LocalDate.parse(sdate, DATE_FMT);
                if ((date.isBefore(endDate) && date.isAfter(startDate)) || date.isEqual(endDate)) {
                    selNames.add(sdate);
                }
            } catch (DateTimeParseException e) {
            }
        }
        return selNames;
    }

    public List<String> getDates() throws IOException {
        String directory = getDirectory();
        if (!IO.fileExists(directory)) {
            List<String> res = new ArrayList<>();
            res.add(CURRENT);
            return res;
        }
        List<IO.FileSpec> files = IO.listFiles(directory, IO.Listing.FILES);
        List<String> res = new ArrayList<>();
        for (IO.FileSpec fs : files) {
            String name = fs.getName();
            // Drops the last four characters of every file name as the ".log" extension without
            // checking the suffix. A name shorter than four characters makes substring throw.
            String dateFileName = name.substring(0, name.length() - ".log".length());
            // Keeps names shaped YYYY-MM-DD, or "last" in any letter case.
            if (DATE_PATTERN.matcher(dateFileName).matches() || CURRENT.equalsIgnoreCase(dateFileName)) {
                res.add(dateFileName);
            }
        }
        // let's add current date
        String currentDate = computeFileName();
        // The name from computeFileName is appended when absent, so it is listed even if no file
        // by that name was found.
        if (!res.contains(currentDate)) {
            res.add(currentDate);
        }

        return res;
    }



    private QueryInfo getById(QueryIdentifier qi) {
        // only Query files with 'last' name are in read/write mode
        QueryList list = getCurrent();

        // Always reads the current list's map, since the map is null on every other instance.
        return list.map.get(qi);
    }

    /**
     * Returns the query with the given identifier, creating and adding it if absent.
     * @param qi unique query identifier
     * @param fromNodeNumber SQLWorker or Master nodeNumber
     * @return an existing or newly QueryInfo
     */
    public synchronized QueryInfo createIfAbsent(QueryIdentifier qi, int fromNodeNumber) {
        // Lookup and creation run under this instance's lock, so concurrent callers on the same
        // instance get a single QueryInfo per identifier.
        QueryInfo queryInfo = getById(qi);
        if (queryInfo == null) {
            queryInfo = create();
            queryInfo.setMasterNode(fromNodeNumber);
            queryInfo.setUniqueId(qi.getUniqueId());
            queryInfo.setSubId(qi.getSubId());
            // The static add places the new query into the current list, whose hook indexes it for
            // later lookups.
            add(queryInfo);
        }
        return queryInfo;
    }

    @Override
    protected void exportJournalHeader(CSVWriter writer) throws IOException {
        // The export header row is QueryInfo.HEADERS.
        writer.writeNext(QueryInfo.HEADERS);
    }

    @Override
    protected boolean generateJournalHeader() {
        return true;
    }

    @Override
    protected boolean shouldExport() {
        return true;
    }

    /**
     * Map key for live queries. Equality and hash use both ids, so a sub-query never collides with
     * its parent.
     */
    public static class QueryIdentifier {
        private final int uniqueId;
        private final int subId;

        public QueryIdentifier(int uniqueId, int subId) {
            this.uniqueId = uniqueId;
            this.subId = subId;
        }

        public int getUniqueId() {
            return uniqueId;
        }

        public int getSubId() {
            return subId;
        }

        @Override
        public int hashCode() {
            // For uniqueId 5 and subId 2: 83*7+5 = 586, then 83*586+2 = 48640.
            int hash = 7;
            hash = 83 * hash + this.uniqueId;
            hash = 83 * hash + this.subId;
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // The instanceof check lets a subclass instance with the same ids compare equal.
            if (!(obj instanceof QueryIdentifier)) {
                return false;
            }
            final QueryIdentifier other = (QueryIdentifier) obj;
            if (this.uniqueId != other.uniqueId) {
                return false;
            }
            if (this.subId != other.subId) {
                return false;
            }
            return true;
        }
    }
}
