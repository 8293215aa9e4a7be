package io.lornelix.monitor.services;

import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.admin.privilege.PrivilegeNames;
import io.lornelix.conf.LogConfiguration;
import io.lornelix.file.IO;
import io.lornelix.monitor.WebRouteOption;
import io.lornelix.monitor.WebUtils;
import io.lornelix.server.Cluster;
import io.lornelix.server.ClusterDiagnostic;
import io.lornelix.server.events.EventList;
import io.lornelix.server.events.JournalList;
import io.lornelix.server.events.QueryList;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.json.Json;
import javax.json.stream.JsonGenerator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spark.Response;

/**
 * The diagnostic ("x-ray") download: a zip of the cluster's logs and state between two days.
 * It holds, for each running node (node0, node1 ... in nodes.csv), its log and Hive log files of
 * those days and a thread dump, then the architecture and GC information of every node, the state
 * of the cluster, and the query and event history of each day.
 */
public class DiagnosticService {

  private static final Logger LOGGER = LogManager.getLogger(DiagnosticService.class);

  /** Day format of the download routes, the one the journals name their day files with. */
  public static final DateTimeFormatter DFMT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

  private static final Pattern DAY = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

  /**
   * Streams the zip of the days start to end (yyyy-MM-dd, both included). With authentication on,
   * the user needs the MONITOR_LOG privilege; a limited user never gets it.
   */
  public Object getDownload(String start, String end, String user, Response resp, boolean authIsOn) {
    if (Cluster.getInstance().getStatus().isRestarting()) {
      return WebUtils.generateError(WebRouteOption.CHECK_CLUSTER_INITIALIZING.getMessage());
    }
    if (WebUtils.isLimitedUser(user) || (authIsOn && !PrivilegeEntryPoint.isGranted(user, PrivilegeNames.MONITOR_LOG))) {
      return WebUtils.generateError(user + " can't download diagnostics");
    }
    final LocalDate from;
    final LocalDate to;
    try {
      from = LocalDate.parse(start, DFMT);
      to = LocalDate.parse(end, DFMT);
    } catch (DateTimeParseException e) {
      return WebUtils.generateError("Dates must be written yyyy-MM-dd: '%s', '%s'", start, end);
    }
    if (to.isBefore(from)) {
      return WebUtils.generateError("The end day %s is before the start day %s", end, start);
    }
    LOGGER.info("Diagnostic download from {} to {} by '{}'", start, end, user);
    File zip = null;
    try {
      zip = File.createTempFile("xray", ".zip");
      try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)))) {
        writeDiagnostic(from, to, out);
      }
      resp.raw().setContentType("application/octet-stream");
      resp.raw().setHeader("Content-Disposition", "attachment; filename=xray_" + start + "_" + end + ".zip");
      try (OutputStream os = new BufferedOutputStream(resp.raw().getOutputStream())) {
        Files.copy(zip.toPath(), os);
      }
      return "";
    } catch (Exception e) {
      return WebUtils.generateError(e);
    } finally {
      if (zip != null && !zip.delete()) {
        LOGGER.warn("Can't delete {}", zip);
      }
    }
  }

  private static void writeDiagnostic(LocalDate from, LocalDate to, ZipOutputStream out) throws IOException {
    final Cluster cluster = Cluster.getInstance();
    final ClusterDiagnostic diagnostic = cluster.getDiagnostic();
    final List<String> nodes = cluster.getNodes().getRunningNodes();

    out.putNextEntry(new ZipEntry("nodes.csv"));
    for (int n = 0; n < nodes.size(); n++) {
      out.write(("node" + n + "," + nodes.get(n) + "\n").getBytes(StandardCharsets.UTF_8));
    }
    out.closeEntry();

    final List<String> logs = listLogs(LogConfiguration.logDir(), from, to);
    final List<String> hiveLogs = listLogs(LogConfiguration.hiveLogDir(), from, to);
    for (int n = 0; n < nodes.size(); n++) {
      final String node = nodes.get(n);
      final String dir = "node" + n + "/";
      for (String log : logs) {
        diagnostic.sendLog(node, log, null, out, dir + "logs/" + log);
      }
      for (String log : hiveLogs) {
        diagnostic.sendHiveLog(node, log, null, out, dir + "hive/" + log);
      }
      diagnostic.sendThreadDumpCommand(node, null, dir + "node" + n, out);
    }

    out.putNextEntry(new ZipEntry("archinfo.csv"));
    for (String node : nodes) {
      diagnostic.sendArchInfoCommand(node, out);
    }
    out.closeEntry();
    out.putNextEntry(new ZipEntry("gcinfo.csv"));
    for (String node : nodes) {
      diagnostic.sendGCInfoCommand(node, out);
    }
    out.closeEntry();

    out.putNextEntry(new ZipEntry("status.json"));
    out.write(clusterState(cluster, nodes).getBytes(StandardCharsets.UTF_8));
    out.closeEntry();

    for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
      final String name = DFMT.format(day);
      addJournal(new QueryList(name), "queries/", out);
      addJournal(new EventList(name), "events/", out);
    }
  }

  private static String clusterState(Cluster cluster, List<String> nodes) throws IOException {
    final StringWriter sw = new StringWriter();
    try (JsonGenerator gene = Json.createGenerator(sw)) {
      gene.writeStartObject();
      gene.write("version", String.valueOf(Cluster.readProductVersion()));
      gene.write("primary", cluster.getHost().isPrimaryMaster());
      gene.write("restarting", cluster.getStatus().isRestarting());
      gene.write("progression", cluster.getStatus().getCurrentProgression());
      gene.write("total", cluster.getStatus().getTotalProgression());
      final String error = cluster.getStatus().getCriticalError();
      if (error != null) {
        gene.write("critical_error", error);
      } else {
        gene.writeNull("critical_error");
      }
      gene.writeStartArray("nodes");
      nodes.forEach(gene::write);
      gene.writeEnd();
      gene.writeEnd();
    }
    return sw.toString();
  }

  /** Adds the history file of a day journal, written out first, when there is one. */
  private static void addJournal(JournalList<?> journal, String dir, ZipOutputStream out) throws IOException {
    journal.flushHistory(false);
    if (IO.fileExists(journal.getExportPath())) {
      addToZip(dir + journal.getExportFileName(), journal.getExportPath(), out);
    }
  }

  /**
   * The log files of a folder for those days: the files named with one of the days, and the
   * undated (current) ones when the days reach today. Archives of former downloads ("tmp*") are
   * left out.
   */
  private static List<String> listLogs(String dir, LocalDate from, LocalDate to) {
    final List<String> logs = new ArrayList<>();
    if (dir == null) {
      return logs;
    }
    try {
      if (!IO.fileExists(dir)) {
        return logs;
      }
      final boolean today = !to.isBefore(LocalDate.now());
      for (IO.FileSpec fs : IO.listFiles(dir, IO.Listing.FILES)) {
        final String name = fs.getName();
        if (name.startsWith("tmp")) {
          continue;
        }
        final Matcher m = DAY.matcher(name);
        if (m.find()) {
          try {
            final LocalDate day = LocalDate.parse(m.group(), DFMT);
            if (!day.isBefore(from) && !day.isAfter(to)) {
              logs.add(name);
            }
          } catch (DateTimeParseException e) {
            LOGGER.debug("Log file {} not dated", name);
          }
        } else if (today) {
          logs.add(name);
        }
      }
    } catch (IOException e) {
      LOGGER.warn("Can't list the logs of " + dir, e);
    }
    return logs;
  }

  /** Copies a file (of any file system IO reads) into a new entry of the zip. */
  public static void addToZip(String entryName, String path, ZipOutputStream out) throws IOException {
    out.putNextEntry(new ZipEntry(entryName));
    try (InputStream in = IO.getInputStream(path)) {
      in.transferTo(out);
    } finally {
      out.closeEntry();
    }
  }
}
