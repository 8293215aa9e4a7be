/*
 * Read side of a result buffer: row count, paged fetch, drain-and-clear and whole-content access.
 * By default everything forms a single block 0, and any other block index yields an empty list.
 */
package io.lornelix.server.result;

import java.util.Collections;
import java.util.List;

public interface ResultSupplier {

	public int numberOfResults();	
	public List<Object[]> fetchResults(int limit);	
	public List<Object[]> fetchAllResultsAndClear();
	public List<Object[]> getAllAvailableResults();
	
	default int blockCount(){
		return 1;
	}
	
	default List<Object[]> fetchByBlock(int blockIndex){
		return 0 == blockIndex ? this.getAllAvailableResults() : Collections.emptyList();
	}
	
}
