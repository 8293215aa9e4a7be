/*
 * Declares the base server options as static ConfOption constants with @Documentation metadata.
 * They cover the warehouse location, core and thread counts, cluster nodes and connection timing,
 * inter-node SSL, temporary paths, memory, join and S3 storage. Static fields initialise in
 * textual order, so CORES is set before LOADERS and JOIN_THREADS read it for their defaults.
 * ROOT_TEMPORARY_PATH is likewise set before buildTemporaryPath can be called from another class's
 * initialiser, such as the analyzer disk cache path.
 */
package io.lornelix.conf;

import java.nio.file.Paths;

public class ConfBaseOptions {

	/**
	 * Marked required in its documentation; the default points to a local warehouse directory.
	 */
	@Documentation(category="General", subCategory="Warehouse", type=String.class, required=true)
	public static final ConfOption WAREHOUSE = new ConfOption("warehouse", "/home/lornelix/warehouse", "Root of Lornelix warehouse", false, true);

	/**
	 * Read with getInt() while LOADERS and JOIN_THREADS initialise, so with the default of 8 both
	 * also default to 8. Those defaults are computed once, so a later change to CORES does not
	 * alter them.
	 */
	@Documentation(category="General", subCategory="Server", type=Integer.class, required=true)
	public static final ConfOption CORES = new ConfOption("cores", 8, "Number of core to use.", false, true);

	@Documentation(category="General", subCategory="Server", type=String.class)
	public static final ConfOption CLUSTER_NAME = new ConfOption("cluster.name", "MyCluster", "Name of the cluster which will be used for diagnosis.", true, true);

	/**
	 * Its default is whatever CORES returned at class load, copied as an int, not a live link to
	 * the cores option.
	 */
	@Documentation(category="General", subCategory="Server", type=Integer.class, required=true)
	public static final ConfOption LOADERS = new ConfOption("loaders", CORES.getInt(), "Number of threads used for loading files.");

	@Documentation(category="General", subCategory="Server", type=String.class)
	public static final ConfOption NODES_REQUESTED = new ConfOption("nodes.requested", 1, "Number of requested nodes");

	/**
	 * Empty by default and hidden from show config.
	 */
	@Documentation(category="General", subCategory="Server", type=String.class)
	public static final ConfOption NODES_PRIMARY = new ConfOption.ConfOptionBuilder("nodes.primary", "", "Primary node to elect for the dynamic mode").withVisibleInShowConfig(false).build();

	@Documentation(category="General", subCategory="Server", type=long.class)
	public static final ConfOption NODES_CONNECT_TIMEOUT = new ConfOption("nodes.connect.timeout.seconds", 120, "Node connection time out (in seconds) before starting with nodes.connect.min-nodes", true, false);

	@Documentation(category="General", subCategory="Server", type=Integer.class)
	public static final ConfOption NODES_CONNECT_MIN_NODES = new ConfOption("nodes.connect.min-nodes", 1, "Minimum number of nodes to start with");

	@Documentation(category="General", subCategory="Server", type=Integer.class)
	public static final ConfOption NODES_RESTART_DELAY = new ConfOption("nodes.connect.restart.delay.seconds", 10, "When a new node connects to the cluster, delay in seconds before cluster re-initializes itself. 0 to disable automatic reinitialization.", true, false);

	/**
	 * The builder bounds this to 0 through 2048 threads, the same range as node.queries.
	 */
	@Documentation(category="General", subCategory="Other", type=Integer.class)
	public static final ConfOption CLOUD_WRITERS = new ConfOption.ConfOptionBuilder("cloud.writers", 8, "Number of threads used for writing/deleting files in cloud storage.")
			.withVisibleInShowConfig(false).withMin(0L).withMax(2048).build();

	@Documentation(category="General", subCategory="Server", type=Integer.class)
	public static final ConfOption NODE_QUERIES = new ConfOption.ConfOptionBuilder("node.queries", 32, "Number of threads used for receiving queries.")
			.withVisibleInShowConfig(false).withMin(0L).withMax(2048).build();

	@Documentation(category="General", subCategory="Server", type=Integer.class)
	public static final ConfOption NODE_PORT = new ConfOption("node.port", 19999, "Port of the current node server.");

	@Documentation(category="Security", subCategory="SSL", type=boolean.class)
	public static final ConfOption NODE_SSL = new ConfOption("node.ssl.enable", false, "Inter-Node SSL keystore enabler");

	/**
	 * Defaults to null, so no keystore location exists until one is configured.
	 */
	@Documentation(category="Security", subCategory="SSL", type=String.class)
	public static final ConfOption NODE_SSL_LOCATION = new ConfOption("node.ssl.keystore.location", null, "Inter-Node SSL keystore location");

	/**
	 * Kept visible in show config while withNoValueInShowConfig(true) marks that its value is not
	 * to be printed there; the default is null.
	 */
	@Documentation(category="Security", subCategory="SSL", type=String.class)
	public static final ConfOption NODE_SSL_PASSWORD = new ConfOption.ConfOptionBuilder("node.ssl.keystore.password", null, "Inter-Node SSL keystore password")
			.withVisibleInShowConfig(true).withNoValueInShowConfig(true).build();

