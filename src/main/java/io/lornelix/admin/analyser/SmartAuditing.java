/*
 * Buffers smart-table audit events in memory and appends them as CSV rows to a file under the
 * journal export directory. The file name comes from JournalList.computeFileName. addLine and
 * flush synchronize on the instance, so a line added during a flush waits and is written by the
 * next one. flush writes the header row only when the file did not exist beforehand. It clears the
 * buffer only after the writes succeed, so on error the lines stay buffered and the error is
 * logged.
 */
package io.lornelix.admin.analyser;

import au.com.bytecode.opencsv.CSVWriter;

import io.lornelix.file.IO;
import io.lornelix.monitor.WebUtils;
import io.lornelix.server.events.JournalList;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SmartAuditing
{
    private static final Logger LOGGER = LogManager.getLogger(SmartAuditing.class);
    private final static String EXPORT_DIR = JournalList.getExportDirectory() + "/smart-tables";
    public static final String PREFIX = "smt_";
    public static final String[] HEADERS = { "TIME", "ACTION", "TABLE", "COMMENT"};
    
    /**
     * With d = "x" this gives "<export dir>/smart-tables/smt_x.csv".
     */
    public static String getExportPath(String d)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(EXPORT_DIR).append("/").append(PREFIX).append(d).append(".csv");
        return sb.toString();
    }
    
    public static String getExportPath()
    {
        return getExportPath(JournalList.computeFileName());
    }
    
    private final List<AuditLine> lines = new ArrayList<>();
    
    public synchronized void addLine(AuditLine line)
    {
        this.lines.add(line);
    }
    
    public synchronized void flush()
    {
        String export = getExportPath();
        // Stays false if the existence check fails, so no header is written in that case.
        boolean generateHeader = false;
        try
        {
            generateHeader = !IO.fileExists(export);
        }
        catch (IOException e)
        {
            LOGGER.error("Unable to check file (" + export + ")", e);
        }
        // Opened in append mode, so each flush adds rows after earlier ones.
        try (OutputStream exportOut = IO.getOutputStream(export, true))
        {
            try (CSVWriter writer = new CSVWriter(new BufferedWriter(new OutputStreamWriter(exportOut))))
            {
                if (generateHeader)
                {
                    writer.writeNext(HEADERS);
                }
                for (AuditLine line : this.lines)
                {
                    line.write(writer);
                }
                writer.flush();
                // Reached only after every line was written and flushed; an exception above skips
                // it and keeps the lines for a retry.
                this.lines.clear();
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Error writing smart table auditing file '" + export + "'.", e);
        }
    }
    
    public static class AuditLine
    {
        /**
         * Each name is written as-is into the ACTION column.
         */
        public static enum Action { START, CANDIDATES, CANDIDATE, 
        		INDEXING_START, INDEXING_END, STOP, UNFINISHED }
        private final long timestamp;
        private final Action action;
        private final String tableName;
        private String comment;
        
        public AuditLine(Action action)
        {
            this(action, "", "");
        }
        
        public AuditLine(Action action, String tableName)
        {
            this(action, tableName, "");
        }
        
        public AuditLine(Action action, String tableName, String comment)
        {
            // The time is captured when the event is created, not when it is flushed.
            this.timestamp = System.currentTimeMillis();
            this.action = action;
            this.tableName = tableName;
            this.comment = comment;
        }
        
        public void setComment(String comment)
        {
            this.comment = comment;
        }
        
        void write(CSVWriter writer)
        {
            // The array is sized to HEADERS so the columns line up as time, action, table and
            // comment.
            String[] line = new String[HEADERS.length];
            int i         = 0;
            line[i++]     = WebUtils.TIME.format(new Date(this.timestamp));
            line[i++]     = this.action.name(); 
            line[i++]     = this.tableName;
            line[i++]     = this.comment;
            writer.writeNext(line);
        }
    }

}
