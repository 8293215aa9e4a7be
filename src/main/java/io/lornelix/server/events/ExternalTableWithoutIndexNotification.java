/*
 * Flags external virtual tables that have no index. compute notifies for every matching table
 * across all schemas, then clean removes EXTERNAL_TABLE_WITHOUT_INDEX notifications whose table is
 * now null, no longer external, or has gained an index.
 */
package io.lornelix.server.events;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.VTable;

import java.util.Collection;

class ExternalTableWithoutIndexNotification implements INotification<VTable> {

	@Override
	public void compute() {
		Schemas.getAll()
				.stream()
				.map(Schema::getAllVTables)
				.flatMap(Collection::stream)
				.filter(ExternalTableWithoutIndexNotification::matchCriteria)
				.forEach(this::notifyEvent);
		clean();
	}

	@Override
	public void notifyEvent(VTable vTable) {
		Notification notification = NotificationList.create(Notification.NotificationType.EXTERNAL_TABLE_WITHOUT_INDEX);
		if (notification == null) {
			return;
		}

		notification.setSubtitle(vTable);

		NotificationList.add(notification);

	}

	@Override
	public boolean noMoreValid(io.lornelix.server.events.Notification notification) {
		if (notification.getType() != Notification.NotificationType.EXTERNAL_TABLE_WITHOUT_INDEX){
			return false;
		}

		VTable vTable = notification.getVTable();
		return !matchCriteria(vTable);
	}

	private static boolean matchCriteria(VTable vTable) {
		// The null check lets noMoreValid handle notifications whose table is gone: they do not
		// match and are removed.
		return  null != vTable && vTable.isExternal() && 0 == vTable.getIndexCount();
	}
}
