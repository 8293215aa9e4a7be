/*
 * Stores result lines in chunks, each with its own temp file in the given directory. Only one
 * chunk is active at a time, and switching to another flushes the active one to disk, so adds and
 * reads both move the active chunk. Every chunk but the last is full, so line i is in chunk i /
 * maxLinesPerChunk at offset i % maxLinesPerChunk. fetchResults pages forward with a cursor, and
 * clear drops every chunk. Nothing here is synchronized.
 */
package io.lornelix.server.result;

import io.lornelix.memory.Memory;
import io.lornelix.server.spill.metrics.CacheMetrics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * RequestResultOutput implementation backed by files on disk.
 */
class DiskBackedRequestResultOutput implements RequestResultOutput {
    private static final Logger LOGGER = LogManager.getLogger(DiskBackedRequestResultOutput.class);
    /**
     * The value -1 marks that no line has been measured yet.
     */
    private static final long UNKNOWN_ESTIMATED_LINE_SIZE = -1;

    private final List<ResultOutputChunk> chunks = new ArrayList<>();
    private final File tempDirectory;
    private final int maxLinesPerChunk;
    /**
     * activeChunk is the chunk currently held in memory. It is null before the first add and after
     * clear.
     */
    private ResultOutputChunk activeChunk;
    private int size = 0;
    private int fetchCursor = 0;
    /**
     * errorLogged makes only the first error of this instance get logged; later errors are still
     * thrown.
     */
    private boolean errorLogged;
    /**
     * The estimate comes from the first stored line only and is kept until the object is
     * discarded.
     */
    private long estimatedLineSize = UNKNOWN_ESTIMATED_LINE_SIZE;

    /**
     * No file is made here. The first chunk is created on the first add.
     */
    public DiskBackedRequestResultOutput(final File tempDirectory, final int maxLinesPerChunk)
            throws IOException {
        this.tempDirectory = tempDirectory;
        this.maxLinesPerChunk = maxLinesPerChunk;
    }

    @Override
    public void acceptResult(final Object[] line) throws IOException {
        addLine(line);
    }

    @Override
    public void acceptResults(final List<Object[]> lines) throws IOException {
        for (final Object[] line : lines) {
            addLine(line);
        }
    }

    private void addLine(final Object[] line) throws IOException {
        try {
            ensureIsInitialized();
            // lastChunk makes the last chunk active, flushing whichever chunk a fetch left active.
            ResultOutputChunk currentChunk = lastChunk();
            if (currentChunk.size() >= maxLinesPerChunk) {
                currentChunk = addChunk();
            }
            currentChunk.add(line);
            size++;
            updateEstimatedLineSize(line);
        } catch (IOException | ClassNotFoundException e) {
            logError("Unexpected error while storing a new result line", e);
            throw new IOException(e);
        }
    }

    private void updateEstimatedLineSize(final Object[] line) {
        if (UNKNOWN_ESTIMATED_LINE_SIZE == estimatedLineSize) {
            estimatedLineSize = Memory.estimateObjectSize(line);
        }
    }

    private void ensureIsInitialized() throws IOException {
        if (chunks.isEmpty()) {
            addChunk();
        }

    }

    @Override
    public int numberOfResults() {
        return size;
    }

    @Override
    public List<Object[]> fetchResults(final int maxResults) {
        if (fetchCursor >= size) {
            return Collections.emptyList();
        }
        final int toIndex = RequestResultOutputHelper.computeToIndex(size, fetchCursor, maxResults);
        final List<Object[]> results = new ArrayList<>(toIndex - fetchCursor);
        try {
            // With 1,000 lines per chunk, line 2,500 is read from chunk 2 at offset 500. An error
            // stops the loop and is thrown, and the cursor stays where it was.
            for (int i = fetchCursor, c = toIndex; c > i; i++) {
                final ResultOutputChunk chunk = chunkByLineIndex(i);
                final int lineIndex = i % maxLinesPerChunk;
                results.add(chunk.get(lineIndex));
            }
        } catch (IOException | ClassNotFoundException e) {
            logError("Unexpected error while fetching results", e);
            throw new IllegalStateException("Unexpected error while fetching results", e);
        }
        // The cursor moves to toIndex only when every line was read.
        fetchCursor = toIndex;
        return results;
    }

    @Override
    public List<Object[]> fetchAllResultsAndClear() {
        try {
            return getAllAvailableResults();
        } finally {
            clear();
        }
    }

