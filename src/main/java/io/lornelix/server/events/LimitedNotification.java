package io.lornelix.server.events;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.VTable;

/**
 * Raises a LIMITED_TABLE notification for every limited table in every schema, and treats those
 * notifications as invalid once their table is gone or no longer limited.
 */
public class LimitedNotification implements INotification<VTable> {


  @Override
  public void compute() {
    Schemas.getAll().stream().forEach(s ->
      detectLimitedTables(s)
    );
    clean();
  }

  /**
   * Creates a notification for a limited table.
   * @param t the limited table
   */
  @Override
  public void notifyEvent(VTable t) {
    Notification n = NotificationList.create(Notification.NotificationType.LIMITED_TABLE);
    // create returns null on any node that is not the primary master, so no notification is raised
    // there.
    if (n == null) {
      return;
    }
    n.setSubtitle(t);
    NotificationList.add(n);
  }

  /**
   *
   * @param n
   * @return true if the notification is no more valid.
   */
  @Override
  public boolean noMoreValid(Notification n) {
    // Notifications of other types are never judged invalid here.
    if (n.getType() != Notification.NotificationType.LIMITED_TABLE) {
      return false;
    }
    VTable t = n.getVTable();
    // A subtitle that no longer resolves to a table gives null, which also counts as invalid.
    return t == null || !t.isLimited();
  }

  private void detectLimitedTables(Schema s) {
    s.getAllVTables().stream().filter(t -> t.isLimited()).forEach(t -> notifyEvent(t));
  }

}
