package io.lornelix.admin.analyser;

import io.lornelix.VTable;
import io.lornelix.conf.ConfAnalyserOptions;
import io.lornelix.server.Cluster;
import io.lornelix.util.Scheduling;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.ScheduleBuilder;

/**
 * This class is the starter of the SMART analysis. It starts the SMART ENGINE and reports
 * the analysis steps to the SmartAuditing.
 */

public class SmartScheduler extends Scheduling
{
    private static final Logger LOGGER = LogManager.getLogger(SmartScheduler.class);
    private static final String TRIGGER_GROUP = "smartScheduler";
    private static final String TRIGGER_NAME = "analyze";
    public static final String INDEX_FILE = "smart_indexes.csv";

    private final SmartAuditing auditing = new SmartAuditing();
    private final List<Future<?>> tasks = new ArrayList<>();

    private SmartScheduler()
    {
        super(TRIGGER_GROUP, TRIGGER_NAME, SmartJob.class);
        schedule();
    }

    /**
     * Builds "<dirPath>/analysis/smart_indexes.csv", e.g. dirPath "/data/t1" gives
     * "/data/t1/analysis/smart_indexes.csv".
     */
    public static String getIndexCSV(final VTable target)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(target.getDirPath()).append("/analysis/").append(INDEX_FILE);
        return builder.toString();
    }

    public static String getAnalysisFileExtension()
    {
        return ".csv";
    }

    public static SmartScheduler getInstance()
    {
        return SmartSchedulerHolder.INSTANCE;
    }

    /**
     * The holder class is loaded on the first getInstance() call, so the one instance is built
     * lazily and once, and the job is scheduled then.
     */
    private static class SmartSchedulerHolder
    {
        private static final SmartScheduler INSTANCE = new SmartScheduler();
    }

    @Override
    protected Logger getLogger()
    {
        return LOGGER;
    }

    @Override
    protected ScheduleBuilder getSchedule()
    {
        return buildCron(ConfAnalyserOptions.ANALYSER_SMART_CRON);
    }

    /**
     * Get the SmartAuditing object relative to this SmartScheduler instance.
     *
     * @return the auditing of this scheduler
     */
    public SmartAuditing getAuditing()
    {
        return auditing;
    }

    /**
     * This method executes the SMART analysis on each candidate table.
     *
     * In EXECUTE, this method sets a time limit for all tasks and subtasks. The time
     * limit is: now + ConfAnalyserOptions.ANALYSER_SMART_CRON_DURATION (in minutes).
     *
     * It obtains SmartCandidates from SmartEngine.getCandidates() and for each one
     * * Start SmartIndexer.execute
     * * Add given Future<?> object.
     *
     * Then, it waits until all futures stop or throw an exception.
     *
     * This allows the SmartIndexer jobs to run in their threads.
     */
    public void execute()
    {
        // Only the primary master runs the analysis; other hosts return without writing any audit
        // line.
        if (!Cluster.getInstance().getHost().isPrimaryMaster())
        {
            // No execution here
            return;
        }
        int duration = ConfAnalyserOptions.ANALYSER_SMART_CRON_DURATION.getInt();
        LocalDateTime start = LocalDateTime.now();
        // Every task shares one deadline, e.g. a duration of 60 started at 02:00 ends at 03:00.
        LocalDateTime end = start.plusMinutes(duration);
        auditing.addLine(new SmartAuditing.AuditLine(SmartAuditing.AuditLine.Action.START));
        SmartEngine engine = new SmartEngine(auditing);
        engine.execute();
        List<SmartEngine.SmartCandidate> list = engine.getCandidates();
        for (SmartEngine.SmartCandidate sc : list)
        {
            // Remaining time before the end of the allowed analysis window.
            Duration d = Duration.between(LocalDateTime.now(), end);
            // toMinutes() truncates, so a candidate with under one minute left is skipped too.
            if (d.toMinutes() <= 0)
            {
                LOGGER.info("Skipping smart " + sc.getTable().getFullName()+", time allowed by scheduling is over.");
                auditing.addLine(new SmartAuditing.AuditLine(SmartAuditing.AuditLine.Action.UNFINISHED,sc.getTable().getFullName()));
                continue;
            }
            try
            {
                SmartIndexer indexer = new SmartIndexer(sc.getTable(), sc.getParams(), getIndexCSV(sc.getTable()));
                indexer.setAuditing(auditing);
                // The indexer gets only the minutes left in the window as its limit; an empty
                // Optional means nothing to wait for.
                Optional<Future<?>> future = indexer.execute(d.toMinutes());
                future.ifPresent(tasks::add);

            }
            catch (Exception exc)
            {
                LOGGER.error("Unable to start smart indexing on " + sc.getTable().getFullName(), exc);
            }


        }
        // STOP is written once every task is started, not finished; the second flush below writes
        // lines the tasks add while they run.
        auditing.addLine(new SmartAuditing.AuditLine(SmartAuditing.AuditLine.Action.STOP));
        auditing.flush();

        // Wait for end of all.
        waitEnd();
        tasks.clear();
        // Finish Auditing.
        auditing.flush();
    }


    /**
     * This method will wait until every started task has been stopped or finished.
     */
    private void waitEnd()
    {
        // get() has no timeout, so the wait lasts as long as the slowest task.
        for (Future<?> f : tasks)
        {
            try
            {
                f.get();
            }
            catch (InterruptedException | ExecutionException | CancellationException ignored)
            {
                // The task ended abnormally or the wait was interrupted; go on with the next one.
            }

        }
    }

    /**
     * Quartz does not run this job twice at once, so a long analysis delays the next firing
     * instead of overlapping it.
     */
    @DisallowConcurrentExecution
    public static class SmartJob implements Job
    {
        @Override
        public void execute(final JobExecutionContext context) throws JobExecutionException
        {
            SmartScheduler scheduler = SmartScheduler.getInstance();
            scheduler.execute();
        }
    }

}
