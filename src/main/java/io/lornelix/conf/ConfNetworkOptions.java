/*
 * Declares the node-to-node transport, SSL, ping, data stream, query and clustering options as
 * static ConfOption constants, and each one registers itself in ConfOptionStore, in declaration
 * order, when the class is initialized. Options built with withDynamic(true) are listed by
 * dynamicOptions and can be changed through updateValue; the others are not listed there. The
 * withMin and withMax bounds are checked twice. When the configured value is first resolved, a
 * value out of range or not a number is logged and the default is kept. On updateValue, the same
 * value throws IllegalArgumentException instead. Every builder-made option here except the
 * keystore password is hidden from show-config.
 */
package io.lornelix.conf;

import javax.net.ssl.KeyManagerFactory;

/**
 * Options of the inter-node network (Netty transport, SSL, ping, data streams) and of the
 * clustering state machines. Options read again each time they are used are dynamic; the others
 * are read when the network manager starts.
 */
public class ConfNetworkOptions {

  /**
   * NIO works everywhere; EPOLL needs Linux and Netty's native library. An unknown value falls
   * back to NIO.
   */
  @Documentation(category = "Network", subCategory = "Transport", type = String.class, possibleValues = {"NIO", "EPOLL"})
  public static final ConfOption TRANSPORT = new ConfOption.ConfOptionBuilder("network.transport", "NIO",
      "Netty transport used between nodes (NIO or EPOLL).")
      .withVisibleInShowConfig(false)
      .build();

  /**
   * Longest frame accepted from another node; longer frames are rejected.
   */
  @Documentation(category = "Network", subCategory = "Transport", type = Integer.class)
  public static final ConfOption MAX_FRAME_LENGTH = new ConfOption.ConfOptionBuilder("network.max.frame.length",
      256 * 1024 * 1024, "Maximum size (in bytes) of a message frame received from another node.")
      .withVisibleInShowConfig(false)
      .withMin(1024L).withMax(Integer.MAX_VALUE)
      .build();

  /**
   * Built without withDynamic, so it is absent from dynamicOptions. It is read with getBoolean,
   * which gives true only for "true" in any case, so a configured "yes" or "1" disables the
   * setting.
   */
  @Documentation(category = "Network", subCategory = "Transport", type = boolean.class)
  public static final ConfOption TCP_NODELAY = new ConfOption.ConfOptionBuilder("network.tcp.nodelay", true,
      "Disable Nagle's algorithm on connections to other nodes.")
      .withVisibleInShowConfig(false)
      .build();

  /**
   * Has no bounds, so resolve accepts any configured text, and getBoolean turns anything but
   * "true" into false.
   */
  @Documentation(category = "Network", subCategory = "Transport", type = boolean.class)
  public static final ConfOption SO_KEEPALIVE = new ConfOption.ConfOptionBuilder("network.so.keepalive", true,
      "Enable TCP keep-alive on connections to other nodes.")
      .withVisibleInShowConfig(false)
      .build();

  /**
   * The Integer default becomes "30000" through String.valueOf, and getInt parses it back. The max
   * of Integer.MAX_VALUE keeps a configured value within int range. Zero passes the bounds check.
   */
  @Documentation(category = "Network", subCategory = "Transport", type = Integer.class)
  public static final ConfOption CONNECTION_TIMEOUT_MILLIS = new ConfOption.ConfOptionBuilder("network.connection.timeout.ms",
      30_000, "Timeout (in ms) to open a connection to another node.")
      .withVisibleInShowConfig(false)
      .withMin(0L).withMax(Integer.MAX_VALUE)
      .build();

  /**
   * Made by the plain constructor, so it is not dynamic, stays visible in show-config and has no
   * bounds.
   */
  @Documentation(category = "Security", subCategory = "SSL", type = boolean.class)
  public static final ConfOption SSL_ENABLE = new ConfOption("network.ssl.enable", false,
      "Encrypt the network between nodes with SSL.");

