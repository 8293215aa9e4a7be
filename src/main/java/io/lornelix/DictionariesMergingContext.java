package io.lornelix;

import io.lornelix.collection.DicoFileName;

import org.apache.commons.collections.map.MultiValueMap;

/**
 * Contextual object to avoid double merging. When a dictionary merge has been done, save the source dictionaries for all targets. Any future
 * call will first check if the merge has already been done. 
 */
public class DictionariesMergingContext {
	//when from was already merged with to then map contains entry to->from
	@SuppressWarnings("rawtypes")
	private MultiValueMap map = new MultiValueMap();

	/**
	 * Keyed by target, so one target can record several merged sources.
	 */
	public void addAsMerged(DicoFileName from, DicoFileName to) {
		map.put(to, from);
	}

	public boolean isMerged(DicoFileName from, DicoFileName to) {
		// Direction matters: true only when from was recorded as merged into to.
		return map.containsValue(to, from);
	}

	public int size() {
		// Counts distinct targets, not merged pairs.
		return map.size();
	}

	public boolean containsKey(DicoFileName key) {
		return map.containsKey(key);
	}
}
