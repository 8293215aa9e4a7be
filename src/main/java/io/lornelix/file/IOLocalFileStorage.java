/*
 * Implements the storage operations with java.io on the local disk. Most methods pass the path
 * through IO.win first, while delete and deleteDirectory use it unchanged. deleteDirectory goes
 * through deleteLocalFSDirectory, which retries failed recursive deletes, and listing goes through
 * addFile, which applies the hidden and type filters.
 */
package io.lornelix.file;

import io.lornelix.file.IO.FileSpec;
import io.lornelix.file.IO.Listing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IOLocalFileStorage extends AbstractIOStorage
{
	final private static Logger LOGGER = LogManager.getLogger(IOLocalFileStorage.class);

	public IOLocalFileStorage(String name)
	{
		super(name);
	}
	
	@Override
	public InputStream getInputStream() throws IOException  
	{
		return (new FileInputStream(IO.win(path)));
	}

	@Override
	public OutputStream getOutputStream(boolean append) throws IOException 
	{
		String newPath = IO.win(path);
		// The parent is cut at the last platform separator; if it cannot be created the error is
		// only logged, and opening the stream then fails.
		File dir = new File(newPath.substring(0, newPath.lastIndexOf(File.separator)));
		if ((!dir.exists()) && (!dir.mkdirs()))
		{
			LOGGER.error("Unable to mkdir (" + dir.getAbsolutePath() +")");
		}
		
		return new FileOutputStream(newPath, append);
	}

	@Override
	public void deleteDirectory(boolean retry) throws IOException 
	{
		deleteLocalFSDirectory(new File(path), retry);
	}

	@Override
	public void delete() throws IOException 
	{
		File f = new File(path);
		// A failed delete is an error only if the file still exists, so deleting a missing file
		// succeeds silently.
		if ((!f.delete()) && (f.exists()))
		{
			throw new IOException("Unable to delete (" + f.getAbsolutePath() + ")");
		}
	}

	@Override
	public void listFiles(Listing type, List<FileSpec> files, boolean includeHiddenFiles) throws IOException 
	{
		File f = new File(IO.win(path));
		if (f.isDirectory()) 
		{
			// listFiles gives null on an I/O error, which adds nothing.
			File[] list = f.listFiles();
			if (list != null)
			{
				for (File file : list)
				{
					addFile(file, type, files, includeHiddenFiles);
				}
			}
		} 
		else
		{
			// A path that is not a directory, including one that does not exist, is offered to
			// addFile as a single entry.
			addFile(f, type, files, includeHiddenFiles);
		}
	}

	@Override
	public boolean mkdir() throws IOException 
	{
		// mkdirs returns false when the directory already exists as well as on failure.
		return new File(IO.win(path)).mkdirs();
	}

	@Override
	public boolean fileExists() throws IOException 
	{
		return new File(IO.win(path)).exists();
	}

	@Override
	public boolean isDirectory() throws IOException 
	{
		return new File(IO.win(path)).isDirectory();
	}

	@Override
	public void rename(String dst) throws IOException 
	{
		if (!new File(IO.win(path)).renameTo(new File(IO.win(dst))))
		{
			throw new IOException("Unable to rename (" + path + ") to (" + dst + ")");
		}
	}

	private static void deleteLocalFSDirectory(File path, boolean retry) throws IOException
	{
		IOException ioException = null;
		// Up to three attempts: only when retry is set and the message starts with 'Unable to
		// delete directory' does it log up to five remaining file names, wait 100 ms and try
		// again; any other failure is rethrown at once.
		for (int i = 0; i < 3; ++i) 
		{
				try
				{
					FileUtils.deleteDirectory(path);	
					return;
				}
				catch (IOException e)
				{
					if ((retry) && (e.getMessage().startsWith("Unable to delete directory")))
					{
						ioException = e;
						LOGGER.error("Unable to delete directory (" + path + ")");
						List<FileSpec> filesInDir = IO.listFiles(path.getAbsolutePath(), Listing.FILES);
						LOGGER.error("remaining files in directory (" + path + ") total: (" + filesInDir.size() + ") " + filesInDir.subList(0, Math.min(5, filesInDir.size())));
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException ie)
						{
							// Restores the interrupt flag and continues with the next attempt.
							Thread.currentThread().interrupt();
						}
					}
					else
					{
						throw e;
					}
				}
		}
		
		// Reached only after three retryable failures, so the last of them is thrown.
		if (ioException != null) throw ioException;
	}
	
	private static void addFile(File file, Listing type, List<FileSpec> files, boolean includeHiddenFiles)
	{
		String name = file.getName();
		if ((isHiddenFile(name)) && (!includeHiddenFiles))
		{
			return;
		}
		
		boolean isDir = file.isDirectory();
		if (((isDir) && (type == Listing.FILES)) ||
			((!isDir) && (type == Listing.DIRECTORIES)))
		{
			return;
		}

		FileSpec fs = new FileSpec(name);
		fs.setLastModification(file.lastModified());
		fs.setSize(file.length());
		fs.setDirectory(isDir);
		files.add(fs);
	}
}
