/*
 * Operations on a storage location that each implementation holds itself, since no method takes
 * the source path: streams, deletion, listing into a caller list, directory creation, existence
 * and type checks, rename, and a directory-name filter.
 */
package io.lornelix.file;

import io.lornelix.file.IO.FileSpec;
import io.lornelix.file.IO.Listing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface IOStorage 
{
	InputStream getInputStream() throws IOException; 

	OutputStream getOutputStream(boolean append) throws IOException; 

	void deleteDirectory(boolean retry) throws IOException;

	void delete() throws IOException; 

	void listFiles(Listing type, List<FileSpec> files, boolean includeHiddenFiles) throws IOException;
	
	boolean mkdir() throws IOException;  
	
	boolean fileExists() throws IOException; 

	boolean isDirectory() throws IOException; 
	
	void rename(String dst) throws IOException;
	
	boolean filter(String dir) throws IOException; 
}
