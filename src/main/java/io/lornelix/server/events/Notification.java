package io.lornelix.server.events;

import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.file.IO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Objects;
import java.util.Set;

import org.datanucleus.util.StringUtils;

/**
 * Holds one notification: its type, the table it concerns (stored as that table's full name in
 * subtitle) with an optional index name, a level, optional trigger, threshold and message, and the
 * start and duration timing inherited from JournalEvent. build creates a started notification, and
 * equals decides whether a new one merges into an existing entry in NotificationList. When no
 * level was set, the level and hints come from NotificationConfiguration. save writes one
 * delimited line per running notification, and load reads it back, treating the later columns as
 * optional.
 */
public class Notification extends JournalEvent {

  /**
   * The levels of notifications.
   */
  public enum NotificationLevel {
    ERROR,
    WARNING,
    INFO
  }


  public enum NotificationType {
    LIMITED_TABLE,
    OPTIMIZE_TABLE,
    INDEX_SIZE,
    TABLE_SIZE,
    CLUSTER_STATE,
    LICENSE_EXPIRATION,
    INTEGRITY_CHECK,
    NEED_COMPACTION,
    DEPRECATED_PARAMETER,
    UNUSED_INDEX,
    EXTERNAL_TABLE_WITHOUT_INDEX,
  }

  public enum NotificationHint {
    ANALYZER,
    CONTACT,
    DOCUMENTATION
  }

  /**
   * Holds a table's full name when set from a VTable; getVTable and getTable resolve it again on
   * every call.
   */
  private String subtitle = "";
  private String indexName = "";
  private NotificationType type;
  private NotificationLevel level;
  private Double trigger;
  private Double threshold;
  private String message;

  public String getSubtitle() {
    return subtitle;
  }

  public String getIndexName() {
    return indexName;
  }

  public void setIndexName(String indexName) {
    this.indexName = indexName;
  }

  public void setSubtitle(String subtitle) {
    this.subtitle = subtitle;
  }

  public void setSubtitle(VTable vtable) {
    this.subtitle = vtable.getFullName();
  }

  /**
   * Any failure to resolve the name, such as a table that has since been dropped, yields null
   * instead of an exception.
   */
  public VTable getVTable() {
    try {
      return Schemas.getVTable(Schemas.getTableFromName(subtitle));
    } catch (Exception exc) {
      return null;
    }
  }

  /**
   * Retrieve the Table described by the event.
   *
   * @return A Table normal or external.
   */
  public Table getTable() {
    try {
      VTable vt = Schemas.getVTable(Schemas.getTableFromName(subtitle));
      // indexName selects which table of the VTable is returned.
      return vt != null ? vt.getTable(indexName) : null;
    } catch (Exception exc) {
      return null;
    }
  }

  public Double getTrigger() {
    return trigger;
  }

  public void setTrigger(Number trigger) {
    this.trigger = trigger.doubleValue();
  }

  public Double getThreshold() {
    return threshold;
  }

  public void setThreshold(Number threshold) {
    this.threshold = threshold.doubleValue();
  }

  public long getFirstAppearance() {
    return getStartTime();
  }

  public long getLastAppearance() {
    return getEndTime();
  }

  public void setLevel(NotificationLevel level) {
    this.level = level;
  }

  /**
   * Compute the level of the notification in case it's not been set directly.
   * @return The NotificationLevel of the notification.
   */
  public NotificationLevel getLevel() {
    // A level set explicitly wins. Otherwise the configured level for the type is used, which is
    // null when the configuration has no entry for it.
    return level == null ? NotificationConfiguration.getInstance().getLevel(type) : level;
  }

  public NotificationType getType() {
    return type;
  }

  public Set<NotificationHint> getHints() {
    return NotificationConfiguration.getInstance().getHints(type);
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  @Override
  void save(PrintWriter out) throws IOException {
    // Don't save if not running anymore.
    if (! isRunning()) {
      return;
    }
    IO.save(out, type.name());
    IO.save(out, subtitle);
    IO.save(out, indexName);
    IO.save(out, getStartTime());
    IO.save(out, getDuration());
    IO.save(out, String.valueOf(isRunning()));
    IO.save(out, level != null ? level.name() : "");
    if (trigger != null) {
      IO.save(out, trigger.doubleValue());
    }
    if (threshold != null) {
      IO.save(out, threshold.doubleValue());
    }
    if (message != null) {
      IO.save(out, message);
    }
    out.write('\n');
  }

  @Override
  Notification load(BufferedReader in) throws IOException {
    // The first seven columns are required. Trigger and threshold are read as a pair from the 8th
    // and 9th columns, and the message from the 10th.
    String[] col = getLine(in, 7);
    if (col == null) {
      return null;
    }
    type = NotificationType.valueOf(col[0]);
    subtitle = col[1];
    indexName = col[2];
    setStartTime(parseLong(col[3]));
    setDuration(parseInt(col[4]));
    setRunning(Boolean.valueOf(col[5]));
    String lvl = col[6];
    // An empty level column stands for a level that was never set, so the configured level applies
    // again after reload.
    if (!StringUtils.isEmpty(lvl)) {
      level = NotificationLevel.valueOf(lvl);
    }
    if (col.length >= 9) {
      trigger = Double.parseDouble(col[7]);
      threshold = Double.parseDouble(col[8]);
    }
    if (col.length >= 10) {
      this.message = col[9];
    }
    return this;
  }


  /**
   * Only this factory sets type and calls start, so the first-appearance time is the moment of
   * creation.
   */
  public static Notification build(NotificationType type) {
    Notification t = new Notification();
    t.type = type;
    t.start();
    return t;
  }

  @Override
  public int hashCode() {
    // message is left out of the hash but compared in equals. This is consistent, because
    // notifications that are equal also agree on every field that is hashed.
    int hash = 7;
    hash = 79 * hash + Objects.hashCode(this.subtitle);
    hash = 79 * hash + Objects.hashCode(this.indexName);
    hash = 79 * hash + Objects.hashCode(this.type);
    hash = 79 * hash + Objects.hashCode(this.level);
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
    final Notification other = (Notification) obj;
    if (!Objects.equals(this.subtitle, other.subtitle)) {
      return false;
    }
    if (!Objects.equals(this.indexName, other.indexName)) {
      return false;
    }
    if (this.type != other.type) {
      return false;
    }
    if (this.level != other.level) {
      return false;
    }
    if (!Objects.equals(this.message, other.message)) {
      return false;
    }
    return true;
  }
}
