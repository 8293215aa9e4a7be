/*
 * Writes batches of journal events for its owning journal list to a CSV export, when the owner
 * enables exporting, and to a history file, both opened in append mode. flush queues the batch in
 * a pending list and submits a drain task to a single-thread executor per kind, shared by all
 * writers; each task takes and clears everything pending, so one task may write several queued
 * batches and later tasks find nothing. With async false the caller waits up to 30 seconds for its
 * task, and failures are only logged.
 */
package io.lornelix.server.events;

import au.com.bytecode.opencsv.CSVWriter;

import io.lornelix.file.IO;
import io.lornelix.util.NamedThreadFactory;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventDiskWriter<T extends JournalEvent> {
	private static final ExecutorService POOL_EXPORT = Executors.newSingleThreadExecutor(new NamedThreadFactory("ExportEventDiskWriter"));
	private static final ExecutorService POOL_SAVE = Executors.newSingleThreadExecutor(new NamedThreadFactory("EventDiskWriter"));

	private static final Logger LOGGER = LogManager.getLogger(EventDiskWriter.class);
	private final JournalList owner;
	private final String fileName;

	/**
	 * Null until the first export checks whether the export file exists; a header is written only
	 * by that first export and only into a missing file.
	 */
	Boolean generateHeader = null;

	private final List<T> exportList = new ArrayList<>();
	private final List<T> saveList = new ArrayList<>();

	EventDiskWriter(JournalList owner, String name) {
		fileName = name;
		this.owner = owner;
	}

	public void flush(List<T> evts, boolean async) {
		exportEvents(evts, async);
		saveEvents(evts, async);
	}

	private List<T> getExports() {
		List<T> copy;
		synchronized (exportList) {
			// Copy and clear happen under one lock with addExports, so each concurrently added
			// event lands in exactly one batch.
			copy = new ArrayList<>(exportList);
			exportList.clear();
		}
		return copy;
	}

	private void addExports(List<T> evts) {
		synchronized (exportList) {
			exportList.addAll(evts);
		}
	}

	private List<T> getSaves() {
		List<T> copy;
		synchronized (saveList) {
			copy = new ArrayList<>(saveList);
			saveList.clear();
		}
		return copy;
	}

	private void addSaves(List<T> evts) {
		synchronized (saveList) {
			saveList.addAll(evts);
		}
	}

	private void exportEvents(List<T> events, boolean async) {
		if ( !owner.shouldExport() ) {
			return;
		}
		final String export = owner.getExportPath(fileName);
		if ( owner.generateJournalHeader() ) {
			if (generateHeader == null) {
				try {
					generateHeader = !IO.fileExists(export);
				} catch (IOException e) {
					LOGGER.error("Unable to check file (" + export + ")", e);
					generateHeader = false;
				}
			}
		} else {
			generateHeader = false;
		}
		// Events join the pending list before the task is submitted, so the task is sure to find
		// them.
		addExports(events);
		// Captured into a local because the field is reset to false below, possibly before the
		// task runs.
		boolean b = generateHeader;
		Future<?> f = POOL_EXPORT.submit(() -> export(export, b));
		if (!async) {
			try {
				// A timeout or task failure is logged and the caller goes on; the task itself may
				// still finish later.
				f.get(30, TimeUnit.SECONDS);
			} catch (Exception ex) {
				LOGGER.error("Fail to write events", ex);
			}
		}
		generateHeader = false;
	}
	
	private void export(String export, boolean generateHeader) {
		List<T> events = getExports();
		if ( events.isEmpty() ) {
			return;
		}
		try (OutputStream exportOut= IO.getOutputStream(export, true)) {
			try (CSVWriter exportCsv = new CSVWriter(new BufferedWriter(new OutputStreamWriter(exportOut)))) {

				if ( generateHeader ) {
					owner.exportJournalHeader(exportCsv);
				}

				if ( LOGGER.isDebugEnabled() ) {
					LOGGER.debug(String.format("Exporting %d events ..", events.size()));
				}
				for (T qi : events) {
					if ( qi.shouldExport() ) {
						qi.export(exportCsv);
					}
				}
			} 
		} catch (Exception e) {
			LOGGER.error("Error flushing export file '" + export + "'.",  e);
		}
	}
	
	private void saveEvents(List<T> events, boolean async) {
		String path = owner.getPath(fileName);
		
		addSaves(events);
		Future<?> f = POOL_SAVE.submit(() -> save(path));
		if (!async) {
			try {
				f.get(30, TimeUnit.SECONDS);
			} catch (Exception ex) {
				LOGGER.error("Fail to write events", ex);
			}
		}
	}
	
	private void save(String path) {
		List<T> events = getSaves();
		if ( events.isEmpty() ) {
			return;
		}
		try (OutputStream saveOut = IO.getOutputStream(path, true)) {
			try (PrintWriter out = new PrintWriter(
					new BufferedWriter(
							new OutputStreamWriter(
									saveOut)))) {
				if ( LOGGER.isDebugEnabled() ) {
					LOGGER.debug(String.format("Saving %d events ..", events.size()));
				}

				for (T qi : events) {
					qi.save(out);
				}
			}
		} catch (Exception e) {
			LOGGER.error("Error flushing history file '" + path + "'.",  e);
		}
	}
}
