/*
 * Wraps Hadoop FileSystem access, caching one HadoopFile per namenode and user in a static map.
 * get builds the cache key from the path's scheme-and-authority prefix and creates the instance
 * with a Configuration filled by setConf. It then rebinds that instance's filesystem for the
 * requested path before the instance methods use it. initLogin must run before getUGI returns a
 * user, and setTrash switches delete from immediate removal to rename-then-background-delete.
 */
package io.lornelix.file;

import io.lornelix.conf.ConfSecurityOptions;
import io.lornelix.conf.ConfYarnOptions;
import io.lornelix.conf.KerberosConfiguration;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.exec.Executor;
import io.lornelix.file.IO.FileSpec;
import io.lornelix.file.IO.Listing;
import io.lornelix.server.Cluster;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.SecurityUtil;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HadoopFile
{
	private static final String PROTOCOL_SEPARATOR = "://";

	private FileSystem fs;
	private Configuration conf = new Configuration();

	private static Logger LOGGER = LogManager.getLogger(HadoopFile.class);

	/**
	 * Keyed by the namenode prefix followed by the short user name, so each user gets a separate
	 * Configuration per cluster.
	 */
	private static ConcurrentHashMap<String, HadoopFile> hfiles = new ConcurrentHashMap<>();

	private static LinkedBlockingQueue<String> trashQ;
	private static AtomicInteger trashId;
	private static String trashPath;

	private static UserGroupInformation ugi;

	public static HadoopFile get(String path) throws IOException
	{
		int index = IO.isAzureDataLake(path) ? 6 : 7;
		int slash = path.indexOf('/', index);
		// A path with no slash gives an empty namenode, and one with no slash past the offset is
		// used whole.
		String namenode = path.contains("/") ? (slash == -1 ? path : path.substring(0, slash)) : "";
		String key = namenode + UserGroupInformation.getCurrentUser().getShortUserName();

		HadoopFile file = hfiles.get(key);
		if (file == null)
		{
			hfiles.put(key, file = new HadoopFile(namenode));
		}

		// Each call reassigns the cached instance's fs, so the shared instance holds the
		// filesystem of the latest path requested through it; an unparseable URI falls back to the
		// Configuration's default filesystem.
		if ((WarehouseConfiguration.getInstance().isS3()) || (WarehouseConfiguration.getInstance().isHDFS(path))) {
			try {
				file.fs = FileSystem.get(new URI(path), file.conf);
			} catch (URISyntaxException e) {
				LOGGER.error("The URI " + path + " is invalid. We will use the default S3 / HDFS filesystem.", e);
				file.fs = FileSystem.get(file.conf);
			}
		} else {
			file.fs = FileSystem.get(file.conf);
		}

		return file;
	}

	public static FileSystem getFileSystem(String path) throws IOException
	{
		// Paths that are neither HDFS nor S3 get a new, uncached local filesystem with a fresh
		// Configuration.
		if ((!IO.isHdfs(path)) && (!IO.isS3(path)))
		{
			return FileSystem.newInstanceLocal(new Configuration());
		}
		else
		{
			return get(path).fs;
		}
	}

	public static String getNameNodeFromPath(String path)
	{

		if (path.startsWith("maprfs:///"))
		{
			return "maprfs:///";
		}

		int idx = path.indexOf(PROTOCOL_SEPARATOR);
		if (idx == -1)
		{
			return null;
		}

		int idxNextSlash = path.indexOf("/", idx + PROTOCOL_SEPARATOR.length());
		if (idxNextSlash == -1)
		{
			return path;
		}

		return path.substring(0, idxNextSlash);
	}

	// return the name node url of the yarn directory, or null if it has none
	public static String getDefaultNameNode()
	{
		try
		{
			return getNameNodeFromPath(ConfYarnOptions.DIRECTORY.getString());
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static final String DEFAULT_MAPRFS = "maprfs:///";

	private HadoopFile(String namenode) throws IOException
	{
		setConf(namenode, conf);
	}

	public static void setConf(String namenode, Configuration conf) throws IOException
	{

		// For HDFS the namenode becomes fs.defaultFS when given and the hdfs and file schemes get
		// fixed implementations; otherwise only S3 credentials are set, and only when S3 is
		// configured with an access key.
		if (WarehouseConfiguration.getInstance().isHDFS())
		{
			if (namenode != null)
			{
				conf.set("fs.defaultFS", namenode);
			}
			conf.set("fs.hdfs.impl", org.apache.hadoop.hdfs.DistributedFileSystem.class.getName());
			conf.set("fs.file.impl", org.apache.hadoop.fs.LocalFileSystem.class.getName());
		}
		else
		{
			String s3AccessKey = ConfSecurityOptions.S3_ACCESS_KEY.getString();
			if (WarehouseConfiguration.getInstance().isS3() && s3AccessKey != null)
			{
				conf.set("fs.s3a.access.key", s3AccessKey);
				conf.set("fs.s3a.secret.key", ConfSecurityOptions.S3_SECRET_KEY.getString());
			}
		}

		if ((KerberosConfiguration.kerberosUser() != null) || (ConfYarnOptions.KERBEROS.getBoolean()))
		{
			conf.set("hadoop.security.authentication", "kerberos");
		}
		conf.addResource("core-site.xml");
		conf.addResource("hdfs-site.xml");
		conf.addResource("yarn-site.xml");
	}

	public static void initLogin()
	{
		try
		{
			if (KerberosConfiguration.kerberosUser() != null)
			{
				// A missing keytab is recorded as a critical error, but the login is still
				// attempted.
				if (!IO.fileExists(KerberosConfiguration.kerberosKeytab()))
				{
					String errorMsg = "Login Kerberos: keytab file (" + KerberosConfiguration.kerberosKeytab() + "): file not found";
					LOGGER.error(errorMsg);
					Cluster.getInstance().getStatus().setCriticalError(errorMsg);
				}
				Configuration conf = new Configuration();
				setConf(getDefaultNameNode(), conf);
				UserGroupInformation.setConfiguration(conf);

				String user = KerberosConfiguration.kerberosUser();
				try
				{
					// If principal resolution fails, the error is recorded and the configured user
					// name is used as is.
					user = SecurityUtil.getServerPrincipal(user, "");
				}
				catch (Throwable e)
				{
					LOGGER.error("getServerPrincipal error", e);
					Cluster.getInstance().getStatus().setCriticalError(e.getMessage());
				}
				LOGGER.info("Login Kerberos with " + user);
				UserGroupInformation.loginUserFromKeytab(user, KerberosConfiguration.kerberosKeytab());
			}

			if ((KerberosConfiguration.kerberosUser() != null) || (ConfSecurityOptions.IMPERSONATION.getBoolean()))
			{
				ugi = UserGroupInformation.getLoginUser();
				LOGGER.info("Logged with " + ugi.getUserName());
			}
		}
		catch (Exception e)
		{
			// Failures are reported through the cluster status rather than thrown, so callers
			// continue and getUGI may return null.
			String errorMsg = "Cannot login using keytab";
			LOGGER.error(errorMsg, e);
			Cluster.getInstance().getStatus().setCriticalError(errorMsg);
		}
	}

	public static UserGroupInformation getUGI() throws IOException
	{
		if (ugi != null)
		{
			// Only keytab-based logins are refreshed; the ticket is re-obtained from the keytab
			// when close to expiry, before the user is handed out.
			if (ugi.isFromKeytab())
			{
				ugi.checkTGTAndReloginFromKeytab();
			}
		}

		return ugi;
	}

	public static void closeAll()
	{
		Collection<HadoopFile> files = hfiles.values();
		// Closes every cached filesystem, then the Hadoop global cache only if anything was
		// cached; errors from the global step are logged, not thrown.
		for (HadoopFile file : files)
		{
			IO.close(file.fs);
		}
		if (!files.isEmpty())
		{
			try
			{
				FileSystem.closeAll();
			}
			catch (IOException e)
			{
				LOGGER.error("closeALl problem", e);
			}
		}
	}

	public static void setTrash(String path) throws IOException
	{
		HadoopFile file = get(path);
		if (!file.exists(path))
		{
			file.fs.mkdirs(new Path(path));
		}

		trashPath = path;
		trashQ = new LinkedBlockingQueue<>();
		trashId = new AtomicInteger();
		// The worker runs forever, deleting queued trash paths recursively with the filesystem
		// captured here; after a failure it logs, waits 5000 ms and takes the next entry without
		// retrying the failed one.
		new Thread()
		{
			@Override
			public void run()
			{
				while (true)
				{
					try
					{
						String spath = trashQ.take();
						file.fs.delete(new Path(spath), true);
					}
					catch (Exception e)
					{
						LOGGER.error("trash delete problem", e);
						Executor.pause(5000);
					}
				}
			}
		}.start();
	}

	public FSDataInputStream open(String path) throws IOException
	{
		return (fs.open(new Path(path)));
	}

	public OutputStream create(String path) throws IOException
	{
		return (fs.create(new Path(path), true));
	}

	public OutputStream append(String path) throws IOException
	{
		Path p = new Path(path);
		if (fs.exists(p))
		{
			return (fs.append(p));
		}

		return (fs.create(p, false));
	}

	/**
	 * Appends to the caller's list: hidden names are skipped unless requested, FILES drops
	 * directories, DIRECTORIES drops files, other types keep both. A missing path adds nothing;
	 * other errors are logged.
	 */
	public void list(String path, IO.Listing type, List<FileSpec> files, boolean includeHiddenFiles)
	{
		try
		{
			for (FileStatus status : fs.listStatus(new Path(path)))
			{
				String name = status.getPath().getName();

				if ((!AbstractIOStorage.isHiddenFile(name)) || (includeHiddenFiles))
				{
					boolean isDir = status.isDirectory();
					if ((isDir) && (type == Listing.FILES))
					{
						continue;
					}
					else if (((!isDir) && (type == Listing.DIRECTORIES)))
					{
						continue;
					}

					FileSpec fs = new IO.FileSpec(name);

					fs.setDirectory(isDir);
					fs.setLastModification(status.getModificationTime());
					fs.setSize(status.getLen());
					files.add(fs);
				}
			}
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			LOGGER.error("list files problem", e);
		}
	}

	public boolean isDirectory(String path) throws IOException
	{
		FileStatus status = fs.getFileStatus(new Path(path));
		return ((status != null) && (status.isDirectory()));
	}

	public boolean exists(String path) throws IOException
	{
		return (fs.exists(new Path(path)));
	}

	public void mkdirs(String path) throws IOException
	{
		fs.mkdirs(new Path(path));
	}

	public void rename(String src, String dst) throws IOException
	{
		fs.rename(new Path(src), new Path(dst));
	}

	public void delete(String path) throws IOException
	{
		// Trash entries are named by a counter, giving 'T/0', 'T/1' and so on for trash path T;
		// before setTrash runs, deletion is immediate and recursive.
		if (trashQ != null)
		{
			// move into the trash directory now, the trash thread deletes it later
			String tpath = trashPath + "/" + trashId.getAndIncrement();
			rename(path, tpath);
			// done in background
			try
			{
				trashQ.put(tpath);
			}
			catch (InterruptedException e)
			{
				LOGGER.error(e);
			}
		}
		else
		{
			fs.delete(new Path(path), true);
		}
	}

	public long getModificationTime(String path) throws IOException
	{
		return (fs.getFileStatus(new Path(path)).getModificationTime());
	}

	public long getLen(String path) throws IOException
	{
		return (fs.getFileStatus(new Path(path)).getLen());
	}

}
