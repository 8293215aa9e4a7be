/*
 * Pulls diagnostic data from cluster nodes: log files, thread dumps, and architecture and GC
 * details. Each method opens a socket on the node's port plus one and sends the communication key
 * and a command name, plus a file path for logs. It then flushes and reads the reply into a
 * caller-supplied stream or zip. When given a zip, the log and thread-dump methods open a named
 * entry per node and close it in a finally block. The info methods instead append lines to
 * whatever entry the caller has open. Failures inside an exchange are logged, not thrown.
 */
package io.lornelix.server;

import io.lornelix.conf.CommunicationConfiguration;
import io.lornelix.conf.LogConfiguration;
import io.lornelix.file.IO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClusterDiagnostic {
  protected static final Logger LOGGER = LogManager.getLogger(ClusterDiagnostic.class);

  /**
   * Resolves the file name against the configured log directory, joined with a '/' separator.
   */
  public void sendLog(String node, String file, OutputStream fileOut, ZipOutputStream zip, String zipEntryName) throws IOException {
    sendRetrieveLogFile(node, LogConfiguration.logDir() + "/" + file, fileOut, zip, zipEntryName);
  }

  /**
   * Same as sendLog, but the name is resolved against the hive log directory.
   */
  public void sendHiveLog(String node, String file, OutputStream fileOut, ZipOutputStream zip, String zipEntryName) throws IOException {
    sendRetrieveLogFile(node, LogConfiguration.hiveLogDir() + "/" + file, fileOut, zip, zipEntryName);
  }

  public void sendRetrieveLogFile(String node, String completeFilename, OutputStream fileOut, ZipOutputStream zip, String zipEntryName)
      throws IOException {
    String host = Cluster.getHost(node);
    int port = Cluster.getPort(node);
    try (Socket soc = SocketManager.getInstance().createSocket(host, port + 1)) {
      try (OutputStream out = new BufferedOutputStream(soc.getOutputStream())) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(soc.getInputStream()))) {

          IO.save(out, CommunicationConfiguration.key());
          IO.save(out, ClusterCommands.AdminCommand.LOG.name());
          IO.save(out, completeFilename);
          out.flush();
          // The node answers "OK" (in any case) before streaming the file; any other answer means
          // nothing is copied.
          String hasLog = IO.loadString(in);
          if (hasLog.equalsIgnoreCase("OK")) {
            OutputStream os = fileOut;
            // With a zip, the content goes into a new entry named zipEntryName and fileOut is
            // ignored. Without one, it goes straight to fileOut.
            if (zip != null) { //except for date log : all logs are gather in the zip, each node having its entry.
              zip.putNextEntry(new ZipEntry(zipEntryName));
              os = zip;
            }
            IO.transfer(null, null, in, os);
          }
        }
      }
    } catch (Exception e) {
      LOGGER.error("Error getting log for '" + node + "', ", e);
    } finally {
      // Runs even after a failure, so the next putNextEntry starts cleanly.
      // ZipOutputStream.closeEntry does nothing if no entry was opened, for example when the node
      // did not answer OK.
      if (zip != null) {
        zip.closeEntry();
      }
    }
  }

  public void sendThreadDumpCommand(String node, OutputStream fileOut, String entryName, ZipOutputStream zip) throws IOException {
    String host = Cluster.getHost(node);
    int port = Cluster.getPort(node);
    try (Socket soc = SocketManager.getInstance().createSocket(host, port + 1)) {
      try (OutputStream out = new BufferedOutputStream(soc.getOutputStream())) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(soc.getInputStream()))) {

          IO.save(out, CommunicationConfiguration.key());
          IO.save(out, ClusterCommands.AdminCommand.THREADDUMP.name());
          out.flush();
          OutputStream os = fileOut;
          // The first byte of the reply tells whether the node is the primary master, and it must
          // be consumed before the dump text is copied. It only affects the zip entry name:
          // entryName "node1" on a primary gives "node1-primary-threaddump.log".
          boolean isPrimaryMaster = in.readBoolean();
          String nodeType = isPrimaryMaster ? "primary" : "secondary";
          if (zip != null) { //except for date log : all logs are gather in the zip, each node having its entry.
            String zipEntryName = entryName + "-" + nodeType + "-threaddump.log";
            zip.putNextEntry(new ZipEntry(zipEntryName));
            os = zip;
          }
          IO.transfer(null, null, in, os);
        }
      }
    } catch (Exception e) {
      LOGGER.error("Error getting log for '" + node + "', ", e);
    } finally {
      if (zip != null) {
        zip.closeEntry();
      }
    }
  }

  public void sendArchInfoCommand(final String node, ZipOutputStream zip) throws IOException {
    String host = Cluster.getHost(node);
    int port = Cluster.getPort(node);
    try (Socket soc = SocketManager.getInstance().createSocket(host, port + 1)) {
      try (OutputStream out = new BufferedOutputStream(soc.getOutputStream())) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(soc.getInputStream()))) {
          IO.save(out, CommunicationConfiguration.key());
          IO.save(out, ClusterCommands.AdminCommand.ARCH_INFO.name());
          out.flush();
          String archInfo = IO.loadString(in);
          // Writes into the zip's current entry without opening one, so the caller must already
          // have an entry open. The line has the form "node,archInfo" and is encoded with the
          // platform default charset.
          zip.write((node + "," + archInfo + "\n").getBytes());
        }
      }
    } catch (Exception e) {
      LOGGER.error("Error getting log for '" + node + "', ", e);
    }
  }

  public void sendGCInfoCommand(String node, ZipOutputStream zip) throws IOException {
    String host = Cluster.getHost(node);
    int port = Cluster.getPort(node);
    try (Socket soc = SocketManager.getInstance().createSocket(host, port + 1)) {
      try (OutputStream out = new BufferedOutputStream(soc.getOutputStream())) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(soc.getInputStream()))) {

          IO.save(out, CommunicationConfiguration.key());
          IO.save(out, ClusterCommands.AdminCommand.GC_INFO.name());
          out.flush();
          // Writes one output line per returned string, each prefixed by the node name and a
          // comma.
          String[] gcInfos = IO.loadStrings(in);
          for (String tmp : gcInfos) {
            zip.write((node + "," + tmp + "\n").getBytes());
          }
        }
      }
    } catch (Exception e) {
      LOGGER.error("Error getting log for '" + node + "', ", e);
    }
  }

  /**
   * Collects the log file of each running node into a zip file, one entry per node.
   *
   * @param date   date of the log file
   * @param path   the path of the zip file
   * @throws IOException if the zip file can't be written
   */
  public void createLog(String date, String path) throws IOException {
    // Entries are named by position in this list (node0.log, node1.log, ...), not by host.
    List<String> list = Cluster.getInstance().getNodes().getRunningNodes();

    try (final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(path))) {
      for (int n = 0; n < list.size(); n++) {
        out.putNextEntry(new ZipEntry("node" + n + ".log"));
        try {
          // Passing the zip as fileOut and null as zip makes sendLog copy into the entry opened
          // just above. Closing that entry is then left to this loop.
          sendLog(list.get(n), date, out, null, null);
        } catch (IOException e) {
          LOGGER.error("Cluster error.", e);
        }
        out.closeEntry();
      }
    }
  }

}
