/*
 * One stored key together with access to its Results value.
 */
package io.lornelix.server.spill;

import io.lornelix.collection.ArrayByte;
import io.lornelix.tree.Results;

public interface LineEntry {
	
	
	public ArrayByte getKey();
	
	public Results getValue();
	
	
}
