/*
 * Raises a license expiration notification whose level follows how close the master license is to
 * its validity date. compute calls clean(), fetches the license from the master and passes it to
 * notifyEvent. checkExpiration maps a license to ERROR, WARNING or no notification. noMoreValid
 * reruns the same check against the current license, so a notification stays only while its level
 * still matches.
 */
package io.lornelix.server.events;

import io.lornelix.commons.license.License;
import io.lornelix.server.Master;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseExpirationNotification implements INotification<License>
{
    private static final Logger LOGGER = LogManager.getLogger(LicenseExpirationNotification.class);

    @Override
    public void compute()
    {
        clean();

        try
        {
            License license = Master.get().getLicense();
            notifyEvent(license);
        }
        catch (Exception e)
        {
            LOGGER.error("Unable to get the master license", e);
        }
    }

    @Override
    public void notifyEvent(License license)
    {
        // A null level means more than a month remains, so nothing is raised.
        Notification.NotificationLevel level = checkExpiration(license);
        if (level == null)
            return;

        Notification n = NotificationList.create(Notification.NotificationType.LICENSE_EXPIRATION);
        if (n == null)
            return;

        n.setLevel(level);
        if (license != null)
            n.setThreshold(license.getInformations().getValidityDate().getTime());
        n.setTrigger(System.currentTimeMillis());

        NotificationList.add(n);
    }

    @Override
    public boolean noMoreValid(Notification n)
    {
        if (n.getType() != Notification.NotificationType.LICENSE_EXPIRATION)
            return false;

        try
        {
            License license = Master.get().getLicense();
            // A changed level, including a renewal that now yields null, makes the old
            // notification invalid.
            return n.getLevel() != checkExpiration(license);
        }
        catch (IOException e)
        {
            LOGGER.error("Unable to get the master license", e);
            // When the license cannot be read, the existing notification is kept.
            return false;
        }
    }

    /**
     * A missing license counts as expired. The validity date is read as a UTC calendar date, and a
     * date already passed gives ERROR. For an expiry 20 days ahead, today plus one month falls
     * after it, so the result is WARNING. On the expiry day itself the result is still WARNING,
     * because now.isAfter(expiration) is false.
     */
    private Notification.NotificationLevel checkExpiration(License license)
    {
        if (license == null)
            return Notification.NotificationLevel.ERROR;

        LocalDate expiration = Instant.from(license.getInformations().getValidityDate().toInstant()).atZone(ZoneOffset.UTC).toLocalDate();
        LocalDate now = LocalDate.now();

        if (now.isAfter(expiration))
            return Notification.NotificationLevel.ERROR;

        if (now.plusMonths(1).isAfter(expiration))
            return Notification.NotificationLevel.WARNING;

        return null;
    }
}
