package io.lornelix;

import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.tree.ValStr;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A cache for joins: maps expressions evaluation to "a lot of JoinRows",
 * which is encapsulated in a map.
 *
 * Summary all the join keys found in this index are put in the <code>hashj</code>.
 *
 */
public class JoinCache {
	/**
	 * Time in milliseconds compared with the last access when discarding.
	 */
	private final static long IDLE_TIME = 120000;

	private long lastAccess = 0;

	/**
	 * How many times this cache is used ?
	 */
	private final AtomicInteger inUse = new AtomicInteger(0);

	/**
	 * Map join to jointree expression evaluation
	 */
	private final Map<String, ConcurrentHashMap<Object, Table.JoinRow>> joins = new HashMap<>();

	public JoinCache() {
	}

	public synchronized ConcurrentHashMap<Object, Table.JoinRow> get(String exp) {
		return joins.get(exp);
	}

	public long getLastAccess() {
		return lastAccess;
	}

	/**
	 * Clears every cached expression only when the cache is not in use and, if checking is requested,
	 * the last fill is more than IDLE_TIME old. Returns whether it cleared.
	 */
	public synchronized boolean discard(boolean checkLastAccess) {
		if (inUse.get() == 0 && (!checkLastAccess || System.currentTimeMillis() - lastAccess > IDLE_TIME)) {
			joins.clear();
			return true;
		}
		return false;
	}

	/**
	 * Each call counts as a use, even on a cache hit, and must be paired with release().
	 */
	public synchronized void fillCache(Tree exp, SQL.Type type, Index[] indexes, Line l) {
		lastAccess = System.currentTimeMillis();
		inUse.getAndIncrement();

		String sexp = exp.getSource();

		// Cached per expression source text; an already filled expression is not recomputed.
		if (joins.get(sexp) != null)
			return;

		try {
			// Join evaluation is off while keys are computed and is restored even if evaluation
			// throws.
			exp.disableJoinEvaluation(true);
			doFillCache(sexp, exp, type, indexes, l);
		} finally {
			exp.disableJoinEvaluation(false);
		}
	}

	private void doFillCache(String sexp, Tree exp, SQL.Type type, Index[] indexes, Line l) {
		ConcurrentHashMap<Object, Table.JoinRow> hashj = new ConcurrentHashMap<>();

		Line line = new Line(l);

		for (int icore = 0; icore < indexes.length; icore++) {
			Index index = indexes[icore];

			line.setIndex(index);
			for (int irow = 0; irow < index.size_vrows; irow++) {
				long count = index.getCount(irow);

				// Rows with a zero count contribute no entries.
				if (count == 0)
					continue;

				line.pkey = index.getIndexKeyPosition(irow);
				Object key = null;

				switch (type) {
				case STRING:
					key = exp.evalStr(line);
					break;
				case DOUBLE:
					key = exp.evalDouble(line);
					break;
				case LONG:
					key = exp.evalLong(line);
					break;
				}

				// A null key joins nothing.
				if (ValStr.NULL.equals(key) || Double.valueOf(Double.NaN).equals(key) || Long.valueOf(Long.MIN_VALUE).equals(key))
					continue;

				Table.JoinRow jrow = hashj.get(key);
				if (jrow == null) {
					jrow = new Table.JoinRow();
					// Each occurrence stores two ints (core, row), so count 3 needs 6 slots;
					// capped at Integer.MAX_VALUE.
					long size = 2 * count;
					jrow.init((size > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) size);
					hashj.put(key, jrow);
				}

				// The (core, row) pair is repeated once per counted occurrence.
				for (long i = 0; i < count; i++) {
					jrow.add(icore);
					jrow.add(irow);
				}
			}
		}
		joins.put(sexp, hashj);
	}

	public void release() {
		inUse.decrementAndGet();
	}

	public void clear() {
		joins.clear();
	}
}
