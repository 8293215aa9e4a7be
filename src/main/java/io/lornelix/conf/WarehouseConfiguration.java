/*
 * Parses the WAREHOUSE option into a protocol, a directory and, for S3, an endpoint and bucket.
 * The single instance is created lazily through a holder class. init() must run before the getters
 * or getPath return anything useful. The path predicates classify any path string, and
 * isS3(String) also depends on the warehouse protocol chosen by init. The class also declares the
 * hidden topology autocommit option, whose setter writes an override back onto that same option.
 */
package io.lornelix.conf;

import io.lornelix.file.IO;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class presenting the configuration of the warehouse. This class is a singleton, instantiated after the
 * lornelix.conf file has been read. It reads the warehouse properties in lornelix.conf, parses the
 * value and expose the path
 *
 */
public class WarehouseConfiguration {

	private static final Logger LOGGER = LogManager.getLogger(WarehouseConfiguration.class);

	/**
	 * Matches a leading drive prefix such as "C:/" or "C:\", so isS3(String) does not treat
	 * Windows absolute paths as relative S3 keys.
	 */
	static final Pattern WINDOWS_PATTERN = Pattern.compile("^[A-z]:(/|\\\\)");

	/**
	 * Hidden from show config; a value that is set goes through enableTopologyAutoCommit, which
	 * stores it as the option's override.
	 */
	@Documentation(category = "Other", type = boolean.class)
	public static final ConfOption TOPOLOGY_CHANGE_AUTOCOMMIT = new ConfOption.ConfOptionBuilder("topology.change.autocommit",
			false, "Automatically commit a table if topology of the cluster has changed")
					.withVisibleInShowConfig(false)
					.withSetter(v -> enableTopologyAutoCommit(v))
					.build();

	public enum Protocol {
		HDFS, S3, LOCAL, ADL("ADLS"), GS("GCS");

		private final String displayName;

		Protocol() {
			this.displayName = this.name();
		}

		Protocol(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return this.displayName;
		}

		/**
		 * The order of checks matters: an S3 scheme wins first, then any configured S3 endpoint
		 * forces S3 even for a path with no scheme, then ADL, GS and HDFS; anything else is LOCAL.
		 */
		public static Protocol from(String directory) {

			if (IO.isS3(directory))
				return Protocol.S3;

			if (StringUtils.isNotEmpty(ConfBaseOptions.W_S3_ENDPOINT.getString()))
				return Protocol.S3;

			if (IO.isAzureDataLake(directory))
				return Protocol.ADL;

			if (IO.isGS(directory))
				return Protocol.GS;

			if (IO.isHdfs(directory))
				return Protocol.HDFS;

			return Protocol.LOCAL;
		}
	}

	/**
	 * Protocol being used for the lornelix warehouse
	 */
	private Protocol protocol;

	/**
	 * Path of the lornelix warehouse, without protocol and bucket for S3
	 */
	private String directory;

	/**
	 * S3 endpoint
	 */
	private String s3EndPoint;

	/**
	 * S3 bucket
	 */
	private String s3Bucket;

	private WarehouseConfiguration() {
	}

	public static WarehouseConfiguration getInstance() {
		return WarehouseConfigurationHolder.INSTANCE;
	}

	private static class WarehouseConfigurationHolder {
		private static final WarehouseConfiguration INSTANCE = new WarehouseConfiguration();
	}

	/**
	 * A blank warehouse gives a null protocol, so none of the isX() checks is true.
	 */
	static Protocol getProtocolFromWarehouse(String directory) {

		if (StringUtils.isBlank(directory))
			return null;

		return Protocol.from(directory);
	}

	public void init() {

		final String directory = ConfBaseOptions.WAREHOUSE.getString();

		final Protocol protocol = getProtocolFromWarehouse(directory);

		LOGGER.info("Filesystem protocol for warehouse is " + protocol);

		setProtocol(protocol);

		if (protocol == Protocol.S3) {
			String s3endpoint = ConfBaseOptions.W_S3_ENDPOINT.getString();
			String s3bucket = ConfBaseOptions.W_S3_BUCKET.getString();
			String s3key = ConfBaseOptions.W_S3_KEY.getString();

			if (StringUtils.isEmpty(s3endpoint)) {
				// s3://bucket/${data dir}
				final int icolon = directory.indexOf(':');
				// ommit s3:// and separate into bucket and path
				String path = directory.substring(icolon + 3);
				final int ibucket = path.indexOf('/');
				s3endpoint = null;
				s3bucket = ibucket < 0 ? path : path.substring(0, ibucket);
				s3key = ibucket < 0 ? "" : path.substring(ibucket + 1);
			}

			setS3EndPoint(s3endpoint);
			setS3Bucket(s3bucket);
			setDirectory(s3key);
		} else {
			// remove trailing /
			final String directoryStripped;
			// Only one trailing slash is removed: "/data/wh/" becomes "/data/wh".
			if (directory.endsWith("/")) {
				directoryStripped = directory.substring(0, directory.length() - 1);
			} else {
				directoryStripped = directory;
			}

			setDirectory(directoryStripped);
		}

	}

	public Protocol getProtocol() {
		return this.protocol;
	}

	public void setProtocol(Protocol protocol) {
		this.protocol = protocol;
	}

	public String getDirectory() {
		return this.directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public String getS3EndPoint() {
		return this.s3EndPoint;
	}

	public void setS3EndPoint(String s3EndPoint) {
		this.s3EndPoint = s3EndPoint;
	}

	public String getS3Bucket() {
		return this.s3Bucket;
	}

	public void setS3Bucket(String s3Bucket) {
		this.s3Bucket = s3Bucket;
	}

	/**
	 * An empty directory, such as an S3 bucket root, returns subPath alone so that no leading "/"
	 * appears. Otherwise "data/wh" and "t1" give "data/wh/t1".
	 */
	public String getPath(String subPath) {
		return this.directory.isEmpty() ? subPath : this.directory + "/" + subPath;
	}

	public boolean isHDFS() {
		return protocol == Protocol.HDFS;
	}

	public boolean isAzureDataLake() {
		return protocol == Protocol.ADL;
	}

	public boolean isS3() {
		return protocol == Protocol.S3;
	}

	public boolean isGS() {
		return protocol == Protocol.GS;
	}

	public boolean isLocalFS() {
		return protocol == Protocol.LOCAL;
	}

	public boolean isGS(String path) {
		return path.startsWith("gs://");
	}

	/**
	 * adl:, abfs: and maprfs: paths count as HDFS-like, so isLocal excludes them.
	 */
	public boolean isHDFS(String path) {
		return path.startsWith("hdfs:") || isAzureDataLake(path) || path.startsWith("maprfs:");
	}

	public boolean isAzureDataLake(String path) {
		return path.startsWith("adl:") || path.startsWith("abfs:");
	}

	/**
	 * True for any path starting with "s3" (s3a:, s3n: as well). Under an S3 warehouse it is also
	 * true for a relative path such as "tables/t1", but not for "/x" or "C:/x".
	 */
	public boolean isS3(String path) {
		return path.startsWith("s3") || (!path.startsWith("/") && !WINDOWS_PATTERN.matcher(path).find() && isS3());
	}

	public boolean isLocal(String path) {
		return !isHDFS(path) && !isS3(path) && !isGS(path) && !isAzureDataLake(path);
	}

	private static void enableTopologyAutoCommit(String value) {
		TOPOLOGY_CHANGE_AUTOCOMMIT.setOverride(value);
	}
}
