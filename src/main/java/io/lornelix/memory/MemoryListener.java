/*
 * Reacts to JMX collection-threshold-exceeded notifications by unloading loaded tables until
 * roughly freeSize bytes have been freed. Candidates are the elastic-merged tables first, then
 * Schemas.getLastTables in reverse order. A first pass skips tables accessed within the last 60
 * seconds; if the freed total is still below freeSize, a second pass ignores access time.
 * tryUnload is shared with the forceUnload methods, which start their counter at Long.MIN_VALUE so
 * the freeSize budget never stops them.
 */
package io.lornelix.memory;

import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.server.events.EventInfo;
import io.lornelix.server.events.EventList;

import java.lang.management.MemoryNotificationInfo;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MemoryListener implements NotificationListener {

    private static final int LAST_ACCESS_AGE = 60 * 1000; // 60 sec

    private static final Logger LOGGER = LogManager.getLogger(MemoryListener.class);

    /**
     * Target number of bytes to free per notification, set by Memory's static block when an
     * old-generation pool threshold is configured.
     */
    public long freeSize;

    @Override
    public void handleNotification(Notification notification, Object handback) {
        String notifType = notification.getType();

        LOGGER.info("GC Notification: " + notifType);

        // Notifications of any other type are only logged.
        if (notifType.equals(MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED)) {
            // Preloading is stopped before any table is unloaded.
            Schemas.stopPreload();

            // let's unload data
            List<Table> ready = Schemas.getLastTables();
            // Reversed so both passes walk getLastTables starting from its end.
            Collections.reverse(ready);

            List<Table> elastics = Schemas.getElasticMergedTables();

            long now = System.currentTimeMillis();

            EventList.addAndCreate(new EventInfo(EventInfo.EventType.MEMORY_LOW));

            LOGGER.warn("Memory low, available=" + FileUtils.byteCountToDisplaySize(Runtime.getRuntime().freeMemory()));

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Memory low: freeSize=" + FileUtils.byteCountToDisplaySize(freeSize)
                        + " available=" + FileUtils.byteCountToDisplaySize(Runtime.getRuntime().freeMemory())
                        + " nbReady=" + ready.size() + " nbElastics=" + elastics.size());
            }

            // An AtomicLong lets the lambdas update the counter. The same counter carries over
            // into the second pass, so that pass only continues from what the first pass already
            // freed.
            AtomicLong freed = new AtomicLong();
            Stream.concat(elastics.stream(), ready.stream())
                    .forEach(table -> tryUnload(table, now, freed, true));

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Memory low: freeSize=" + FileUtils.byteCountToDisplaySize(freeSize) + ", freed = " + FileUtils.byteCountToDisplaySize(freed.get()));
            }

            // Example: freeSize 100 MB and 40 MB freed by the first pass start the second pass,
            // which stops taking tables once the total passes 100 MB.
            if (freed.get() < freeSize) {
                LOGGER.warn("Memory low, more aggressive cleaning..");
                Stream.concat(elastics.stream(), ready.stream()).forEach(table -> tryUnload(table, now, freed, false));

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Memory low: freeSize=" + FileUtils.byteCountToDisplaySize(freeSize) + ", freed = " + FileUtils.byteCountToDisplaySize(freed.get()));
                }
            }
        }
    }

    private void tryUnload(Table table, long now, AtomicLong freed, boolean checkLastAccess) {
        // The check uses <=, so the table that pushes the total past freeSize is still unloaded,
        // and only later tables are skipped. Tables without the LOADED flag are ignored.
        if (freed.get() <= this.freeSize && table.hasFlag(Table.Flag.LOADED)) {

            // A table that cannot be unloaded is skipped entirely, including its join cache; the
            // log reports BUSY if that flag is set, otherwise INSERTING.
            if (!table.canUnload()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Skip unloading of '" + table + "', status : "
                            + (table.hasFlag(Table.Flag.BUSY) ? "BUSY" : "INSERTING")
                            + " size= " + FileUtils.byteCountToDisplaySize(table.getMemorySize()));
                }
                return;
            }

            // The join cache is discarded even when the table itself is then kept for recent
            // access; the argument is true only in the pass that ignores access time.
            if (table.discardJoinCache(!checkLastAccess)) {
                LOGGER.info("Index '" + table.getName() + "' from '" + table.getVTable().getFullName() + "' join cache unloaded");
            }

            long msSinceLastAccess = now - table.getLastAccess();
            // Access within 60000 ms or less counts as recent; an older last access, or a pass
            // that ignores access time, unloads the table.
            if (checkLastAccess && msSinceLastAccess <= LAST_ACCESS_AGE) {
                long secondsAgo = msSinceLastAccess / 1000;
                if (LOGGER.isDebugEnabled()) LOGGER.debug("Skip unloading of '" + table + "' (lastAccess=" + secondsAgo + "s ago)");

            } else {
                final long freedByTable = table.unload();
                // Only the byte count returned by unload is added to the freed total.
                freed.addAndGet(freedByTable);

                LOGGER.info("Index '" + table.getName() + "' from '" + table.getVTable().getFullName() + "' unloaded");

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Unloading of '" + table + "' has freed " + FileUtils.byteCountToDisplaySize(freedByTable));
                }
            }
        }
    }

    public void forceUnload() {

        // let's unload data
        List<Table> ready = Schemas.getLastTables();
        Collections.reverse(ready);

        List<Table> elastics = Schemas.getElasticMergedTables();

        long now = System.currentTimeMillis();

        // Starting at Long.MIN_VALUE keeps the counter at or below any realistic freeSize, so
        // every loaded table that can be unloaded is unloaded, whatever its last access.
        AtomicLong freed = new AtomicLong(Long.MIN_VALUE);

        Stream.concat(elastics.stream(), ready.stream()).forEach(table -> tryUnload(table, now, freed, false));
    }

    public void forceUnload(String schema, String tableName, String indexName) {

        VTable vTable = Schemas.getVTable(schema, tableName);

        // An unknown schema or table name does nothing; otherwise the named index's table goes
        // through the same unload checks without the access-age rule.
        if (vTable != null) {
            Table table = vTable.getTable(indexName);

            long now = System.currentTimeMillis();

            AtomicLong freed = new AtomicLong(Long.MIN_VALUE);

            tryUnload(table, now, freed, false);
        }
    }
}
