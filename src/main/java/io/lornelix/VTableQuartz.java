/*
 * Persists and schedules an automated analysis for one table using Quartz. A configured instance
 * wraps a SmartIndexer set to automatic use, which writes CSV output under the analysis history
 * directory. Its timing (a cron expression, or a daily hour and minute) and the analyser
 * parameters are saved to and loaded from a JSON file in the table's directory. schedule registers
 * a job and trigger in the default scheduler, keyed by the table's full name in the "analyzer"
 * group, and stores this instance in the job data map. When the trigger fires, the instance Quartz
 * creates looks up the stored one and runs its indexer; updateSchedule swaps the trigger, and
 * delete removes the job and the JSON file.
 */
package io.lornelix;

import io.lornelix.admin.AnalyserParameters;
import io.lornelix.admin.analyser.SmartIndexer;
import io.lornelix.file.IO;
import io.lornelix.server.ClientChannel;
import io.lornelix.server.events.JournalList;
import io.lornelix.util.JsonHelper;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.stream.JsonGenerator;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

public class VTableQuartz implements Job {
	public static final String FILENAME = "_quartz.json";
	private static final String TRIGGER_GROUP = "analyzer";
	/**
	 * The leading slash lets the name be appended directly to the table's directory path in save,
	 * load, exist and drop.
	 */
	private static final String FILE = "/" + FILENAME;
	private static final Logger LOGGER = LogManager.getLogger(VTableQuartz.class);

	private SmartIndexer indexer;
	/**
	 * An empty cron means the daily hour/minute schedule is used instead; setCron maps null to
	 * empty so this check stays valid.
	 */
	private String cron = StringUtils.EMPTY;
	private int hour;
	private int minute;

	public VTableQuartz(final VTable table) {
		// For example, a table whose full name is "sales" gets an output file named "sales.csv" in
		// the analysis directory.
		String file = getAnalysisOuputDirectory() + table.getFullName() + getAnalysisFileExtension();
		indexer = new SmartIndexer(table, file);
		indexer.setUsage(SmartIndexer.IndexingUsage.AUTO);
	}

	public static String getAnalysisOuputDirectory() {
		return JournalList.getHistoryDirectory("analysis/");
	}

	public static String getAnalysisFileExtension() {
		return ".csv";
	}

	/**
	 * Leaves the indexer unset. Quartz builds job instances through this constructor, so the
	 * job-side execute method reads the configured instance from the job data map instead of its
	 * own fields.
	 */
	public VTableQuartz() {
		super();
	}

	public AnalyserParameters getParameters() {
		return indexer.getParameters();
	}
	
	public String getCron() {
		return cron;
	}
	
	public void setCron(final String cr) {
		this.cron = cr == null ? StringUtils.EMPTY : cr; 
	}

	public int getHour() {
		return hour;
	}
	
	public void setHour(final int hr) {
		this.hour = hr;
	}

	public int getMinute() {
		return minute;
	}
	
	public void setMinute(final int min) {
		this.minute = min;
	}


	public void save() throws IOException {
		VTable table = indexer.getTable();
		String filename = table.getDirPath() + FILE;
		ClientChannel channel = IO.create(filename);
		try (JsonGenerator gene = Json.createGenerator(channel)) {
			write(gene);
		}
	}

	public void write(JsonGenerator gene) {
		gene.writeStartObject();

		gene.write("cron", cron);
		gene.write("hour", hour);
		gene.write("minute", minute);
		
		// The analyser parameters are written into the same JSON object as the scheduling fields,
		// so read must pick them up from that same object.
		indexer.getParameters().write(gene);

		gene.writeEnd();
	}

	public static boolean exist(final VTable table) throws IOException {
		return IO.fileExists(table.getDirPath() + FILE);
	}

	public void load() throws IOException {
		VTable table = indexer.getTable();
		String filename = table.getDirPath() + FILE;

		DataInputStream input = IO.open(filename);
		try (JsonReader reader = JsonHelper.createReader(input)) {
			final JsonObject obj = reader.readObject();
			read(obj);
		}
	}

	@SuppressWarnings("nls")
	public void read(final JsonObject obj) {
		// Failures are logged and swallowed, so fields assigned before the failing key keep their
		// new values. If "hour" is missing, cron is already replaced while hour and minute stay as
		// they were.
		try {
			cron = obj.getString("cron");
			hour = obj.getInt("hour");
			minute = obj.getInt("minute");
			if (obj.containsKey("nbDays")) {
				int nbDay = obj.getInt("nbDays");
				indexer.getParameters().setNbDays(nbDay);				
			}
			indexer.getParameters().read(obj);
		} catch (Exception exc) {
			LOGGER.error("Fail to read analysis scheduling." /* $NON-NLS-1$ */, exc);
		}
	}