  /**
   * The default is null, so getString returns null until a path is configured. Typed getters such
   * as getInt throw IllegalStateException, and getString(fallback) returns the fallback.
   */
  @Documentation(category = "Security", subCategory = "SSL", type = String.class)
  public static final ConfOption SSL_KEY_STORE_PATH = new ConfOption("network.ssl.keystore.path", null,
      "Keystore holding the node certificate and private key.");

  /**
   * Visible in show-config but marked noValueInShowConfig, so buildDisplayValue returns the mask.
   * That mask is used in show-config, in toString and in the log line written by updateValue. The
   * empty default makes getString(fallback) return the fallback.
   */
  @Documentation(category = "Security", subCategory = "SSL", type = String.class)
  public static final ConfOption SSL_KEY_STORE_PASSWORD = new ConfOption.ConfOptionBuilder("network.ssl.keystore.password", "",
      "Password of the keystore.")
      .withVisibleInShowConfig(true)
      .withNoValueInShowConfig(true)
      .build();

  /**
   * ConfOption itself does not check the value against the listed possible values; any text
   * configured under the key is kept as the current value.
   */
  @Documentation(category = "Security", subCategory = "SSL", type = String.class, possibleValues = {"PKCS12", "JKS"})
  public static final ConfOption SSL_KEY_STORE_TYPE = new ConfOption("network.ssl.keystore.type", "PKCS12",
      "Type of the keystore.");

  /**
   * The default is the JVM's default key manager algorithm (SunX509 on most JVMs).
   */
  @Documentation(category = "Security", subCategory = "SSL", type = String.class)
  public static final ConfOption SSL_KEY_MANAGER_FACTORY_ALGORITHM = new ConfOption.ConfOptionBuilder(
      "network.ssl.keymanager.algorithm", KeyManagerFactory.getDefaultAlgorithm(),
      "Algorithm of the key manager factory.")
      .withVisibleInShowConfig(false)
      .build();

  /**
   * When true, a node accepts any certificate from the others; otherwise the JVM trust store must
   * trust them.
   */
  @Documentation(category = "Security", subCategory = "SSL", type = boolean.class)
  public static final ConfOption SSL_ALLOW_INSECURE_TRUST_MANAGER = new ConfOption("network.ssl.allow-insecure-trust-manager",
      false, "Trust any certificate presented by another node (self-signed certificates).");

  /**
   * The Long default resolves to "5" and is read with getLong. The minimum of 0 allows pinging as
   * soon as the connection opens.
   */
  @Documentation(category = "Network", subCategory = "Ping", type = long.class)
  public static final ConfOption FIRST_PING_DELAY_SEC = new ConfOption.ConfOptionBuilder("network.ping.first.delay.seconds",
      5L, "Delay (in seconds) before the first ping on a new connection.")
      .withVisibleInShowConfig(false).withDynamic(true)
      .withMin(0L).withMax(3600L)
      .build();

  /**
   * Dynamic with bounds 0 to 3600. For example, updateValue("7200") fails in checkBounds before
   * setOverride runs, so the previous interval stays in place.
   */
  @Documentation(category = "Network", subCategory = "Ping", type = long.class)
  public static final ConfOption PING_INTERVAL_SEC = new ConfOption.ConfOptionBuilder("network.ping.interval.seconds",
      10L, "Delay (in seconds) between a ping response and the next ping.")
      .withVisibleInShowConfig(false).withDynamic(true)
      .withMin(0L).withMax(3600L)
      .build();

  /**
   * A connection whose ping gets no response within this delay is closed.
   */
  @Documentation(category = "Network", subCategory = "Ping", type = long.class)
  public static final ConfOption PING_TIMEOUT_SEC = new ConfOption.ConfOptionBuilder("network.ping.timeout.seconds",
      60L, "Time (in seconds) to wait for a ping response before closing the connection.")
      .withVisibleInShowConfig(false).withDynamic(true)
      .withMin(1L).withMax(86_400L)
      .build();

  /**
   * A reader waiting longer than this for the next data of a stream fails.
   */
  @Documentation(category = "Network", subCategory = "Stream", type = long.class)
  public static final ConfOption INPUT_STREAM_TIMEOUT_MS = new ConfOption.ConfOptionBuilder("network.stream.input.timeout.ms",
      600_000L, "Time (in ms) a data stream reader waits for data before failing.")
      .withVisibleInShowConfig(false).withDynamic(true)
      .withMin(1L).withMax(Long.MAX_VALUE)
      .build();

