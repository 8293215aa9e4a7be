package io.lornelix.server.events;

import io.lornelix.VTable;
import io.lornelix.tree.SQL;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Watches query performance and suggests to optimize tables.
 * <br>
 * It uses query index information to count, per table, the hybrid queries
 * against all queries of the last days.
 * <br>
 * To change the default parameters: {@code watcher.setParameter(key, value)} where key is
 * <ul>
 * <li>window_size in number of day (default 2 days)
 * <li>threshold is the ratio which triggers the warning (default 0.05)
 * </ul>
 */
public class QueryWatcher implements INotification<QueryWatcher.TableHits> {

  private static final String WINDOW_SIZE = "window_size";
  private static final String THRESHOLD = "threshold";

  private int windowSize = 2;
  private float threshold = 0.05f; // 5% of total
  private final Map<String, TableHits> tables = new HashMap<>();

  @Override
  public void setParameter(String key, String value) {
    switch (key) {
      case WINDOW_SIZE : windowSize = Integer.parseInt(value); break;
      case THRESHOLD : threshold = Float.parseFloat(value); break;
      default : throw new IllegalArgumentException("Invalid parameter '"+key+"' given to QueryWatcher");
    }
  }


  /**
   * Only SELECT and UNION queries are counted. The main table is always counted, but sub-query
   * tables only when hybrid.
   */
  public void watch(QueryInfo info) {
    if ((info.getOperation() != SQL.Operation.SELECT) && (info.getOperation() != SQL.Operation.UNION)) {
      return;
    }
    add(info.getInformation());
    info.getSubInformations().stream()
            .filter(i -> i.isHybrid())
            .forEach(i -> add(i));
  }

  /**
   * Loop on the N last days and update internal datastructure of table hits
   */
  @Override
  public void compute() {
    // Counts start from zero on every run. Table entries are kept, so existing tables are reset
    // rather than recreated.
    tables.values().stream().forEach(hits -> hits.reset());

    LocalDate dStart = LocalDate.now();
    // The live list is read first, then the daily lists from today backwards. With windowSize 2,
    // that is today and the day before.
    QueryList.getCurrent().getList().forEach(info -> watch(info));
    for(int i = 0; i < windowSize; i++) {
        QueryList list = new QueryList(JournalList.DATE_FMT.format(dStart));
        list.getList().forEach(info -> watch(info));
        dStart = dStart.minusDays(1);
    }

    tables.entrySet().stream()
            .forEach(hits -> check(hits.getKey(), hits.getValue()));

    clean();
  }


  @Override
  public void notifyEvent(TableHits tableHits) {
    Notification n = NotificationList.create(Notification.NotificationType.OPTIMIZE_TABLE);
    // NotificationList.create may return null. In that case nothing is raised.
    if (n == null) {
      return;
    }
    n.setSubtitle(tableHits.tablename);
    n.setTrigger(tableHits.getRatio());
    n.setThreshold(threshold);
    NotificationList.add(n);
  }

  /**
   * The notification is valid as long at table still exist.
   * @param n notification
   * @return true if no more valid
   */
  @Override
  public boolean noMoreValid(Notification n) {
    // Notifications of other types are never invalidated here.
    if (n.getType() != Notification.NotificationType.OPTIMIZE_TABLE) {
      return false;
    }
    VTable table = n.getVTable();
    return table == null;
  }



  private void add(QueryIndexInformation info) {
    String table = info.getVTableName();
    if (StringUtils.isEmpty(table)) {
      return;
    }

    // Tables are keyed by vtable full name. Queries without one are skipped.
    TableHits th = tables.computeIfAbsent(table, v -> new TableHits(table));
    th.increment(info.isHybrid());
  }


  private void check(String tableName, TableHits hits) {
    float ratio = hits.getRatio();
    // Strictly greater. 3 hybrid out of 40 gives 0.075, which notifies at the default 0.05, while
    // exactly 0.05 does not.
    if(ratio > threshold) {
      notifyEvent(hits);
    }
  }


  public static class TableHits {
    private String tablename;
    private int memory =  0;
    private int hybrid = 0;

    public TableHits(String tablename) {
      this.tablename = tablename;
    }

    // not thread safe
    public void increment(boolean isHybrid) {
      if(isHybrid) hybrid++;
      else memory++;
    }

    /**
     * get ratio hybrid / total of queries accessing this table
     * @return a ratio between 0 to 1
     */
    public float getRatio() {
      // With both counts at zero this is NaN, and NaN never exceeds the threshold in check.
      return (float) hybrid / (hybrid + memory);
    }

    void reset() {
      memory =  0;
      hybrid = 0;
    }
  }
}
