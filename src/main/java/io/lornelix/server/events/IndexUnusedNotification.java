/*
 * Flags tables (indexes) that have gone unused for longer than a configurable number of days.
 * compute walks every table of every virtual table in every schema and passes each one to
 * notifyEvent, which raises an UNUSED_INDEX notification when detect finds the last access older
 * than the cutoff. noMoreValid applies the same detect test to existing notifications. The day
 * threshold is a static field, so setParameter changes it for every instance.
 */
package io.lornelix.server.events;

import io.lornelix.Schemas;
import io.lornelix.Table;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

public class IndexUnusedNotification implements INotification<Table>
{
    private static final String UNUSED_SINCE_KEYS = "unused_since_days";

    /**
     * Threshold in days, shared by all instances and replaced through setParameter under the key
     * held in UNUSED_SINCE_KEYS.
     */
    public static int UNUSED_SINCE_DAYS = 30;

    @Override
    public void compute()
    {
        Schemas.getAll().stream()
               .flatMap(s -> s.getAllVTables().stream())
               .flatMap(table -> table.getTables().stream())
               .forEach(this::notifyEvent);

        clean();
    }

    @Override
    public void notifyEvent(Table table)
    {
        if (!detect(table))
            return;

        Notification n = NotificationList.create(Notification.NotificationType.UNUSED_INDEX);
        if (n == null)
            return;

        // Not null here, because detect returns false whenever getLastAccess yields null.
        LocalDateTime lastAccess = getLastAccess(table);
        LocalDateTime now = LocalDateTime.now();

        n.setIndexName(table.getName());
        n.setSubtitle(table.getVTable());
        n.setThreshold(UNUSED_SINCE_DAYS);
        // Trigger is the whole number of days since the last access. For example, an access 40
        // days ago gives 40 against a threshold of 30.
        n.setTrigger(ChronoUnit.DAYS.between(lastAccess, now));

        NotificationList.add(n);
    }

    @Override
    public void setParameter(String key, String value)
    {
        switch (key)
        {
            case UNUSED_SINCE_KEYS:
                // A non-numeric value makes Integer.parseInt throw NumberFormatException, and the
                // previous threshold is left in place.
                UNUSED_SINCE_DAYS = Integer.parseInt(value);
                return;

            default:
                throw new IllegalArgumentException("Invalid parameter '" + key + "' given to " + getClass().getSimpleName());
        }
    }

    @Override
    public boolean noMoreValid(Notification n)
    {
        if (n.getType() != Notification.NotificationType.UNUSED_INDEX)
            return false;

        Table table = n.getTable();
        // A notification with no table can no longer be checked, so it is reported as no longer
        // valid.
        if (table == null)
            return true;

        return !detect(table);
    }

    /**
     * With the default of 30 days, a table last accessed 31 days ago is flagged, and one accessed
     * 29 days ago is not.
     */
    private boolean detect(Table table)
    {
        LocalDateTime lastAccessDate = getLastAccess(table);
        LocalDateTime cutoff = LocalDateTime.now().minusDays(UNUSED_SINCE_DAYS);

        if (lastAccessDate == null)
            return false; // no stats, so we consider index as used

        return cutoff.isAfter(lastAccessDate);
    }

    private LocalDateTime getLastAccess(Table table)
    {
        LocalDateTime lastAccessDate = table.getLastAccessDate();
        // Tables that were never accessed are aged from their creation date instead.
        if (lastAccessDate == null)
            lastAccessDate = table.getCreationDate();
        return lastAccessDate;
    }
}