	/**
	 * Defaults to localhost alone, which describes a single-node cluster.
	 */
	@Documentation(category="General", subCategory="Server", type=String.class)
	public static final ConfOption NODES = new ConfOption("nodes", "localhost", "Array of all nodes IP address in the cluster");

	/**
	 * The default is java.io.tmpdir plus "lornelix", made absolute; with /tmp this is
	 * /tmp/lornelix.
	 */
	@Documentation(category="General", subCategory="Server", type=String.class)
	public static final ConfOption ROOT_TEMPORARY_PATH = new ConfOption("server.root-temporary-path",
			Paths.get(System.getProperty("java.io.tmpdir"), "lornelix").toAbsolutePath(),
			"Root directory used for all temporary files.");

	/**
	 * A fraction of memory: with 0.85 the cluster is considered low on memory once usage reaches
	 * 85 percent, which leads to unloading indexes.
	 */
	@Documentation(category="General", subCategory="Memory", type=double.class)
	public static final ConfOption MEMORY_COEF = new ConfOption("memory.coef", 0.85, "Percentage before the cluster becomes in 'Memory low', leading to unload indexes.");

	@Documentation(category="Memory", subCategory="Index", type=Integer.class)
	public static final ConfOption PREFETCH_DAYS = new ConfOption("table.prefetch.lastdays", 2, "Prefetch tables accessed in the last X days", true, true);

	/**
	 * Like LOADERS, its default is the CORES value captured at class load.
	 */
	@Documentation(category="General", subCategory="Join", type=Integer.class)
	public static final ConfOption JOIN_THREADS = new ConfOption.ConfOptionBuilder("join.nbThreads", CORES.getInt(), "Number of threads used for join computing.")
			.withVisibleInShowConfig(false).build();

	/**
	 * Bounded to the int range; sets the row queue size for join computing, default 10,000.
	 */
	@Documentation(category="General", subCategory="Join", type=Integer.class)
	public static final ConfOption JOIN_TASKS = new ConfOption.ConfOptionBuilder("join.tasks", 10_000, "Queue size of rows.")
			.withVisibleInShowConfig(false).withMin(0L).withMax(Integer.MAX_VALUE).build();

	/**
	 * Dynamic and bounded to the int range; with the default, 10,000 rows accumulate before a join
	 * computation runs.
	 */
	@Documentation(category="General", subCategory="Join", type=Integer.class)
	public static final ConfOption JOIN_SIZE = new ConfOption.ConfOptionBuilder("join.size", 10_000, "Number of rows added before computing join.")
			.withDynamic(true).withVisibleInShowConfig(false).withMin(0L).withMax(Integer.MAX_VALUE).build();

	/**
	 * The S3 endpoint, bucket and key below all default to empty strings and have no value until
	 * configured.
	 */
	@Documentation(category="General", subCategory="Warehouse", type=String.class)
	public static final ConfOption W_S3_ENDPOINT = new ConfOption("warehouse.s3.endpoint", "", "Sets the endpoint configuration (service endpoint & signing region) to be used for requests.");

	@Documentation(category="General", subCategory="Warehouse", type=String.class)
	public static final ConfOption W_S3_BUCKET = new ConfOption("warehouse.s3.bucket", "", "Amazon S3 bucket where files are stored");

	@Documentation(category="General", subCategory="Warehouse", type=String.class)
	public static final ConfOption W_S3_KEY = new ConfOption("warehouse.s3.key", "", "Amazon S3 directory where files are stored");

	@Documentation(category="General", subCategory="Warehouse", type=boolean.class)
	public static final ConfOption S3_HTTPS = new ConfOption("warehouse.s3.https", false, "Use HTTPS as S3 protocol, default is false.");

	@Documentation(category="General", subCategory="Warehouse", type=boolean.class)
	public static final ConfOption S3_CERT_CHECK = new ConfOption("warehouse.s3.cert.check", false, "Enable validation of server certificates when using the HTTPS protocol.");

	@Documentation(category="General", subCategory="Warehouse", type=boolean.class)
	public static final ConfOption S3_COMPATIBLE = new ConfOption("warehouse.s3.compatible", false, "Use Compatible mode for S3 protocol, default is false.");

	/**
	 * Hidden from show config; 4096 is the default cap on S3 client connections.
	 */
	@Documentation(category="S3", type=Integer.class)
	public static final ConfOption S3_MAX_CONNECTIONS = new ConfOption.ConfOptionBuilder("s3.max.connections", 4096, "Maximum number of connections to use with S3 client.")
			.withVisibleInShowConfig(false).build();

	@Documentation(category="S3", type=Integer.class)
	public static final ConfOption S3_RETRY = new ConfOption("s3.max.retry", 40, "Number of retries on S3 failure");

	/**
	 * Joins the current ROOT_TEMPORARY_PATH value with the child name and makes the result
	 * absolute, so with root /tmp/lornelix and child "x" it returns /tmp/lornelix/x. A relative
	 * root resolves against the working directory. The option is read on every call, so callers
	 * get the root as it stands when they call.
	 */
	static String buildTemporaryPath(String child) {
		return Paths.get(ROOT_TEMPORARY_PATH.getString(), child).toAbsolutePath().toString();
	}

}
