/*
 * Implements the storage operations over Hadoop: each call looks up the cached HadoopFile for the
 * full path, which picks the namenode and filesystem, and passes it the path stripped of scheme
 * and authority by noHdfs.
 */
package io.lornelix.file;

import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.file.IO.FileSpec;
import io.lornelix.file.IO.Listing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class IOHdfsStorage extends AbstractIOStorage
{

	/**
	 * Read once when the class loads.
	 */
	private static String HIVE_TX_DELTA_PREFIX = ConfOtherOptions.HIVE_TX_DELTA_PREFIX.getString();

    public IOHdfsStorage(String name)
	{
		super(name);
	}
	
	@Override
	public InputStream getInputStream() throws IOException 
	{
		return (HadoopFile.get(path).open(noHdfs(path)));
	}

	@Override
	public OutputStream getOutputStream(boolean append) throws IOException 
	{
		HadoopFile hdfs = HadoopFile.get(path);
		String noHdfsPath = noHdfs(path);
		// Parent directories are created before the stream opens; for '/a/b.orc' that is '/a'.
		hdfs.mkdirs(noHdfsPath.substring(0, noHdfsPath.lastIndexOf('/')));

		return (append ? hdfs.append(noHdfsPath) : hdfs.create(noHdfsPath));
	}

	@Override
	public void deleteDirectory(boolean retry) throws IOException 
	{
		// Identical to delete, so both go through the trash when one is set.
		HadoopFile.get(path).delete(noHdfs(path));
	}

	@Override
	public void delete() throws IOException 
	{
		HadoopFile.get(path).delete(noHdfs(path));
	}

	@Override
	public void listFiles(Listing type, List<FileSpec> files, boolean includeHiddenFiles) throws IOException 
	{
		HadoopFile.get(path).list(noHdfs(path), type, files, includeHiddenFiles);
	}

	@Override
	public boolean mkdir() throws IOException 
	{
		HadoopFile.get(path).mkdirs(noHdfs(path));
		return true;
	}

	@Override
	public boolean isDirectory() throws IOException {
		return HadoopFile.get(path).isDirectory(noHdfs(path));
	}

	@Override
	public boolean fileExists() throws IOException {
		return HadoopFile.get(path).exists(noHdfs(path));
	}

	@Override
	public void rename(String dst) throws IOException 
	{
		HadoopFile.get(path).rename(noHdfs(path), noHdfs(dst));
	}

	public static String noHdfs(String path)
	{
		int index = path.indexOf("://");
		int indexEnd = path.indexOf('/', index + 3);
		return path.substring(indexEnd);
	}

	@Override
	public boolean filter(String dir) throws IOException 
	{
		// Accepts directory names that start with the configured delta prefix and contain no '='.
		if ((dir.startsWith(HIVE_TX_DELTA_PREFIX)) && (!dir.contains("="))) return true;
		return false;
	}

}