    @Override
    public List<Object[]> getAllAvailableResults() {
        // Reads the chunks in order, each becoming active in turn, so the last chunk is left
        // active. The fetch cursor does not move.
        final List<Object[]> results = new ArrayList<>(size);
        try {
            for (int i = 0; i < chunks.size(); i++) {
                final List<Object[]> linesFromChunk = chunk(i).getAll();
                results.addAll(linesFromChunk);
            }
        } catch (IOException | ClassNotFoundException e) {
            logError("Unexpected error while fetching all results", e);
            throw new IllegalStateException("Unexpected error while fetching all results", e);
        }
        return results;
    }

    @Override
    public int blockCount() {
        return chunks.size();
    }

    @Override
    public List<Object[]> fetchByBlock(final int blockIndex) {
        try {
            // An index past the last chunk gives an empty list instead of an error.
            if (chunks.size() <= blockIndex) {
                return Collections.emptyList();
            } else {
                return chunk(blockIndex).getAll();
            }
        } catch (IOException | ClassNotFoundException e) {
            logError("Unexpected error while fetching by block results", e);
            throw new IllegalStateException("Unexpected error while fetching by block results", e);
        }
    }

    @Override
    public List<Object[]> getResultsForCache() {
        return getAllAvailableResults();
    }

    @Override
    public boolean isDiskBacked() {
        return true;
    }

    @Override
    public boolean canSpillToDisk() {
        return true;
    }

    @Override
    public void disableDiskSpill() {
        // Do nothing
    }

    @Override
    public long diskUsage() {
        return chunks.stream().mapToLong(ResultOutputChunk::diskUsage).sum();
    }

    @Override
    public long sizeOfElementOnDisk() {
        return chunks.stream().mapToLong(ResultOutputChunk::sizeOfElementOnDisk).sum();
    }

    @Override
    public long memoryUsage() {
        // Only the active chunk is counted because it is the one held in memory. A local copy is
        // read once, and an unknown line size counts as 0.
        final ResultOutputChunk localActiveChunk = activeChunk;
        if (null == localActiveChunk) {
            return 0;
        }
        final long effectiveEstimatedLineSize = UNKNOWN_ESTIMATED_LINE_SIZE == estimatedLineSize ? 0 : estimatedLineSize;
        return localActiveChunk.memoryUsage(effectiveEstimatedLineSize);
    }

    @Override
    public long numberOfEvictionOnDisk() {
        return chunks.stream().mapToLong(ResultOutputChunk::numberOfEvictionOnDisk).sum();
    }

    @Override
    public Optional<CacheMetrics> getCacheMetrics() {
        return Optional.empty();
    }

    @Override
    public void clear() {
        // Each chunk is cleared before the list is dropped. With activeChunk null, the next add
        // creates a fresh first chunk.
        chunks.forEach(ResultOutputChunk::clear);
        chunks.clear();
        activeChunk = null;
        size = 0;
        fetchCursor = 0;
    }

    private void logError(final String msg, final Exception e) {
        if (!errorLogged) {
            LOGGER.error(msg, e);
            errorLogged = true;
        }
    }

    private ResultOutputChunk addChunk() throws IOException {
        // The outgoing chunk is flushed before the new one becomes active.
        if (null != activeChunk) {
            activeChunk.flushToDisk();
        }
        // A chunk's index is its position in the list.
        activeChunk = createChunk(chunks.size());
        chunks.add(activeChunk);
        return activeChunk;
    }

    private ResultOutputChunk createChunk(final int index) throws IOException {
        // createTempFile gives each chunk a distinct file name in tempDirectory.
        final File file = File.createTempFile("result-output-chunk-", ".data", tempDirectory);
        return new ResultOutputChunk(index, file);
    }

    private ResultOutputChunk lastChunk() throws IOException {
        return chunk(chunks.size() - 1);
    }

    private ResultOutputChunk chunk(final int chunkIndex) throws IOException {
        final ResultOutputChunk chunk = chunks.get(chunkIndex);
        // The active chunk is flushed before another chunk takes its place. When chunks is
        // non-empty, activeChunk has been set by addChunk or by an earlier switch.
        if (!Objects.equals(activeChunk, chunk)) {
            activeChunk.flushToDisk();
            activeChunk = chunk;
        }
        return activeChunk;
    }

    private ResultOutputChunk chunkByLineIndex(final int lineIndex) throws IOException {
        final int chunkIndex = lineIndex / maxLinesPerChunk;
        return chunk(chunkIndex);
    }
}
