package io.lornelix.server.events;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.conf.ConfLimitOptions;

/**
 * Raises a TABLE_SIZE notification for each table whose memory size is over a share of
 * TABLE_MAX_MEM. The level is ERROR above RATIO_TOO and WARNING above RATIO_ALMOST.
 */
public class TableSizeNotification implements INotification<VTable> {

  private static final String ALMOST_TOO_BIG = "almost_too_big";
  private static final String TOO_BIG = "too_big";
  /**
   * These are static and mutable, so setParameter changes them for every instance. The comparisons
   * are strict, so a ratio of exactly 0.85 raises nothing.
   */
  public static float RATIO_ALMOST = 0.85f;
  public static float RATIO_TOO = 0.95f;

  @Override
  public void compute() {
    Schemas.getAll().stream()
    .forEach(s -> detectTableSize(s));
    clean();
  }

  @Override
  public void setParameter(String key, String value) {
    switch (key) {
    case ALMOST_TOO_BIG:
      RATIO_ALMOST = Float.parseFloat(value);
      break;
    case TOO_BIG:
      RATIO_TOO = Float.parseFloat(value);
      break;
    default:
      throw new IllegalArgumentException("Invalid parameter '" + key + "' given to " + getClass().getSimpleName());
    }
  }

  @Override
	public void notifyEvent(VTable t) {
    long memorySize = t.getMemorySize();

    // check if necessary to add a notification
    Notification.NotificationLevel lvl = checkSize(memorySize);
    if(lvl == null) {
      return;
    }

    Notification n = NotificationList.create(Notification.NotificationType.TABLE_SIZE);
    // When no notification can be created, the table is skipped silently.
    if(n == null) {
      return;
    }

    // initiate the level
    n.setLevel(lvl);

    // add subtitle
    n.setSubtitle(t);

    // threshold
    float ratio = lvl == Notification.NotificationLevel.WARNING ? RATIO_ALMOST : RATIO_TOO;
    n.setThreshold(ratio);

    // trigger ratio
    n.setTrigger(getRatio(memorySize));

    // add the notification to the list
    NotificationList.add(n);
	}

	@Override
	public boolean noMoreValid(Notification n) {
    if(n.getType() != Notification.NotificationType.TABLE_SIZE) {
      return false;
    }

    VTable table = n.getVTable();
    if(table == null) {
      // seems not to have a table, so cannot check
      return true;
    }

    // get the level for the current table size
    Notification.NotificationLevel lvl = checkSize(table.getMemorySize());

    // a change has occurred if the level is changed
    return lvl != n.getLevel();
	}

	private void detectTableSize(Schema s) {
		s.getAllVTables().stream()
		.forEach(t -> notifyEvent(t));
	}

  private Notification.NotificationLevel checkSize(long memSize) {

    // compute ratio for this table
    float ratio = getRatio(memSize);

    if(ratio > RATIO_TOO) {
      return Notification.NotificationLevel.ERROR;
    }

    if(ratio > RATIO_ALMOST) {
      return Notification.NotificationLevel.WARNING;
    }

    return null;
  }

  private float getRatio(long memSize) {
    long limit = ConfLimitOptions.TABLE_MAX_MEM.getLong();
    // Float division. For example, 900 / 1000 gives 0.9, which is WARNING. A limit of 0 gives
    // Infinity (ERROR) for any non-zero size and NaN (no level) for size 0.
    return (float)memSize / limit;
  }
}
