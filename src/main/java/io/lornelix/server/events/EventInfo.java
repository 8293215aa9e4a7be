/*
 * A journal event recording a cluster-level occurrence by type, with an optional comment. save
 * writes type name, duration, start time, comment and error as one line, and load reads a
 * five-column line back in that same order, filling this instance in place.
 */
package io.lornelix.server.events;

import io.lornelix.file.IO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

public class EventInfo extends JournalEvent {
	public enum EventType {
		CLUSTER_START, CLUSTER_STOP, NODE_DOWN, CLUSTER_INIT, MEMORY_LOW, TABLE_LOADED, MODEL_LOADED, PRELOAD_FINISHED,
		SAVE_METADATA, TABLE_NEED_COMMIT, HYPER_INDEX_UNLOADED, HYPER_INDEX_LOAD, TABLE_METADATA_LOADED;
	}
	private EventType type;
	private String comment;
	
	public EventInfo(EventType t) {
		this.type = t;
	}
	
	public EventType getType() {
		return type;
	}
	
	public EventInfo setComment(String comment) {
		this.comment = comment;
		return this;
	}
	
	public String getComment() {
		return comment;
	}
	
	public void save(PrintWriter out) throws IOException {
		IO.save(out, type.name());
		IO.save(out, getDuration());
		IO.save(out, getStartTime());
		IO.save(out, comment);
		IO.save(out, getError());
		out.write('\n');
	}
	
	public JournalEvent load(BufferedReader in) throws IOException {
		String[] col = getLine(in, 5);
		if ( col == null ) {
			return null;
		}
		// An unknown type name makes valueOf throw IllegalArgumentException.
		type = EventType.valueOf(col[0]);
		setDuration(parseInt(col[1]));
		setStartTime(parseLong(col[2]));
		comment = col[3];
		setError(col[4]);
		return this;
	}
	
}