  /**
   * A writer waiting longer than this for the recipient to free window space fails.
   */
  @Documentation(category = "Network", subCategory = "Stream", type = long.class)
  public static final ConfOption OUTPUT_STREAM_TIMEOUT_MS = new ConfOption.ConfOptionBuilder("network.stream.output.timeout.ms",
      600_000L, "Time (in ms) a data stream writer waits for the recipient before failing.")
      .withVisibleInShowConfig(false).withDynamic(true)
      .withMin(1L).withMax(Long.MAX_VALUE)
      .build();

  /**
   * Dynamic and read with getInt. With the defaults, the 4 MiB stream window holds 4 * 1024 * 1024
   * / 65536 = 64 chunks in flight.
   */
  @Documentation(category = "Network", subCategory = "Stream", type = Integer.class)
  public static final ConfOption OUTPUT_STREAM_BUFFER_SIZE = new ConfOption.ConfOptionBuilder("network.stream.output.buffer.size",
      64 * 1024, "Size (in bytes) of the chunks a data stream sends.")
      .withVisibleInShowConfig(false).withDynamic(true)
      .withMin(1L).withMax(Integer.MAX_VALUE)
      .build();

  /**
   * Bytes a sender may have in flight before the recipient reports what it consumed.
   */
  @Documentation(category = "Network", subCategory = "Stream", type = long.class)
  public static final ConfOption STREAM_WINDOW_SIZE = new ConfOption.ConfOptionBuilder("network.stream.window.size",
      4L * 1024 * 1024, "Flow control window (in bytes) of a data stream.")
      .withVisibleInShowConfig(false).withDynamic(true)
      .withMin(1L).withMax(Long.MAX_VALUE)
      .build();

  /**
   * Zero passes the bounds check, and values up to Long.MAX_VALUE are accepted, so it is read with
   * getLong.
   */
  @Documentation(category = "Network", subCategory = "Query", type = long.class)
  public static final ConfOption GET_NUMBER_OF_ROWS_TIMEOUT_MS = new ConfOption.ConfOptionBuilder("network.get-number-of-rows.timeout.ms",
      60_000L, "Time (in ms) to wait for the row counts of all nodes.")
      .withVisibleInShowConfig(false).withDynamic(true)
      .withMin(0L).withMax(Long.MAX_VALUE)
      .build();

  /**
   * Unlike the cluster and arbiter iteration steps below, it has no withDynamic, so it is not
   * listed by dynamicOptions. The upper bound of 3_600_000 ms is one hour.
   */
  @Documentation(category = "Clustering", subCategory = "Node", type = long.class)
  public static final ConfOption CLUSTERING_NODE_ITERATION_STEP_MS = new ConfOption.ConfOptionBuilder("clustering.node.iteration-step.ms",
      1_000L, "Delay (in ms) between two checks of the node state machine.")
      .withVisibleInShowConfig(false)
      .withMin(1L).withMax(3_600_000L)
      .build();

  /**
   * Should stay well above the publish period, or live nodes would look absent between two
   * publications.
   */
  @Documentation(category = "Clustering", subCategory = "Node", type = long.class)
  public static final ConfOption CLUSTERING_NODE_STATUS_TTL_MS = new ConfOption.ConfOptionBuilder("clustering.node.status.ttl.ms",
      5_000L, "Time (in ms) a node status received from another node is taken into account.")
      .withVisibleInShowConfig(false)
      .withMin(1L).withMax(3_600_000L)
      .build();

  /**
   * With the defaults a received status stays valid for 5000 / 1000 = 5 publication periods. This
   * period is dynamic while the status TTL is not, so a runtime change to the period is not
   * matched by one to the TTL.
   */
  @Documentation(category = "Clustering", subCategory = "Node", type = long.class)
  public static final ConfOption CLUSTERING_PUBLISH_STATUS_PERIOD_MS = new ConfOption.ConfOptionBuilder("clustering.node.publish-status.period.ms",
      1_000L, "Delay (in ms) between two publications of the node status to the other nodes.")
      .withVisibleInShowConfig(false).withDynamic(true)
      .withMin(1L).withMax(3_600_000L)
      .build();

