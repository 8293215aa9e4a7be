/*
 * Sends administrative commands to cluster nodes over a socket opened on each node's port plus
 * one. Each exchange writes the communication key, then the command name, then any arguments,
 * flushes, and reads a reply only for commands that return one. The list-based sendAdmin either
 * runs each node's exchange inline or submits them all to a cached thread pool and waits on every
 * future. The public overloads choose the node set (configured or started) and pause afterwards.
 * Per-node failures are logged rather than thrown, so one unreachable node does not stop the
 * others.
 */
package io.lornelix.server;

import io.lornelix.Base;
import io.lornelix.conf.CommunicationConfiguration;
import io.lornelix.exec.Executor;
import io.lornelix.file.IO;
import io.lornelix.util.NamedThreadFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClusterCommands {
  protected static final Logger LOGGER = LogManager.getLogger(ClusterCommands.class);

  public enum AdminCommand {
    STOP,
    LOG,
    THREADDUMP,
    ARCH_INFO,
    GC_INFO,
    PURGE_LOG,
    GC,  // trigger manual GC
    VERSION, // Retrieve version number
    IOSTAT,
    KILL,
    ACK_KILL,
    IMPORT_ATLAS,
    SWAP;
  }

  /**
   * After these commands the node sends back an acknowledgement string, which is read and logged
   * before the socket closes.
   */
  private static final Set<AdminCommand> ACKNOWLEDGE = EnumSet.of(AdminCommand.STOP, AdminCommand.ACK_KILL);
  /**
   * Pool used to send admin commands to the nodes in parallel.
   */
  private final ExecutorService adminCommandPool = Executors.newCachedThreadPool(new NamedThreadFactory("Admin_Command"));

  public void sendAdmin(final AdminCommand com, final int waitMS, final Object[] arg, boolean parallel) {
    sendAdmin(com, waitMS, arg, false, parallel);
  }

  /**
   * Targets every configured node, then sleeps waitMS only after all sends are done, including the
   * awaited parallel ones.
   */
  public void sendAdmin(final AdminCommand com, final int waitMS, final Object[] arg, boolean useConsole, boolean parallel) {
    sendAdmin(Cluster.getInstance().getNodes().getConfiguredNodes(), com, arg, useConsole, parallel);
    Executor.pause(waitMS);
  }

  /**
   * Null entries in the node list are skipped. In sequential mode the runnable list stays empty,
   * so the final call returns at once. In parallel mode that call blocks until every submitted
   * send has finished.
   */
  protected void sendAdmin(List<String> nodes, AdminCommand com, Object[] arg, boolean useConsole, boolean parallel) {
    List<Runnable> commands = new ArrayList<>();
    for (String s : nodes) {
      if (s == null) {
        continue;
      }
      Runnable command = () -> this.sendAdmin(s, com, arg, useConsole);
      if (parallel) {
        commands.add(command);
      } else {
        command.run();
      }
    }
    sendAdminCommandInParallel(commands);
  }

  private void sendAdminCommandInParallel(List<Runnable> commands) {
    // All tasks are submitted before any is awaited, so the sends overlap; results are then
    // awaited in submission order.
    List<Future<?>> futures = commands.stream().map(adminCommandPool::submit).collect(Collectors.toList());
    for (Future<?> future : futures) {
      try {
        future.get();
      } catch (InterruptedException e) {
        LOGGER.error("InterruptedException while sending command");
        // Restores the interrupt flag and stops waiting; tasks already submitted keep running in
        // the pool.
        Thread.currentThread().interrupt();
        break;
      } catch (ExecutionException e) {
        LOGGER.error("error while processing command", e);
      }
    }
  }

  public void sendCommandLine(final AdminCommand com, final int waitMS, final Object[] arg) {
    doSendCommandLine(com, waitMS, arg);
  }

  /**
   * Unlike sendAdmin, this targets only started nodes, always runs in parallel and logs to the
   * console logger.
   */
  protected void doSendCommandLine(final AdminCommand com, final int waitMS, final Object[] arg) {
    sendAdmin(Cluster.getInstance().getNodes().getStartedNodes(), com, arg, true, true);
    Executor.pause(waitMS);
  }

  public void sendAdmin(final String node, final AdminCommand com, final Object[] arg, final boolean useConsole) {
    Logger logger = useConsole ? Base.CONSOLE_LOGGER : LOGGER;
    String host = Cluster.getHost(node);
    int port = Cluster.getPort(node);
    logger.info("Sending '" + com + "' to " + node);
    // Admin traffic goes to the port one above the node's configured port. The three nested
    // resources close in reverse order when the exchange ends.
    try (Socket soc = SocketManager.getInstance().createSocket(host, port + 1)) {

      try (ClientChannel out = new ClientChannel(soc, new DataOutputStream(new BufferedOutputStream(soc.getOutputStream())))) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(soc.getInputStream()))) {
          // The key comes first, then the command name, then the arguments; nothing leaves the
          // buffer until the flush.
          IO.save(out, CommunicationConfiguration.key());
          IO.save(out, com.name());
          writeArgs(out, arg);
          out.flush();
          if (ACKNOWLEDGE.contains(com)) {
            logger.info("Waiting ack on '" + com + "' from " + node);
            String ack = IO.loadString(in);
            logger.info("Acknowledge '" + com + "' from '" + node + "' : " + ack);
          }
          // VERSION and IOSTAT each return one string, which is read and logged.
          if (com == AdminCommand.VERSION) {
            String version = IO.loadString(in);
            logger.info("Node: (" + node + ") Version: (" + version + ")");
          }
          if (com == AdminCommand.IOSTAT) {
            String iostats = IO.loadString(in);
            logger.info("IO: Node: (" + node + ")");
            logger.info(iostats);
          }
        }
      }
    } catch (Exception e) {
      // Every exception is caught here, so callers never see a failure. A refused connection is
      // logged as unreachable, and an early end of stream is logged as an error that points to
      // mismatched versions. Anything else is logged with its stack trace.
      if (e instanceof ConnectException) {
        String error = "Error for '" + node + "' on command '" + com + "'. Node is unreachable.";
        logger.info(error);
      } else if (e instanceof EOFException) {
        String error = "Error for '" + node + "' on command '" + com + "'. Check version number on each nodes.";
        logger.error(error);
      } else {
        String error = "Error for '" + node + "' on command '" + com + "'.";
        logger.info(error, e);
      }
    }
  }

  /**
   * A null array writes nothing and a single element is written bare. Zero, two or more elements
   * are preceded by their count. For example {5, true} becomes int 2, int 5, boolean true, while
   * {"a"} becomes just the string "a".
   */
  private static void writeArgs(ClientChannel out, Object[] arg) throws IOException {
    if (arg == null) {
      return;
    }
    // a single argument is written without a count
    if (arg.length == 1) {
      writeArg(out, arg[0]);
      return;
    }
    out.writeInt(arg.length);
    for (Object o : arg) {
      writeArg(out, o);
    }
  }

  /**
   * Integers and Booleans are written in binary. Every other value, Long included, is sent as its
   * toString() through IO.save.
   */
  private static void writeArg(ClientChannel out, Object arg) throws IOException {
    if (arg instanceof Integer) {
      out.writeInt((Integer) arg);
      return;
    }
    if (arg instanceof Boolean) {
      out.writeBoolean((Boolean) arg);
      return;
    }
    IO.save(out, arg.toString());
  }

  /**
   * Runs a standalone PURGE_LOG exchange with no arguments over a plain buffered stream. A reply
   * other than "OK" (in any case) only logs a warning, while socket and stream failures propagate
   * to the caller as IOException.
   */
  public static void purgeLog(final String node) throws IOException {
    String host = Cluster.getHost(node);
    int port = Cluster.getPort(node);
    try (final Socket soc = SocketManager.getInstance().createSocket(host, port + 1)) {
      try (final OutputStream out = new BufferedOutputStream(soc.getOutputStream())) {
        try (final DataInputStream in = new DataInputStream(new BufferedInputStream(soc.getInputStream()))) {
          IO.save(out, CommunicationConfiguration.key());
          IO.save(out, AdminCommand.PURGE_LOG.name());
          out.flush();
          String result = IO.loadString(in);
          if (!"OK".equalsIgnoreCase(result)) {
            LOGGER.warn("Can't purge logs for node '" + node + "'");
          }
        }
      }
    }
  }
}
