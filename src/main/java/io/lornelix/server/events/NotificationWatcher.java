package io.lornelix.server.events;

import io.lornelix.Schemas;
import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.server.Cluster;
import io.lornelix.util.NamedThreadFactory;
import io.lornelix.util.Scheduling;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.ScheduleBuilder;

/**
 * Execute the computations of notifications.
 *
 */
public class NotificationWatcher extends Scheduling {
  /**
   * Holds one checker per notification type and runs them all, one after another, on a single
   * executor thread, either from a scheduled cron job or on demand, then saves the notification
   * list. Work happens only on the primary master once the schemas are initialized.
   * computeNotifications waits for the run to finish, while asyncComputeNotificationIfOutdated
   * submits a run without waiting, at most once per minute. setParameter passes settings read by
   * NotificationConfiguration to the matching checker.
   */
  private static final Logger LOGGER = LogManager.getLogger(NotificationWatcher.class);
  private static final String TRIGGER_GROUP = "notificationWatcher";
  private static final String TRIGGER_NAME = "compute";
  /**
   * A single thread means two runs never overlap. A submission made during a run waits in the
   * queue.
   */
  private static final ExecutorService COMPUTE_EXECUTOR_SERVICE = Executors.newSingleThreadExecutor(new NamedThreadFactory("NotificationCompute"));
  private static final long NOTIFICATION_REFRESH_MIN_INTERVAL = TimeUnit.SECONDS.toNanos(60);

  private final IndexSizeNotification indexSize = new IndexSizeNotification();
  private final TableSizeNotification tableSize = new TableSizeNotification();
  private final LimitedNotification limited = new LimitedNotification();
  private final QueryWatcher optimize = new QueryWatcher();
  private final ClusterStateNotification clusterNodeNotification = new ClusterStateNotification();
  private final LicenseExpirationNotification licenseExpirationNotification = new LicenseExpirationNotification();
  private final IntegrityCheckNotification integrityCheckNotification = new IntegrityCheckNotification();
  private final CompactTableNotification compactTableNotification = new CompactTableNotification();
  private final DeprecatedConfNotification deprecatedConfNotification = new DeprecatedConfNotification();
  private final IndexUnusedNotification indexUnusedNotification = new IndexUnusedNotification();
  private final ExternalTableWithoutIndexNotification externalTableWithoutIndex = new ExternalTableWithoutIndexNotification();
  private final Lock notificationRefreshLock = new ReentrantLock();
  /**
   * Starts one full interval in the past, so the first asynchronous request runs at once.
   */
  private volatile long lastNotificationRefreshTime = System.nanoTime() - NOTIFICATION_REFRESH_MIN_INTERVAL;

  private NotificationWatcher() {
    super(TRIGGER_GROUP, TRIGGER_NAME, NotificationJob.class);
    // Creating the singleton also schedules the cron job, so the first getInstance call starts
    // periodic computation.
    schedule();
  }

  public static NotificationWatcher getInstance() {
    return NotificationWatcherHolder.INSTANCE;
  }

  private static class NotificationWatcherHolder {
    private static final NotificationWatcher INSTANCE = new NotificationWatcher();
  }


  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  @Override
  protected ScheduleBuilder getSchedule() {
    return buildCron(ConfOtherOptions.NOTIFICATION_CRON);
  }


  /**
   * Only five types accept parameters. Keys for any other type are ignored.
   */
  public void setParameter(Notification.NotificationType t, String key, String value) {
    switch (t) {
    case OPTIMIZE_TABLE:
      optimize.setParameter(key, value);
      break;
    case INDEX_SIZE:
      indexSize.setParameter(key, value);
      break;
    case TABLE_SIZE:
      tableSize.setParameter(key, value);
      break;
    case NEED_COMPACTION:
      compactTableNotification.setParameter(key, value);
      break;
    case UNUSED_INDEX:
      indexUnusedNotification.setParameter(key, value);
      break;
    default:
      break;
    }
  }

  /**
   * Compute notifications
   */
  public void computeNotifications() {
    if (!canCompute()) {
      return;
    }
    Future<?> future = COMPUTE_EXECUTOR_SERVICE.submit(this::doComputeNotifications);
    try {
      future.get();
      // The refresh time is stamped after completion and without the lock, so a scheduled run also
      // postpones the asynchronous refreshes.
      lastNotificationRefreshTime = System.nanoTime();
    } catch (InterruptedException | ExecutionException e) {
      LOGGER.warn("Unexpected error while waiting for compute notification completion", e);
    }
  }

  public void asyncComputeNotificationIfOutdated() {
    if (!canCompute()) {
      return;
    }

    // If another thread holds the lock, the request is dropped instead of waiting, since that
    // thread is already deciding whether to refresh.
    if (notificationRefreshLock.tryLock()) {
      try {
        long elapsedTime = System.nanoTime() - lastNotificationRefreshTime;
        // For example, a request 30 seconds after the last refresh does nothing, while one after
        // 60 seconds or more submits a run.
        if (NOTIFICATION_REFRESH_MIN_INTERVAL <= elapsedTime) {
          COMPUTE_EXECUTOR_SERVICE.submit(this::doComputeNotifications);
          // The time is set at submission, not completion, so requests during a running
          // computation don't queue another one.
          lastNotificationRefreshTime = System.nanoTime();
        }
      } finally {
        notificationRefreshLock.unlock();
      }
    }

  }

  private static boolean canCompute() {
    return Cluster.getInstance().getHost().isPrimaryMaster() && Schemas.isInitialized();
  }

  private void doComputeNotifications() {
    // Checked again on the executor thread, because the host's role or schema state may have
    // changed while the task was queued.
    if (!canCompute()) {
      return;
    }
    indexSize.compute();
    tableSize.compute();
    limited.compute();
    optimize.compute();
    clusterNodeNotification.compute();
    licenseExpirationNotification.compute();
    integrityCheckNotification.compute();
    compactTableNotification.compute();
    deprecatedConfNotification.compute();
    indexUnusedNotification.compute();
    externalTableWithoutIndex.compute();
    // Saved once, after every checker has added its notifications.
    NotificationList.save();
  }

  public static class NotificationJob implements Job {

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
      NotificationWatcher watcher = NotificationWatcher.getInstance();
      watcher.computeNotifications();
    }

  }

}
