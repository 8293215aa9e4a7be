/*
 * Base for jobs run by the default Quartz scheduler. A subclass supplies the schedule and the
 * logger, and this class manages one trigger under a key fixed at construction. schedule()
 * installs the trigger, doing nothing if one already exists or if getSchedule returns null.
 * updateRate() swaps in a trigger with the new schedule, unschedules it when the schedule is null,
 * and calls schedule() when no trigger exists. On the first schedule() with debug logging on, a
 * listener logs job and trigger events.
 */
package io.lornelix.util;

import io.lornelix.conf.ConfOption;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.ScheduleBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.TriggerListener;
import org.quartz.impl.StdSchedulerFactory;

public abstract class Scheduling {

    /**
     * Built as "group.name" and used only in log messages.
     */
    private final String name;
    /**
     * The job and its trigger share the same name and group.
     */
    private final JobDetail jobDetail;
    private final TriggerKey triggerKey;
    /**
     * Set before the listeners are registered, so init runs its body once per instance.
     */
    private volatile boolean initialized = false;

    protected abstract ScheduleBuilder getSchedule();

    protected abstract Logger getLogger();

    public Scheduling(String triggerName, String triggerGroup, Class<? extends Job> jobClass) {
        this.name = triggerGroup + "." + triggerName;
        this.jobDetail = JobBuilder.newJob(jobClass)
            .withIdentity(triggerName, triggerGroup).build();
        this.triggerKey = TriggerKey.triggerKey(triggerName, triggerGroup);
    }

    protected String getName() {
        return name;
    }

    /**
     * Reads a cron expression from configuration, removes all quotes and trims it. Empty text
     * returns null, which schedule and updateRate treat as disabled. A misfire fires once at once
     * and then follows the schedule. An invalid expression makes cronSchedule throw, which
     * schedule() logs.
     */
    protected ScheduleBuilder buildCron(ConfOption cnf) {
        String cron = cnf.getString();
        cron = cron.replace("'", "").replace("\"", "").trim();
        if (StringUtils.isEmpty(cron)) {
            return null; // disable scheduler
        }
        return CronScheduleBuilder.cronSchedule(cron).withMisfireHandlingInstructionFireAndProceed();
    }

    public void schedule() {
        try {
            // init runs before the existence check, so listeners are registered even when the
            // trigger is already there.
            init();
            Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
            Trigger oldTrigger = scheduler.getTrigger(triggerKey);
            // A trigger already holds this key, for example from an earlier call or from another
            // instance built with the same names.
            if (oldTrigger != null) {
                return; // already running
            }
            ScheduleBuilder csb = getSchedule();
            if (csb == null) {
                return; // disable scheduler
            }
            Trigger trigger = buildTrigger(csb);

            // The job detail is stored together with the trigger, and d is the first fire time.
            Date d = scheduler.scheduleJob(jobDetail, trigger);
            if (getLogger().isInfoEnabled()) {
                getLogger().info(getName() + " scheduled, next fire @" + d);
            }
        } catch (Exception ex) {
            // Every failure, including one from getSchedule or the cron parser, is logged rather
            // than thrown.
            getLogger().error("Fail starting scheduler " + getName() + ".", ex);
        }
    }

    public final void updateRate() {
        try {
            Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
            Trigger oldTrigger = scheduler.getTrigger(triggerKey);
            // No trigger is registered, so scheduling falls back to schedule(), which also runs
            // init.
            if (oldTrigger == null) {
                schedule();
                return;
            }

            ScheduleBuilder csb = getSchedule();
            if (csb == null) {
                // Quartz deletes a non-durable job once it has no triggers left, so a later
                // schedule() can store jobDetail again.
                scheduler.unscheduleJob(triggerKey);
                getLogger().info(getName() + " scheduling disabled");
                return; // disable scheduler
            }

            Trigger newTrigger = buildTrigger(csb);
            Date d = scheduler.rescheduleJob(triggerKey, newTrigger);
            // rescheduleJob returns null when it finds no trigger with this key.
            if (d == null) {
                getLogger().info("Unable to reschedule " + getName() + ".");
            } else {
                getLogger().info(getName() + " rescheduled, next fire @" + d);
            }
        } catch (SchedulerException ex) {
            getLogger().error("Fail starting scheduler " + getName() + ".", ex);
        }
    }

    private Trigger buildTrigger(ScheduleBuilder scheduleBuilder) {
        // Using the fixed key lets getTrigger, rescheduleJob and unscheduleJob all find this
        // trigger.
        return TriggerBuilder.newTrigger().withIdentity(triggerKey).withSchedule(scheduleBuilder).build();
    }

    /**
     * The debug level is checked only on the first call, so turning debug logging on later adds no
     * listeners.
     */
    private void init() throws SchedulerException {
        if (initialized) {
            return;
        }
        initialized = true;

        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
        if (getLogger().isDebugEnabled()) {
            DebugListener debugListener = new DebugListener();
            // Added without a matcher, the listener receives events for every job on the shared
            // default scheduler.
            scheduler.getListenerManager().addJobListener(debugListener);
            scheduler.getListenerManager().addTriggerListener(debugListener);
        }
    }

    /**
     * An inner class that logs through the enclosing instance's getLogger, so output goes to the
     * subclass's logger.
     */
    public class DebugListener implements JobListener, TriggerListener {

        @Override
        public String getName() {
            return "debug";
        }

        @Override
        public void jobToBeExecuted(JobExecutionContext jec) {
            getLogger().debug("jobToBeExecuted " + jec.getJobInstance());
        }

        @Override
        public void jobExecutionVetoed(JobExecutionContext jec) {
            getLogger().debug("jobExecutionVetoed " + jec.getJobInstance());
        }

        @Override
        public void jobWasExecuted(JobExecutionContext jec, JobExecutionException jee) {
            getLogger().debug("jobWasExecuted " + jec.getJobInstance());
        }

        @Override
        public void triggerFired(Trigger trgr, JobExecutionContext jec) {
            getLogger().debug("triggerFired " + trgr.getKey().getName());
        }

        @Override
        public boolean vetoJobExecution(Trigger trgr, JobExecutionContext jec) {
            getLogger().debug("vetoJobExecution " + trgr.getKey().getName());
            // Always returns false, so this listener never blocks a job.
            return false;
        }

        @Override
        public void triggerMisfired(Trigger trgr) {
            getLogger().debug("triggerMisfired " + trgr.getKey().getName());
        }

        @Override
        public void triggerComplete(Trigger trgr, JobExecutionContext jec, Trigger.CompletedExecutionInstruction cei) {
            getLogger().debug("triggerComplete " + trgr.getKey().getName());

        }
    }
}
