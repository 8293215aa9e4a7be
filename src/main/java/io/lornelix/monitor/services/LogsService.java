/*
 * Serves log-related requests for the cluster: listing log files, downloading a zipped log bundle,
 * streaming one node's log, and purging logs on running nodes. Each entry point first rejects
 * limited users with an error string. getDownload builds a temporary "tmp-" zip in the log
 * directory, and getLogFiles hides those files from its listing.
 */
package io.lornelix.monitor.services;

import io.lornelix.conf.LogConfiguration;
import io.lornelix.file.IO;
import io.lornelix.monitor.WebUtils;
import io.lornelix.server.Cluster;
import io.lornelix.server.ClusterCommands;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

import javax.json.Json;
import javax.json.stream.JsonGenerator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spark.Response;

/**
 * Contains all logic related to the monitoring of the logs of the cluster.
 */


public class LogsService
{
   private static final Logger LOGGER =  LogManager.getLogger(LogsService.class);

   public static final  String DEFAULT_FILE_APPENDER                = "FileAppender";

   /**
    * Returns {"logs":[...]} with the file names from the log directory. A listing failure is only
    * logged, so the answer can be an empty or partial array.
    */
   public String               getLogFiles(String user) {
	  if(WebUtils.isLimitedUser(user)) {
		 return WebUtils.generateError(user + " can't access logs");
	  }
      StringWriter sw = new StringWriter();
      try (JsonGenerator builder = Json.createGenerator(sw))
      {
         builder.writeStartObject().writeStartArray("logs");

         if (LogConfiguration.logDir() != null) {
            try {
               for (IO.FileSpec fs : IO.listFiles(LogConfiguration.logDir(), IO.Listing.FILES)) {
                  String fileName = fs.getName();
                  // Skips the temporary zip files that getDownload creates in this same directory.
                  if (!fileName.startsWith("tmp")) {
                     builder.write(fileName);
                  }
               }
            } catch (Exception listError) {
               LOGGER.error(listError);
            }
         }
         builder.writeEnd();
         builder.writeEnd().close();
         sw.flush();
         return sw.getBuffer().toString();
      }
      catch (Exception exc)
      {
         return WebUtils.generateError(exc);
      }
   }

   /**
    * Writes the zip straight into the raw response and returns null. On failure it returns an
    * error string instead.
    */
   public Object getDownload(String user, String date, Response resp) {
	  if(WebUtils.isLimitedUser(user)) {
		 return WebUtils.generateError(user + " can't access logs");
	  }
      // The millisecond timestamp keeps concurrent downloads apart, and the "tmp" prefix keeps the
      // file out of getLogFiles.
      String path = LogConfiguration.logDir() + File.separator + "tmp-" + System.currentTimeMillis() + ".zip";
      try {
         Cluster.getInstance().getDiagnostic().createLog(date, path);
         File file = new File(path);

         resp.raw().setContentType("application/octet-stream");
         resp.raw().setHeader("Content-Disposition", "attachment; filename=" + date + ".zip");
         try (OutputStream outputStream = WebUtils.getOutputStream(resp)) {
            try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {

               // Copies the zip in chunks of up to 1024 bytes until read returns -1.
               byte[] buffer = new byte[1024];
               int  len;
               while ((len = input.read(buffer)) > 0) {
                  outputStream.write(buffer, 0, len);
               }
            }
         }

         file.delete();
         return null;
      }
      catch (Exception e) {
         return WebUtils.generateError(e);
      }
      finally {
         // Deletes the temporary file again on every exit path, so it is also removed when
         // creating or streaming the zip fails.
         new File(path).delete();
      }
   }

   /**
    * Streams the named log of the given node directly into the response as plain text and returns
    * null on success.
    */
   public Object getRemoteLogs(String user, String log, String node, Response resp) {
	  if(WebUtils.isLimitedUser(user)) {
		 return WebUtils.generateError(user + " can't access logs");
	  }
      resp.header("Content-Type", "text/plain");
      try(OutputStream outputStream = WebUtils.getOutputStream(resp)) {
         Cluster.getInstance().getDiagnostic().sendLog(node, log, outputStream, null, null);
         return null;
      }
      catch (Exception e) {
         return WebUtils.generateError(e);
      }
   }

   /**
    * Tries every running node. A failure on one node is logged and the loop moves on, and the
    * method always answers "{}".
    */
   public Object purgeLogs(String user) {
	  if(WebUtils.isLimitedUser(user)) {
		 return WebUtils.generateError(user + " can't access logs");
	  }
      Cluster cluster = Cluster.getInstance();
      for (String node : cluster.getNodes().getRunningNodes()) {
         try {
            cluster.getCommands();
            ClusterCommands.purgeLog(node);
         }
         catch (IOException e) {
            LOGGER.warn("Can't purge log for node '" + node + "'", e);
         }
      }
      LOGGER.info("Logs have been purged");
      return "{}";
   }

}
