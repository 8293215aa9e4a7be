/*
 * Base class for journal events. It tracks the start time, the duration in milliseconds, the
 * running state and an optional master node, and gives subclasses the parsing helpers for
 * tab-separated lines. create stamps an event without running it. start and stop bracket a running
 * event, and updateDuration refreshes the elapsed time while it runs. Subclasses supply save and
 * load for their own column layout.
 */
package io.lornelix.server.events;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/*
 * Base class for journaled events: timing, running state and tab-separated persistence.
 */
public abstract class JournalEvent
{
    private long startTime;
    /**
     * Milliseconds, stored as an int. It holds spans up to Integer.MAX_VALUE milliseconds, about
     * 24.8 days.
     */
    private int duration;
    private boolean running = false;
    private Integer node;
    private String error;

    protected void setRunning(boolean running)
    {
        this.running = running;
    }

    public Optional<Integer> getMasterNode()
    {
        return (node == null) ? Optional.empty() : Optional.of(node);
    }

    public void setMasterNode(Integer node)
    {
        this.node = node;
    }

    public boolean isRunning()
    {
        return running;
    }

    public JournalEvent()
    {
    }

    /**
     * Stamps the start time but leaves running false, for events recorded as already finished.
     */
    public JournalEvent create()
    {
        startTime = System.currentTimeMillis();
        duration = 0;
        return this;
    }

    public JournalEvent start()
    {
        startTime = System.currentTimeMillis();
        duration = 0;
        running = true;
        return this;
    }

    public JournalEvent updateDuration()
    {
        duration = (int) (System.currentTimeMillis() - startTime);
        return this;
    }

    public JournalEvent stop()
    {
        duration = (int) (System.currentTimeMillis() - startTime);
        running = false;
        return this;
    }

    public String getError()
    {
        return error;
    }

    public void setError(String error)
    {
        // Only the first line of a multi-line message is kept, for example "a\nb" becomes "a".
        // This keeps the single-line file layout intact.
        int idx = (error != null) ? error.indexOf('\n') : -1;
        if (idx >= 0)
            this.error = error.substring(0, idx);
        else
            this.error = error;
    }

    public long getStartTime()
    {
        return startTime;
    }

    void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    void setDuration(int duration)
    {
        this.duration = duration;
    }

    public int getDuration()
    {
        return duration;
    }

    public long getEndTime()
    {
        // A running event reports its start as its end, so overlap checks treat it as a point at
        // its start time.
        return running ? startTime : (duration + startTime);
    }

    public long getElapsedTime()
    {
        return !running ? duration : System.currentTimeMillis() - startTime;
    }

    public boolean isSubEvent()
    {
        return false;
    }

    public void export(CSVWriter writer)
    {
    }

    /**
     * Inclusive interval overlap. An event from 100 to 150 matches the window 140 to 200, and also
     * the window 150 to 300.
     */
    public boolean isBetween(long start, long end)
    {
        long startTime = getStartTime();
        long endTime = getEndTime();
        return (startTime <= end && endTime >= start);
    }

    protected boolean shouldExport()
    {
        return true;
    }

    protected boolean shouldSave()
    {
        return true;
    }

    abstract void save(PrintWriter out) throws IOException;

    abstract JournalEvent load(BufferedReader in) throws IOException;

    /**
     * Empty, null or non-numeric columns read as 0 instead of throwing.
     */
    static int parseInt(String col)
    {
        if (StringUtils.isEmpty(col))
            return 0;

        try
        {
            return Integer.parseInt(col);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    static long parseLong(String col)
    {
        if (StringUtils.isEmpty(col))
            return 0;

        try
        {
            return Long.parseLong(col);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    public boolean parseBoolean(String col)
    {
        // "true" in any case, or "1", gives true. "false", "FALSE", an empty string and other text
        // give false.
        return !"false".equals(col) && ("true".equalsIgnoreCase(col) || (parseInt(col) == 1));
    }

    static String nullEmpty(String s)
    {
        // Expects a non-null string and turns an empty column back into null.
        return (s.length() == 0) ? null : s;
    }

    /**
     * Returns null at end of input. String.split drops trailing empty fields, so the array is
     * padded with "" up to expectedLength. For example, "a\tb" with an expected length of 4 gives
     * ["a", "b", "", ""].
     */
    protected String[] getLine(BufferedReader in, int expectedLength) throws IOException
    {
        String line = in.readLine();
        if (line == null)
            return null;

        String[] list = line.split("\t");
        String[] col = new String[Math.max(list.length, expectedLength)];
        for (int n = 0; n < col.length; ++n)
        {
            if (n >= list.length)
                col[n] = "";
            else
                col[n] = list[n];
        }

        return col;
    }
}
