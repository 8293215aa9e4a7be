/*
 * Contract for a notification rule: compute scans state and adds notifications through
 * notifyEvent, and clean removes current notifications that the rule's noMoreValid rejects.
 * setParameter ignores every key unless overridden.
 */
package io.lornelix.server.events;

import java.util.List;
import java.util.stream.Collectors;

public interface INotification<T> {

	void compute();

	void notifyEvent(T item);

	default void setParameter(String key, String value){

	}

	boolean noMoreValid(Notification n);

	default void clean() {
        List<Notification> toClose = NotificationList.getCurrent().getList().stream()
                .filter(n -> noMoreValid(n)).collect(Collectors.toList());
        NotificationList.remove(toClose);
    }
}
