/*
 * Caches SELECT result rows in a Guava cache, keyed by schema and statement text and bounded by an
 * estimated size in kilobytes. Callers check canFit before putResult and read entries back with
 * getCacheResult. invalidateRelatedTo drops every entry whose key lists a given table. The
 * megabyte limit is held in cacheMasterMB and read by both initCache and setMaximumWeightInMb, so
 * a resize rebuilds the cache and copies the old entries into it.
 */
package io.lornelix.server.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.Weigher;
import com.google.common.math.LongMath;
import com.google.common.primitives.Ints;

import io.lornelix.Base;
import io.lornelix.VTable;
import io.lornelix.memory.Memory;
import io.lornelix.server.Request;
import io.lornelix.tree.Join;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class GuavaSelectResultCache implements SelectResultCache {

	private final AtomicInteger cacheMasterMB;
	/**
	 * Not final, because setMaximumWeightInMb replaces it with a newly built cache.
	 */
	private Cache<QueryCacheKey, List<Object[]>> queryToResults;

	public GuavaSelectResultCache(int cacheMasterMB) {
		this.cacheMasterMB = new AtomicInteger(cacheMasterMB);
		this.queryToResults = initCache();
	}

	private Cache<QueryCacheKey, List<Object[]>> initCache() {
		// Weights are counted in kilobytes, so a 64 MB limit becomes a maximum weight of 65536.
		return CacheBuilder.newBuilder().weigher(memoryWeighter())
				.maximumWeight(cacheMasterMB.get() * 1024l).build();
	}

	static Weigher<QueryCacheKey, List<Object[]>> memoryWeighter() {
		return new Weigher<QueryCacheKey, List<Object[]>>() {
			@Override
			public int weigh(QueryCacheKey query, List<Object[]> result) {
				if (result.isEmpty()) {
					return 1;
				}
				// The size of the first row is multiplied by the row count. For example, 1000 rows
				// estimated at 200 bytes each give 200000 bytes, a weight of 195. An empty list
				// weighs 1, and any result under 1 KB is raised to 1. checkedMultiply throws
				// ArithmeticException on long overflow, and saturatedCast clamps a weight beyond
				// int range to Integer.MAX_VALUE.
				long singleTupleBytes = Memory.estimateSizeWithJavaHeader(result
						.get(0));
				long nbBytes = LongMath.checkedMultiply(result.size(),
						singleTupleBytes);
				long nbKBytes = nbBytes / 1024;
				int weightInKB = (Ints.saturatedCast(nbKBytes));
				return Math.max(1, weightInKB);
			}
		};
	}

	@Override
	public Optional<List<Object[]>> getCacheResult(Request request) {
		return Optional.ofNullable(queryToResults
				.getIfPresent(makeCacheKey(request)));
	}

	@Override
	public void invalidateAll() {
		queryToResults.invalidateAll();
	}

	@Override
	public boolean canFit(Request request) {
		if (!request.getSql().isCachable() || !request.isCachable()) {
			return false;
		} else {
			int maximumWeightInMB = cacheMasterMB.get();
			// Integer division rounds down, so a 1.9 MB result counts as 1 MB and fits a 1 MB
			// cache.
			long resultSetWeightInMB = (request.getResultTotalWeight() / 1024 / 1024);
			return maximumWeightInMB >= resultSetWeightInMB;
		}
	}

	@Override
	public void invalidateRelatedTo(final String impactedTable) {
		// Matching keys are collected first, so entries are removed only after the walk over the
		// live key view has finished.
		Set<QueryCacheKey> queriesToInvalidate = queryToResults.asMap()
				.keySet().stream()
				.filter(qck -> relatesTo(qck, impactedTable))
				.collect(Collectors.toSet());
		queryToResults.invalidateAll(queriesToInvalidate);
	}

	private boolean relatesTo(QueryCacheKey qck, final String impactedTable) {
		return qck.relatesTo(caseInsensitive(impactedTable));
	}

	private String caseInsensitive(String impactedTable) {
		return impactedTable.toLowerCase();
	}

	@Override
	public void putResult(Request request, List<Object[]> result) {
		queryToResults.put(makeCacheKey(request), result);
	}

	/**
	 * Table names come from the main virtual table, the root subqueries and any joins whose table
	 * is resolved. They are lowercased and sorted in a TreeSet. invalidateRelatedTo lowercases its
	 * argument the same way, so matching ignores case.
	 */
	private QueryCacheKey makeCacheKey(Request request) {
		Set<String> relatedTables = new HashSet<>();
		if (request.getSql().vtable != null) {
			relatedTables.add(request.getSql().vtable.getFullName());
		}
		if (request.getSql().getRootSubQueriesCount() > 0) {
			request.getSql().getRootSubQueries().stream()
					.map(sql -> sql.vtable.getFullName())
					.forEach(relatedTables::add);
		}
		if (request.getSql().joins != null) {
			// joins without a resolved virtual table are skipped
			Stream.of(request.getSql().joins)
					.map(Join::getVTable)
					.map(vtable -> vtable.orElse(null))
					.filter(v -> v != null)
					.map(VTable::getFullName)
					.forEach(relatedTables::add);
		}
		return new QueryCacheKey(request.getInfos().getSchema(), request
				.getSql().getStatement(), relatedTables.stream()
				.map(this::caseInsensitive)
				.collect(Collectors.toCollection(TreeSet::new)));
	}

	@Override
	public void setMaximumWeightInMb(int maximumWeightInMb) {
		if (this.cacheMasterMB.get() == maximumWeightInMb) {
			Base.log("The cache remained at " + maximumWeightInMb + "MB");
		} else {
			this.cacheMasterMB.set(maximumWeightInMb);
			ConcurrentMap<QueryCacheKey, List<Object[]>> knownValues = queryToResults
					.asMap();
			// Old entries are copied into the rebuilt cache, and Guava evicts entries as needed
			// when the new limit is smaller.
			queryToResults = initCache();
			knownValues.forEach(queryToResults::put);
		}
	}

	@Override
	public boolean isActivated() {
		// A limit of zero or less means the cache is switched off.
		return cacheMasterMB.get() > 0;
	}
}
