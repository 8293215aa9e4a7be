/*
 * Turns the rows returned by a hidden "CHECK TABLES" request into ERROR-level INTEGRITY_CHECK
 * notifications. compute first calls clean(), then runs the request under the first admin user's
 * name. Each result row goes through notifyEvent, and createNotification maps the columns. Because
 * noMoreValid returns true for every integrity notification, each run replaces the previous
 * results as a whole.
 */
package io.lornelix.server.events;

import io.lornelix.conf.UserPrivilegeConfiguration;
import io.lornelix.server.Master;
import io.lornelix.server.Request;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IntegrityCheckNotification implements INotification<Object[]>
{
    private static final Logger LOGGER = LogManager.getLogger(IntegrityCheckNotification.class);

    @Override
    public void compute()
    {
        clean();

        try
        {
            Master master = Master.get();
            Request request = master.createHiddenRequest("CHECK TABLES", getAdmin(), true);
            List<Object[]> results = master.executeFetchAndCleanRequest(request);

            // Any failure while running the request or mapping a row, including a bad cast, is
            // caught below and logged. Rows already added stay in the list.
            for (Object[] line : results)
                notifyEvent(line);
        }
        catch (Exception e)
        {
            LOGGER.error("Unable to compute integrity check notification", e);
        }
    }

    @Override
    public void notifyEvent(Object[] line)
    {
        Notification notification = createNotification(line);
        NotificationList.add(notification);
    }

    @Override
    public boolean noMoreValid(Notification n)
    {
        // reevaluation is run anyway
        return n.getType() == Notification.NotificationType.INTEGRITY_CHECK;
    }

    /**
     * The row layout is fixed: columns 0 and 1 are joined with a dot into the subtitle, column 2
     * is the index name, column 3 the message, and columns 4 and 5 must be Long values for the
     * threshold and trigger.
     */
    private Notification createNotification(Object[] line)
    {
        Notification notification = NotificationList.create(Notification.NotificationType.INTEGRITY_CHECK);
        notification.setLevel(Notification.NotificationLevel.ERROR);

        String tablename = line[0].toString() + "." + line[1].toString();
        String index = (String) line[2];

        notification.setSubtitle(tablename);
        notification.setIndexName(index);
        notification.setMessage((String) line[3]);
        notification.setThreshold((Long) line[4]);
        notification.setTrigger((Long) line[5]);

        return notification;
    }

    private static String getAdmin()
    {
        // Falls back to an empty user name when no user has the admin role.
        return UserPrivilegeConfiguration.firstUserInAdminRole().orElse("");
    }
}
