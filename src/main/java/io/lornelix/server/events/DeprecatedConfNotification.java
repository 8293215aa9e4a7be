/*
 * Lists deprecated configuration properties as notifications. compute first removes every existing
 * DEPRECATED_PARAMETER notification, since noMoreValid rejects each one of that type, then lets
 * NotificationService report each invalid property through notifyEvent, which adds one
 * notification carrying its message and property name.
 */
package io.lornelix.server.events;

import io.lornelix.monitor.services.NotificationService;

public class DeprecatedConfNotification implements INotification<NotificationService.DeprecatedParameter> {

	public void compute(){
		clean();
		NotificationService.computeInvalidProperties(this::notifyEvent);
	}

    @Override
    public void notifyEvent(NotificationService.DeprecatedParameter dp) {
        Notification n = NotificationList.create(Notification.NotificationType.DEPRECATED_PARAMETER);
        if (n == null)
            return;
        n.setMessage(dp.message());
		n.setSubtitle(dp.property());

        NotificationList.add(n);
    }


    @Override
    public boolean noMoreValid(io.lornelix.server.events.Notification n) {
        if (n.getType() != Notification.NotificationType.DEPRECATED_PARAMETER)
            return false;

        return true;
    }
}
