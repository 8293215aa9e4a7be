/*
 * Chooses the SpillList implementation from the global spill option and a per-call override.
 */
package io.lornelix.server.spill;

import io.lornelix.conf.ConfLimitOptions;
import io.lornelix.conf.ConfSpillOptions;
import io.lornelix.server.spill.list.ArraySpillList;
import io.lornelix.server.spill.list.JCSList;
import io.lornelix.server.spill.list.JCSSpillList;

public class SpillListFactory {

	public static <V> SpillList<V> create(){
		return create(false);
	}

	public static <V> SpillList<V> create(boolean disableSpill){
		final boolean enableSpill = ConfSpillOptions.SPILL_ENABLE.getBoolean();
		// The array implementation is used when spill is disabled
		if(enableSpill && !disableSpill){
			SpillMap<Integer, JCSList<V>> map = SpillMapFactory.create(SpillMapFactory.Type.JCS_HEAP);
            int threshold = ConfLimitOptions.REQUEST_RESULT_CHUNK_SIZE.getInt();
			return new JCSSpillList<>(map, threshold);
		}
		return new ArraySpillList<V>();
	}

	private SpillListFactory(){}
}
