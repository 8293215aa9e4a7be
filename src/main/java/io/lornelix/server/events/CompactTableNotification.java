/*
 * Warns when a virtual table's indexes carry a high share of deleted lines. compute passes each
 * schema's virtual tables to notifyEvent, which adds a NEED_COMPACTION warning when the average
 * deleted ratio over the table's indexes exceeds RATIO_NEED_COMPACTION; clean then drops
 * notifications whose table is gone or whose level changed. The threshold is static, shared by all
 * instances and settable through setParameter.
 */
package io.lornelix.server.events;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;

import java.util.OptionalDouble;

public class CompactTableNotification implements INotification<VTable> {
	public static final String NEED_COMPACTION = "need_compaction";

	public static float RATIO_NEED_COMPACTION = 0.4f;

	@Override
	public void compute() {		
		Schemas.getAll().stream()
		.forEach(s -> detectTableNeedCompact(s));
		clean();
	}

	@Override
	public void notifyEvent(VTable s) {
		Notification.NotificationLevel lvl = checkSize(s);
		if (lvl == null) {
			return;
		}
		Notification n = NotificationList.create(Notification.NotificationType.NEED_COMPACTION);
		if (n == null)
			return;
		n.setLevel(lvl);
		n.setSubtitle(s);
		n.setThreshold(RATIO_NEED_COMPACTION);
		n.setTrigger(getAverageRatioForTable(s));

		NotificationList.add(n);
	}

	@Override
	public void setParameter(String key, String value) {
		switch (key) {
		case NEED_COMPACTION:
			// A value that is not a number throws NumberFormatException and leaves the threshold
			// unchanged.
			RATIO_NEED_COMPACTION = Float.parseFloat(value);
			break;
		default:
			throw new IllegalArgumentException("Invalid parameter '" + key + "' given to CompactTableNotification");
		}
	}

	@Override
	public boolean noMoreValid(io.lornelix.server.events.Notification n) {
		if (n.getType() != Notification.NotificationType.NEED_COMPACTION)
			return false;
		VTable table = n.getVTable();
		if (table == null)
			return true;
		else {
			Notification.NotificationLevel lvl = checkSize(table);
			// A table now at or below the threshold gets a null level, which differs from WARNING,
			// so its notification is removed.
			return lvl != n.getLevel();
		}
	}

	private void detectTableNeedCompact(Schema s) {
		s.getAllVTables().stream().forEach(vt -> notifyEvent(vt));
	}

	public static Notification.NotificationLevel checkSize(VTable table) {
		float ratio = getAverageRatioForTable(table);

		// add notification if over threshold
		if (ratio > RATIO_NEED_COMPACTION) {
			return Notification.NotificationLevel.WARNING;
		}
		return null;
	}

	private static float getAverageRatioForTable(VTable table) {

		// Views and tables without indexes count as ratio 0 and so never warn.
		if (table.getTables().isEmpty() || table.isView()) return 0;

		// Plain mean over indexes: ratios 0.6 and 0.2 average 0.4, which does not exceed the
		// default 0.4.
		OptionalDouble average = table.getTables().stream().mapToDouble(CompactTableNotification::getRatioForIndex).average();
		return (float) average.orElse(0);
	}

	private static float getRatioForIndex(Table table){
		float deletedNbLines = table.getDeletedNbLines();
		float nbLines = table.getNbLines() + deletedNbLines;

		// Deleted over live plus deleted: 40 deleted and 60 live give 0.4. With no lines at all
		// the ratio is 0.
		if (nbLines == 0) return 0;
		return deletedNbLines/ nbLines;
	}
}
