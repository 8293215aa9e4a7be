/*
 * Holds one node's client channels in a regular list and a dedicated list, each with its own
 * round-robin cursor. Selection returns null while a list is empty or the set is not marked
 * connected, and skips channels flagged in error. Write methods broadcast one value to every
 * channel of both lists. Each write locks the channel itself, the same monitor flush and close
 * use, so concurrent writers don't interleave bytes on one stream. flush and close try every
 * channel before reporting failure, and close clears the connected flag first so selection stops
 * handing out channels.
 */
package io.lornelix.server;

import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.file.IO;
import io.lornelix.server.exception.ClientChannelException;
import io.lornelix.util.RoundRobin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RoundRobinClientChannels {

    private final List<ClientChannel> channels;

    private final List<ClientChannel> dedicatedChannels;

    private final RoundRobin regular = new RoundRobin();

    private final RoundRobin dedicated = new RoundRobin();

    /**
     * Starts false: setConnected(true) is required before any selection method returns a channel.
     */
    private boolean connected;

    private final int node;

    public RoundRobinClientChannels(final List<ClientChannel> channels,
                                    final List<ClientChannel> specialChannels,
                                    final int node) {
        this.channels = channels;
        this.dedicatedChannels = specialChannels;
        this.node = node;
    }

    public int getNode() {
        return node;
    }

    private int getChannelInError(List<ClientChannel> list) {
        return (int) list.stream().filter(c -> c.isInError()).count();
    }

    /**
     * True only when both lists would stay under the error ratio after size more channels fail.
     */
    public boolean canAddInErrorChannel(final int size) {
        return checkCanAdd(channels, size) && checkCanAdd(dedicatedChannels, size);
    }

    private boolean checkCanAdd(List<ClientChannel> list, final int size) {
        // For example, 1 of 4 channels in error plus size 1 gives 0.5, allowed only if the ratio
        // option exceeds 0.5; an empty list yields NaN or infinity, so the check returns false.
        float percent = ((float) getChannelInError(list) + size) / list.size();
        return percent < ConfOtherOptions.MASTER_SOCKET_ERROR_RATIO.getFloat();
    }

    public ClientChannel getNext() {
        if (channels.isEmpty() || !connected) {
            return null;
        }
        // Each draw advances the regular cursor, and the loop keeps drawing until it reaches a
        // channel not in error.
        ClientChannel cc = channels.get(regular.next(channels.size()));
        while (cc.isInError()) {
            cc = channels.get(regular.next(channels.size()));
        }
        return cc;
    }

    public ClientChannel getNextDedicated() {
        if (dedicatedChannels.isEmpty() || !connected) {
            return null;
        }
        // Uses the dedicated cursor, so picks here never shift the regular rotation.
        ClientChannel cc = dedicatedChannels.get(dedicated.next(dedicatedChannels.size()));
        while (cc.isInError()) {
            cc = dedicatedChannels.get(dedicated.next(dedicatedChannels.size()));
        }
        return cc;
    }

    /**
     * Scans from index 0 without touching either cursor, so repeated calls return the same
     * lowest-index healthy channel.
     */
    public ClientChannel getFirst() {
        if (channels.isEmpty() || !connected) {
            return null;
        }
        int i = 0;
        ClientChannel cc = channels.get(i);
        while (cc.isInError()) {
            i += 1;
            cc = channels.get(i);
        }
        return cc;
    }

    public List<ClientChannel> getChannels() {
        return channels;
    }

    /**
     * Checks output streams of the regular list only; dedicated channels and the connected flag
     * are ignored.
     */
    public boolean allChannelsConnected() {
        if (channels.isEmpty()) {
            return false;
        }
        for (ClientChannel channel : channels) {
            if (channel.getOutputStream() == null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Regular channels are written first, then dedicated ones; an IOException stops the broadcast,
     * and later channels are left unwritten.
     */
    public void writeString(final String str) throws IOException {
        writeString(channels, str);
        writeString(dedicatedChannels, str);
    }

    private void writeString(List<ClientChannel> list, final String str) throws IOException {
        for (ClientChannel channel : list) {
            synchronized (channel) {
                IO.save(channel.getOutputStream(), str);
            }
        }
    }

    public void writeInt(final int value) throws IOException {
        writeInt(channels, value);
        writeInt(dedicatedChannels, value);
    }

    private void writeInt(List<ClientChannel> list, final int value) throws IOException {
        for (ClientChannel channel : list) {
            synchronized (channel) {
                channel.getOutputStream().writeInt(value);
            }
        }
    }

    public void writeLong(final long value) throws IOException {
        writeLong(channels, value);
        writeLong(dedicatedChannels, value);
    }

    private void writeLong(List<ClientChannel> list, final long value) throws IOException {
        for (ClientChannel channel : list) {
            synchronized (channel) {
                channel.getOutputStream().writeLong(value);
            }
        }
    }

    public void writeBoolean(final boolean value) throws IOException {
        writeBoolean(channels, value);
        writeBoolean(dedicatedChannels, value);
    }

    private void writeBoolean(List<ClientChannel> list, final boolean value) throws IOException {
        for (ClientChannel channel : list) {
            synchronized (channel) {
                channel.getOutputStream().writeBoolean(value);
            }
        }
    }

    private List<ClientChannel> getAll() {
        List<ClientChannel> allChannels = new ArrayList<>(channels);
        allChannels.addAll(dedicatedChannels);
        return allChannels;
    }

    public void flush() throws ClientChannelException {
        flush(getAll());
    }

    /**
     * The first failure becomes the cause of the thrown exception, later ones are added as
     * suppressed, and every failing channel is recorded, all after each channel has been tried.
     */
    private void flush(List<ClientChannel> list) throws ClientChannelException {
        ClientChannelException exception = null;
        for (ClientChannel channel : list) {
            try {
                synchronized (channel) {
                    channel.getOutputStream().flush();
                }
            } catch (IOException e) {
                if (exception == null) {
                    exception = new ClientChannelException(e);
                } else {
                    exception.addSuppressed(e);
                }
                exception.addChannelInError(channel);
            }
        }
        if (exception != null) {
            throw exception;
        }
    }

    public void close() throws IOException {
        close(true);
    }

    /**
     * With useLock false, channels are closed without taking their monitors, so close does not
     * wait for a thread that holds one.
     */
    public void close(boolean useLock) throws IOException {
        connected = false;
        close(getAll(), useLock);
    }

    /**
     * Every channel is attempted; only the last IOException is rethrown.
     */
    private void close(List<ClientChannel> channels, boolean useLock) throws IOException {
        IOException exception = null;
        for (ClientChannel channel : channels) {
            try {
                if (useLock) {
                    synchronized (channel) {
                        channel.close();
                    }
                } else {
                    channel.close();
                }
            } catch (IOException e) {
                exception = e;
            }
        }

        if (exception != null) {
            throw exception;
        }
    }

    /**
     * Sums the regular channels only; dedicated channels are excluded.
     */
    public long getSize() {
        long total = 0;
        for (ClientChannel channel : channels) {
            total += channel.getSize();
        }
        return total;
    }

    public void setConnected(boolean value) {
        this.connected = value;
    }

}
