/*
 * Contract for the server's SELECT result cache: lookup, a size check before storing, storing,
 * invalidation by table or of everything, resizing in megabytes, and an on/off check.
 */
package io.lornelix.server.cache;

import io.lornelix.server.Request;

import java.util.List;
import java.util.Optional;

public interface SelectResultCache {

	Optional<List<Object[]>> getCacheResult(Request request);

	void invalidateAll();

	boolean canFit(Request request);

	void putResult(Request request, List<Object[]> result);

	void invalidateRelatedTo(String realTable);

	void setMaximumWeightInMb(int cacheMasterMB);

	boolean isActivated();
}