  /**
   * The upper bound of 86_400_000 ms is one day. The minimum of 1 keeps the period above zero.
   */
  @Documentation(category = "Clustering", subCategory = "Node", type = long.class)
  public static final ConfOption CLUSTERING_LOG_CLUSTER_STATUS_PERIOD_MS = new ConfOption.ConfOptionBuilder("clustering.log-status.period.ms",
      60_000L, "Delay (in ms) between two debug logs of the cluster status on the primary node.")
      .withVisibleInShowConfig(false).withDynamic(true)
      .withMin(1L).withMax(86_400_000L)
      .build();

  /**
   * The monitor shows a node as outdated when its last status is older than this.
   */
  @Documentation(category = "Clustering", subCategory = "Node", type = long.class)
  public static final ConfOption CLUSTERING_OUTDATED_STATUS_DELAY_MS = new ConfOption.ConfOptionBuilder("clustering.outdated-status.delay.ms",
      10_000L, "Age (in ms) after which a node status is shown as outdated.")
      .withVisibleInShowConfig(false).withDynamic(true)
      .withMin(0L).withMax(86_400_000L)
      .build();

  /**
   * Dynamic, in milliseconds, bounded from 1 ms to one hour (3_600_000).
   */
  @Documentation(category = "Clustering", subCategory = "Cluster", type = long.class)
  public static final ConfOption CLUSTERING_CLUSTER_ITERATION_STEP_MS = new ConfOption.ConfOptionBuilder("clustering.cluster.iteration-step.ms",
      1_000L, "Delay (in ms) between two checks of the cluster state machine.")
      .withVisibleInShowConfig(false).withDynamic(true)
      .withMin(1L).withMax(3_600_000L)
      .build();

  /**
   * In seconds, unlike the iteration steps, which are in milliseconds. The upper bound of 86_400
   * is one day, and 0 is accepted.
   */
  @Documentation(category = "Clustering", subCategory = "Cluster", type = long.class)
  public static final ConfOption CLUSTERING_CLUSTER_RE_INITIALIZE_DELAY_SEC = new ConfOption.ConfOptionBuilder("clustering.cluster.re-initialize.delay.seconds",
      10L, "Delay (in seconds) before the cluster re-initializes itself after a topology change.")
      .withVisibleInShowConfig(false).withDynamic(true)
      .withMin(0L).withMax(86_400L)
      .build();

  /**
   * In milliseconds, while the election timeout below is in seconds. With the defaults, 10 s of
   * timeout spans 10 steps of 1000 ms.
   */
  @Documentation(category = "Clustering", subCategory = "Arbiter", type = long.class)
  public static final ConfOption CLUSTERING_ARBITER_ITERATION_STEP_MS = new ConfOption.ConfOptionBuilder("clustering.arbiter.iteration-step.ms",
      1_000L, "Delay (in ms) between two checks of the arbiter state machine.")
      .withVisibleInShowConfig(false).withDynamic(true)
      .withMin(1L).withMax(3_600_000L)
      .build();

  /**
   * Time the arbiter waits for the votes of the other nodes before deciding with what it has.
   */
  @Documentation(category = "Clustering", subCategory = "Arbiter", type = long.class)
  public static final ConfOption CLUSTERING_ARBITER_COMPUTE_LOCAL_ELECTION_RESULT_TIMEOUT_SEC = new ConfOption.ConfOptionBuilder(
      "clustering.arbiter.election.timeout.seconds",
      10L, "Time (in seconds) to wait for the other nodes' answers when electing a primary node.")
      .withVisibleInShowConfig(false).withDynamic(true)
      .withMin(1L).withMax(3_600L)
      .build();

  /**
   * The class only holds constants. The first access to any one of them initializes the class and
   * so registers every option declared above.
   */
  private ConfNetworkOptions() {
  }
}
