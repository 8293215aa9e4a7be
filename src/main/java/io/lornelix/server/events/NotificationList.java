package io.lornelix.server.events;

import io.lornelix.server.Cluster;

import java.util.List;

/**
 * Keeps the cluster-shared journal of current notifications in one static list, loaded from the
 * "last_notifications" journal on first use. Checkers call create, which returns null except on
 * the primary master, and then call add, which extends the duration of an equal existing
 * notification instead of adding a duplicate. save writes the list only if it has been loaded.
 */
public class NotificationList extends JournalList<Notification> {
  public static final String CURRENT = "last_notifications";
  /**
   * Created and loaded on first use by ensureLoaded. It stays null until then, so save does
   * nothing before that point.
   */
  private static NotificationList current;

  public NotificationList(String fileName) {
    super(fileName, "notifications");
  }

  @Override
  public String getPrefix() {
    return "";
  }

  @Override
  public boolean useHistory() {
    return false;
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
  Notification create() {
    return new Notification();
  }

  @Override
  NotificationList createList(String name) {
    return new NotificationList(name);
  }

  @Override
  NotificationList getCurrentList() {
    return current;
  }

  private static void ensureLoaded() {
    if (current == null) {
      current = new NotificationList(CURRENT);
      current.load();
    }
  }

  public static void save() {
    save(false);
  }

  public static void save(boolean heartBeat) {
    if (current != null) {
      current.doSave(heartBeat);
    }
  }

  public static NotificationList getCurrent() {
    ensureLoaded();
    return current;
  }

  public List<Notification> getList() {
    ensureLoaded();
    return super.doGetList();
  }

  /**
   * Returns null on any host that isn't the primary master, so callers must check for null before
   * filling in and adding.
   */
  public static Notification create(Notification.NotificationType type) {
    // Action must only be done on primary master
    if (! Cluster.getInstance().getHost().isPrimaryMaster()) {
      return null;
    }

    return Notification.build(type);
  }

  public static void add(Notification notif) {
    ensureLoaded();
    // The lookup uses Notification.equals, so only subtitle, index, type, level and message decide
    // whether an entry is a duplicate.
    for (Notification previous : getCurrent().getList()) {
      if (notif.equals(previous)) {
        previous.updateDuration();
        // Do not add my notif in the list
        return;
      }
    }
    getCurrent().doAdd(notif);
  }

  public static void remove(List<Notification> notifs) {
    ensureLoaded();
    getCurrent().removeAll(notifs);
  }
}
