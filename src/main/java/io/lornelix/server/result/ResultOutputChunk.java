/*
 * Holds one chunk of result rows that moves between two states: IN_MEMORY, where the rows live in
 * the list, and ON_DISK, where they were serialized to the chunk's file and the list was emptied.
 * flushToDisk moves the chunk to disk, writing the file only when rows changed since the last
 * load. Every read or append first calls fillFromDisk to load the rows back. The size field keeps
 * the row count while on disk, so size() can answer without reading the file.
 */
package io.lornelix.server.result;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * ResultOutputChunk is a group of {@link Object[]} lines that is managed as a unique entity. It can persist on disk when it's not
 * modified or in memory depending on the clean up mechanism. This object is not Thread-safe and thread consistency must be provided by
 * the calling code.
 *
 */
class ResultOutputChunk {
    private enum State {
        IN_MEMORY, ON_DISK;
    }

    private final int index;
    private final File file;
    /**
     * A new chunk starts in memory with an empty list, so it needs no file until its first flush.
     */
    private State state = State.IN_MEMORY;
    private List<Object[]> lines = new ArrayList<>();
	/**
	 * True when the list holds rows not yet written; while it is false, flushToDisk relies on the
	 * file already matching the list.
	 */
	private boolean diskDirty = false;
	/**
	 * Row count saved at flush time, read only while ON_DISK because the list is then empty.
	 */
	private int size = 0;
    
    ResultOutputChunk(int index, File file){    	
    	this.index = index;
    	this.file = file;
    }
    
    /**
     * Reloads on-disk rows before appending; otherwise the row would go into the empty list and
     * the next flush would overwrite the file with it alone.
     */
    void add(Object[] line) throws IOException, ClassNotFoundException{
    	this.fillFromDisk();
    	this.lines.add(line);
        this.diskDirty = true;
    }
    
    int size(){
    	switch(this.state){
    	case IN_MEMORY:
    		return this.lines.size();
    	case ON_DISK:
    		return this.size;
		default:
			return this.lines.size();    			
    	}
    }
    
    Object[] get(int lineIndex) throws IOException, ClassNotFoundException{
    	this.fillFromDisk();
    	return this.lines.get(lineIndex);
    }
    
    List<Object[]> getAll() throws IOException, ClassNotFoundException{
    	this.fillFromDisk();
    	// Returns a new list so callers can't change the chunk's list, though the Object[] rows
    	// are the same instances.
    	return new ArrayList<>(this.lines);
    }
    
    /**
     * Example: a chunk holding 3 added rows is flushed, so the file is written, size becomes 3 and
     * the list is emptied; get(0) reloads it with diskDirty false, so a second flush drops the
     * list again without rewriting the file.
     */
    void flushToDisk() throws IOException{    	
    	//Only flush if not already on disk
    	if(State.IN_MEMORY == this.state){
    		//Dump only if data modified
    		if(this.diskDirty){
    			try(ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(this.file)))){
            		oos.writeObject(this.lines);
            	}
    		}
			// Count is saved before the list is dropped because size() reads this field while
			// ON_DISK.
			this.size = this.lines.size();
        	this.lines = new ArrayList<>();
        	this.state = State.ON_DISK;
			this.diskDirty = false;       	
    	}
    }
    
    @SuppressWarnings("unchecked")
	void fillFromDisk() throws IOException, ClassNotFoundException{
    	if(State.ON_DISK == this.state){
    		// A missing or zero-length file means nothing was written, as for a chunk flushed
    		// before any add, so it loads as an empty list.
    		if(this.file.exists() && 0 != this.file.length()){
    			try (ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(this.file)))){
    	    		this.lines = (List<Object[]>) ois.readObject();
    	    	}
    		}else{
    			this.lines = new ArrayList<>();
    		}    		    		
    		this.state = State.IN_MEMORY;
        	// Freshly loaded rows match the file, so a later flush can skip rewriting it.
        	this.diskDirty = false;
    	}
    }
    
    void clear(){
    	this.lines = new ArrayList<>();
    	// We remove the outputChunk since it's not used anymore.
    	this.file.delete();
    	this.diskDirty = false;
		this.size = 0;
    	this.state = State.IN_MEMORY;
    }
    
    /**
     * An in-memory chunk reports 0 even if a file from an earlier flush still exists.
     */
    long diskUsage(){
    	if(State.IN_MEMORY == this.state){
    		return 0L;
    	}else{
    		return this.file.length();
    	}
    }
    
    long sizeOfElementOnDisk(){
    	if(State.IN_MEMORY == this.state){
    		return 0L;
    	}else{
    		return this.size;
    	}
    }
    
    /**
     * Returns the same value as sizeOfElementOnDisk: the saved row count while ON_DISK, otherwise
     * 0.
     */
    long numberOfEvictionOnDisk(){
    	if(State.IN_MEMORY == this.state){
    		return 0L;
    	}else{
    		return this.size;
    	}
    }
    
    /**
     * Estimate only: 10 rows with estimatedLineSize 200 give 2000, and an ON_DISK chunk gives 0.
     */
    long memoryUsage(long estimatedLineSize){
    	if(State.ON_DISK == this.state){
    		return 0L;
    	}else{
    		return estimatedLineSize * this.lines.size();
    	}
    }
    
    @Override
    public boolean equals(Object obj) {
    	if(this == obj){
    		return true;
    	}
    	if(obj instanceof ResultOutputChunk){
    		ResultOutputChunk otherChunk = (ResultOutputChunk)obj;
    		return this.index == otherChunk.index;
    	}
    	return false;
    }
    
    @Override
    public int hashCode() {
    	return Integer.hashCode(this.index);
    }
}
