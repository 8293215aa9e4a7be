/*
 * Stores request result rows in a SpillList from SpillListFactory and serves them back in pages
 * through a read cursor, by block, or all at once. Writes go straight to the list. fetchResults
 * advances fetchCursor past each page it returns, while getAllAvailableResults and fetchByBlock
 * leave the cursor alone. clear and fetchAllResultsAndClear empty the list and reset the cursor,
 * so paging restarts at the first row, and size, disk and memory figures come from the list.
 */
package io.lornelix.server.result;

import io.lornelix.server.spill.SpillList;
import io.lornelix.server.spill.SpillListFactory;
import io.lornelix.server.spill.metrics.CacheMetrics;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

class SpillListRequestResultOutput implements RequestResultOutput {

    private SpillList<Object[]> spillList = SpillListFactory.create();

    
    /**
     * Index of the next row fetchResults returns; it only grows until clear resets it to 0.
     */
    private int fetchCursor = 0;

    SpillListRequestResultOutput() {
    }

    @Override
    public void acceptResult(Object[] line) {
        spillList.add(line);
    }

    @Override
    public void acceptResults(List<Object[]> lines) {
        spillList.addAll(lines);
    }

    @Override
    public List<Object[]> fetchResults(int maxResults) {
        // A cursor at or past the end, including on an empty list, gives an empty page.
        if (fetchCursor >= spillList.size()) {
            return Collections.emptyList();
        }
        int toIndex = RequestResultOutputHelper.computeToIndex(spillList.size(), fetchCursor, maxResults);
        List<Object[]> result = spillList.subList(fetchCursor, toIndex);
        // Example: with 10 rows and cursor 0, if computeToIndex returns 4 then rows 0 to 3 are
        // returned and the next call starts at 4.
        fetchCursor = toIndex;
        return result;
    }


    @Override
    public List<Object[]> fetchAllResultsAndClear() {
        try {
			// The returned list is built before the finally block clears the list, so the caller
			// gets the rows that were present.
			return spillList.toList();
		} finally {
			this.clear();
		}
    }

    @Override
    public List<Object[]> getAllAvailableResults(){
        return spillList.toList();
    }

    @Override
    public int blockCount(){
        return spillList.nbBlocks();
    }

    @Override
    public List<Object[]> fetchByBlock(int blockIndex){
        return spillList.subBlockList(blockIndex);
    }

    @Override
    public List<Object[]> getResultsForCache() {
        return spillList.toList();
    }

    @Override
    public boolean canSpillToDisk() {
    	return spillList.canSpillToDisk();
    }

    @Override
    public void disableDiskSpill(){
        // Only a list that can spill is replaced, and rows already accepted are discarded with it,
        // so calling this after results arrive loses them.
        if(spillList.canSpillToDisk()){
            spillList.clear();
            spillList = SpillListFactory.create(true);
        }
    }

    @Override
    public long diskUsage(){
        return spillList.diskUsage();
    }

    @Override
    public long sizeOfElementOnDisk(){
        return spillList.sizeOfElementOnDisk();
    }
    
    @Override
    public long memoryUsage() {
    	return spillList.memoryUsage();
    }

    @Override
    public int numberOfResults() {
        return spillList.size();
    }
    
    @Override
    public long numberOfEvictionOnDisk() {
    	return spillList.numberOfEvictionOnDisk();
    }

    @Override
    public long totalWeight() {
        return spillList.totalWeight();
    }


    @Override
    public Optional<CacheMetrics> getCacheMetrics() {
        return Optional.of(spillList.getMetrics());
    }

    @Override
    public void clear() {
    	spillList.clear();
        fetchCursor = 0;
    }
}
