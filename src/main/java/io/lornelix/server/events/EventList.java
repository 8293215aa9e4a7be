/*
 * The journal of server events: the current list is named last_events, files use the evt_ prefix,
 * and the list is not shared. One static current list receives events; addAndCreate and
 * addAndStart add the given event to it and return the result of create or start on that event,
 * while a null event returns null and adds nothing. The remaining static methods delegate to the
 * current list.
 */
package io.lornelix.server.events;

import java.util.Collection;
import java.util.List;

public class EventList extends JournalList<EventInfo> {
	public static final String CURRENT = "last_events";
	public static final String PREFIX = "evt_";

	private static EventList current = new EventList(CURRENT);
	
	public EventList(String fileName) {
		super(fileName, "events");
	}

	@Override
	public String getPrefix() {
		return PREFIX;
	}

	@Override
	boolean isShared() {
		return false;
	}

	@Override
	String getCurrentName() {
		return CURRENT;
	}

	@Override
	JournalList getCurrentList() {
		return current;
	}

	@Override
	EventInfo create() {
		// A blank event for loading to fill; load sets its type from the line read.
		return new EventInfo(null);
	}

	@Override
	JournalList createList(String name) {
		return new EventList(name);
	}
	
	public static EventInfo addAndCreate(EventInfo req) {
		if (req == null)
			return null;
		getCurrent().doAdd(req);
		return (EventInfo) req.create();
	}

	public static EventInfo addAndStart(EventInfo req) {
		if (req == null)
			return null;
		getCurrent().doAdd(req);
		return (EventInfo) req.start();
	}

	public List<EventInfo> getList() {
		return doGetList();
	}

	public static EventList getCurrent() {
		return current;
	}
	
	public static Collection<EventList> getCurrents() {
		return (Collection<EventList>) (Collection) current.doGetCurrents();
	}

	public static Collection<EventList> getEvents(String date) {
		return (Collection<EventList>) (Collection) current.doGetQueries(date);
	}

	public static void waitForPendingEvents(long maxWaitTimeNano) throws InterruptedException {
		if(current != null) current.waitForSubmittedTaskCompleted(maxWaitTimeNano);
	}
}
