/*
 * Samples how much data each registered client channel has handled and reports per-channel totals
 * and a per-second rate. A background thread wakes every minute, drops channels that were garbage
 * collected, unregistered or closed, records each remaining channel's getSize and derives the rate
 * from the previous sample under the same socket key. Sampling, register, unregister and format
 * all synchronize on the monitor. With client IO monitoring off, a no-op subclass stands in and no
 * thread starts.
 */
package io.lornelix.server;

import io.lornelix.conf.ConfOtherOptions;

import java.lang.ref.SoftReference;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class ChannelMonitor implements Runnable {
    private static ChannelMonitor INSTANCE;

    
    static {
        if (!ConfOtherOptions.CLIENT_IO_MONITORING.getBoolean()) {
            // no monitoring, use a NOP instances
            INSTANCE = new NopChannelMonitor();
        }
        else {
            INSTANCE = new ChannelMonitor();
            Thread channelMonitorThread = new Thread(INSTANCE, "client socket monitoring");
            channelMonitorThread.start();
        }
    }
    
    public static ChannelMonitor getInstance() {
        return INSTANCE;
    }

    /*
     * SleepTime in milliseconds
     */
    private static final int SLEEP_TIME = 60 * 1000;
    
    /**
     * Soft references let a channel be collected without an unregister call; the loop drops
     * cleared references.
     */
    private ArrayList<SoftReference<ClientChannel>> channels = new ArrayList<SoftReference<ClientChannel>>();
    /**
     * Keys of channels unregistered since the last sample; they are removed at the next sample and
     * the set is then cleared.
     */
    private HashSet<String> closedChannels = new HashSet<>();
    /**
     * Result of the latest sample, keyed by buildKey; it is replaced wholesale each minute, so
     * channels removed in that pass drop out of the report.
     */
    private HashMap<String, Stats> lastStats = new HashMap<>();
    
    private ChannelMonitor() {
        // this is a singleton !
    }
    
    public synchronized void register(ClientChannel channel) {
        // Channels without a socket are never tracked, since the key is built from the socket.
        if (channel.getSocket() != null) {
            channels.add(new SoftReference<ClientChannel>(channel));
        }
    }
    
    public synchronized void unregister(ClientChannel channel) {
        if (channel.getSocket() != null) {
            closedChannels.add(buildKey(channel.getSocket()));
        }
    }
    
    @Override
    public void run() {
        while(true) {
            HashMap<String, Stats> currentStats;
            long start = System.currentTimeMillis();
            try {
                // An interrupt only cuts the sleep short; the rate below divides by the elapsed
                // time actually measured, not by SLEEP_TIME.
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException e) {}
            long end = System.currentTimeMillis();

            synchronized(this) {
                // after this sleep, we must lock our data
                currentStats = new HashMap<>();
                // add all Stats;
                for (Iterator<SoftReference<ClientChannel>> it = channels.iterator(); it.hasNext();) {
                    SoftReference<ClientChannel> ref = it.next();
                    ClientChannel channel = ref.get();
                    if (channel == null) {
                        // this one is garbage collected
                        it.remove();
                    } else {
                        String key = buildKey(channel.getSocket());
                        // A channel leaves on either signal: an explicit unregister, or a socket
                        // closed without one.
                        if (closedChannels.contains(key) || channel.getSocket().isClosed()) {
                            it.remove();
                            closedChannels.remove(key);
                            continue;
                        }
                        // ok, not garbage collected, not closed
                        Stats lastStat = lastStats.get(key);
                        
                        Stats currentStat = new Stats();
                        currentStat.size = channel.getSize();
                        if (lastStat != null) {
                            // Growth since the previous sample per elapsed second: size 1,000,000
                            // after 400,000 over 60,000 ms gives 600,000 / 60 = 10,000. A first
                            // sample keeps avgSize at 0.0.
                            currentStat.avgSize = (currentStat.size - lastStat.size) / ((end - start) / (double) 1000); 
                        }
                        
                        currentStats.put(key, currentStat);
                    }
                }
                // the current stats are now the last stats
                lastStats = currentStats;
                closedChannels.clear();
            }
        }
    }
    
    public synchronized String format () {
        StringBuilder sb = new StringBuilder("\n");
        if(lastStats != null) {
            ArrayList<Map.Entry<String,Stats>> lst = new ArrayList<Map.Entry<String,Stats>>(lastStats.entrySet());
            lst.sort(new Comparator<Map.Entry<String, Stats>>() {
                @Override
                public int compare(Map.Entry<String, Stats> o1, Map.Entry<String, Stats> o2) {
                    return o1.getKey().compareTo(o2.getKey());
                }
            });
            for (Map.Entry<String, Stats> entry : lst) {
                Stats stat = entry.getValue();
                // One line per channel in the form NETWORK;local host:port/remote
                // host:port;size;avgSize.
                sb.append("NETWORK;").append(entry.getKey()).append(";").append(stat.size).append(";").append(stat.avgSize).append("\n");
            }
        }
        return sb.toString();
    }
    
    private static class Stats {
        long size;
        double avgSize;
        
        public String toString() {
            return "size: (" + size  + ")  avg: (" + avgSize + ")";
        }
    }
        
    /**
     * Identifies a connection by both endpoints: local address and port, a slash, then remote
     * address and port.
     */
    private static String buildKey(Socket socket) {
        return socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort() + "/" + 
                socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
    }
    
    /**
     * Ignores registrations, so channels stays empty, no sampling thread is started for it and
     * format returns just a newline.
     */
    private static class NopChannelMonitor extends ChannelMonitor{
        private NopChannelMonitor() {
            
        }

        @Override
        public final synchronized void register(ClientChannel channel) {
            // noop;
        }
        
        @Override
        public final synchronized void unregister(ClientChannel channel) {
            // noop;
        }
    }
}