	@SuppressWarnings("nls")
	public void schedule() {
		VTable table = indexer.getTable();
		try {
			Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
			Trigger oldTrigger = scheduler.getTrigger(TriggerKey.triggerKey(table.getFullName(), TRIGGER_GROUP));
			// An existing trigger for this table leaves the current schedule untouched;
			// updateSchedule is the path that changes timing.
			if (oldTrigger != null)
				return;
			JobDetail job = JobBuilder.newJob(VTableQuartz.class).withIdentity(table.getFullName(), TRIGGER_GROUP).build();
			// the job instance created by Quartz delegates to this configured instance
			job.getJobDataMap().put("this", this);
			// With cron empty, hour 3 and minute 30, this yields a daily 03:30 trigger. With a
			// non-empty cron, that expression is used and hour/minute are ignored.
			Trigger trigger = TriggerBuilder.newTrigger().withIdentity(table.getFullName(), TRIGGER_GROUP)
					.withSchedule(StringUtils.isEmpty(cron)
							? CronScheduleBuilder.dailyAtHourAndMinute(hour, minute) 
							: CronScheduleBuilder.cronSchedule(cron))
					.build();

			Date d = scheduler.scheduleJob(job, trigger);
			if (LOGGER.isInfoEnabled())
				LOGGER.info("Analysis scheduled for '" + table.getFullName() + "', next fire @" + d);
		} catch (Exception ex) {
			LOGGER.error("[" + table.getFullName() + "] Fail starting scheduler." /* $NON-NLS-1$ */, ex);
		}
	}

	@SuppressWarnings("nls")
	public void updateSchedule() {
		VTable table = indexer.getTable();
		try {
			Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
			Trigger oldTrigger = scheduler.getTrigger(TriggerKey.triggerKey(table.getFullName(), TRIGGER_GROUP));
			// With no trigger yet registered, this falls back to creating a fresh job and trigger.
			if (oldTrigger == null) {
				schedule();
				return;
			}
			// The builder is taken from the old trigger so the new one keeps the same key, which
			// lets rescheduleJob replace it in place.
			TriggerBuilder tb = oldTrigger.getTriggerBuilder();
			
			Trigger newTrigger = tb.withSchedule(StringUtils.isEmpty(cron)
					? CronScheduleBuilder.dailyAtHourAndMinute(hour, minute) 
					: CronScheduleBuilder.cronSchedule(cron))
					.build();

			// Quartz returns null here when no trigger with that key is found at reschedule time.
			Date d = scheduler.rescheduleJob(oldTrigger.getKey(), newTrigger);
			if (d == null) {
				LOGGER.info("Unable to reschedule analysis for '" + table.getFullName() + "'");
			} else {
				LOGGER.info("Analysis rescheduled for '" + table.getFullName() + "', next fire @" + d);
			}
 		} catch (SchedulerException ex) {
			LOGGER.error("[" + table.getFullName() + "] Fail starting scheduler." /* $NON-NLS-1$ */, ex);
		}

	}

	@SuppressWarnings("nls")
	public synchronized void delete() {
		VTable table = indexer.getTable();
		try {
			Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
			Trigger trigger = scheduler.getTrigger(TriggerKey.triggerKey(table.getFullName(), TRIGGER_GROUP));
			if (trigger != null) {
				LOGGER.info("try to cancel job for '" + table.getFullName() + "'");
				// The JSON file is dropped only when the scheduler confirms the job was deleted;
				// otherwise it stays on disk.
				if (scheduler.deleteJob(trigger.getJobKey())) {
					LOGGER.info("cancel job for '" + table.getFullName() + "' succeeded");
					drop();
				}
			} else {
				LOGGER.info("no schedule was found for '" + table.getFullName() + "'");				
			}
		} catch (SchedulerException ex) {
			LOGGER.error("[" + table.getFullName() + "] Fail deleting scheduler." /* $NON-NLS-1$ */, ex);
		}
	}

	@SuppressWarnings("nls")
	public synchronized void drop() {
		VTable table = indexer.getTable();

		String filename = table.getDirPath() + FILE;
		try {
			IO.delete(filename);
		} catch (IOException e) {
			LOGGER.error("unable to delete (" + filename + ")");
		}
	}

	@Override
	public void execute(JobExecutionContext jec) throws JobExecutionException {
		// This relies on schedule having stored the configured instance under "this"; IOExceptions
		// are rethrown wrapped for Quartz.
		VTableQuartz qtz = (VTableQuartz) jec.getJobDetail().getJobDataMap().get("this");

		try {
			qtz.execute();
		} catch (IOException ex) {
			throw new JobExecutionException(ex);
		}
	}

	public boolean isRunning() {
		return indexer.isRunning();
	}

	public List<String> execute() throws IOException {
		// Runs the indexer synchronously, then returns the commands it reports having launched.
		indexer.execute(0L);

    	return indexer.getCommandsLaunched();
}
}
