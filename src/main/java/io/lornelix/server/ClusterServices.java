/*
 * Starts and stops process-wide services in a fixed order. startServices launches the Hive server,
 * the default Quartz scheduler, the heartbeat and the monitor. stopServices stops Hive and the
 * scheduler, cleans result outputs, stops the incremental service, heartbeat and monitor, and
 * closes JDBC pools last. A Hive or scheduler failure is logged, and the later steps still run.
 * stopRunningProcesses is separate and halts data loaders and the pre-join executor.
 */
package io.lornelix.server;

import io.lornelix.admin.analyser.IncrementalService;
import io.lornelix.jdbc.JDBCConnectionPools;
import io.lornelix.joins.PreJoinExecutor;
import io.lornelix.server.load.DataLoaders;
import io.lornelix.server.result.RequestResultOutputFactory;

import org.apache.hive.service.server.HiveServer2;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.spi.LoggerContextFactory;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

public class ClusterServices {

  protected static final Logger LOGGER = LogManager.getLogger(ClusterServices.class);


  public void stopRunningProcesses() {
    DataLoaders.stop();
    PreJoinExecutor.getInstance().stop();
  }

  public void startServices() {
    startHiveServer();
    startScheduling();
    HeartBeat.getInstance().start();
    Monitor.getInstance().start();

  }

  public void stopServices() {
    stopHiveServer();
    stopScheduling();
    RequestResultOutputFactory.cleanBeforeStop();
    IncrementalService.stop();
    HeartBeat.getInstance().stop();
    Monitor.getInstance().stop();
    JDBCConnectionPools.getInstance().close();
  }

  /**
   * Launching hive server.
   */
  private void startHiveServer() {
    LOGGER.info("Launching hive server...");
    // Catches Throwable, so Errors raised by Hive startup are logged too.
    try {
      // Keep the log4j factory: copy it before hive start and restore it after hive started.
      LoggerContextFactory oldLoggerFactory = LogManager.getFactory();
      HiveServer2.main(new String[]{"START"});
      LogManager.setFactory(oldLoggerFactory);
    } catch (Throwable e) {
      LOGGER.error("Fail starting HiveServer", e);
    }
  }

  /**
   * Launching quartz scheduling.
   */
  private void startScheduling() {
    try {
      // The default scheduler is looked up again on stop, which returns the same named default
      // instance from Quartz.
      Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
      scheduler.start();
    } catch (SchedulerException ex) {
      LOGGER.error("Fail starting Scheduling", ex);
    }
  }

  private void stopHiveServer() {
    try {
      HiveServer2.main(new String[]{"STOP"});
    } catch (Throwable e) {
      LOGGER.error("Cluster error.", e);
    }
  }

  private void stopScheduling() {
    try {
      Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
      scheduler.shutdown();
    } catch (SchedulerException ex) {
      LOGGER.error("Fail stopping Scheduling", ex);
    }
  }

}
