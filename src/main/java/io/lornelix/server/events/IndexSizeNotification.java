/*
 * Warns when an index's memory size nears or passes the configured index memory limit. compute
 * passes every index of every virtual table in every schema to notifyEvent, which adds an
 * INDEX_SIZE notification at WARNING or ERROR level; clean then removes notifications whose index
 * is gone or whose level changed. The two ratios are static, shared by all instances and settable
 * through setParameter.
 */
package io.lornelix.server.events;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.conf.ConfLimitOptions;

public class IndexSizeNotification implements INotification<Table> {
	private static final String ALMOST_TOO_BIG = "almost_too_big";
	private static final String TOO_BIG = "too_big";

	public static float RATIO_ALMOST = 0.85f;
	public static float RATIO_TOO = 0.95f;

	@Override
	public void compute() {
		Schemas.getAll().stream()
				.forEach(s -> detectIndexSize(s));	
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
                throw new IllegalArgumentException("Invalid parameter '"+key+"' given to IndexSizeNotification");
        }
    }

	@Override
	public void notifyEvent(Table t) {
		long memorySize = t.getMemorySize();
		Notification.NotificationLevel lvl = checkSize(memorySize);
		if (lvl == null) {
			return;
		}
		Notification n = NotificationList.create(Notification.NotificationType.INDEX_SIZE);
		if (n == null)
			return;
		n.setLevel(lvl);
		n.setSubtitle(t.getVTable());
		n.setIndexName(t.getName());
		// The threshold recorded is the one crossed: the almost ratio for a warning, the too-big
		// ratio for an error.
		float ratio = (lvl == Notification.NotificationLevel.WARNING) ? RATIO_ALMOST : RATIO_TOO;
		n.setThreshold(ratio);
		n.setTrigger(getRatio(memorySize));

		NotificationList.add(n);
	}

	@Override
	public boolean noMoreValid(Notification n) {
		if (n.getType() != Notification.NotificationType.INDEX_SIZE)
			return false;
		Table table = n.getTable();
		if (table == null)
			return true;
		else {
			Notification.NotificationLevel lvl = checkSize(table.getMemorySize());
			// An index that fell below both ratios gets null, so its notification is removed.
			return lvl != n.getLevel();
		}
	}

	private void detectIndexSize(Schema s) {
		s.getAllVTables().stream().forEach(t -> detectIndexSize(t));
	}

	private void detectIndexSize(VTable vt) {
		vt.getTables().stream().forEach(t -> notifyEvent(t));
	}

	/**
	 * With a limit of 1000, a size of 900 gives 0.9, a WARNING under the defaults, and 960 gives
	 * 0.96, an ERROR; exactly 0.85 raises nothing since both comparisons are strict.
	 */
	private Notification.NotificationLevel checkSize(long memSize) {
		float ratio = getRatio(memSize);
		// add notification if over max
		if (ratio > RATIO_TOO)
			return Notification.NotificationLevel.ERROR;
		// or if close to max
		if (ratio > RATIO_ALMOST) {
			return Notification.NotificationLevel.WARNING;
		}
		return null;
	}

	private float getRatio(long memSize) {
		long limit = ConfLimitOptions.INDEX_MAX_MEM.getLong();
		return (float) memSize / (float) limit;
	}
}
