/*
 * Caches parsed SQL trees by statement text, each held through a soft reference so the garbage
 * collector can reclaim it under memory pressure, and keeps a set of statements marked invalid.
 * Marking a statement invalid drops its cached tree, and clear empties both the cache and the
 * invalid set.
 */
package io.lornelix.admin;

import io.lornelix.tree.SQL;
import io.lornelix.util.SizedMap;

import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SQLCache {
    private static int MAX_STATEMENT = 25;
    private Map<String,SoftReference<SQL>> sqlMapByStatement = new SizedMap<>(MAX_STATEMENT);
    private Set<String> invalidReqs = new HashSet<>();

    public void put(String statement, SQL sql) {
        sqlMapByStatement.put(statement, new SoftReference<>(sql));
    }

    /**
     * Returns null both for a statement never cached and for one whose soft reference the garbage
     * collector has already cleared, so callers cannot tell the two apart.
     */
    public SQL get(String statement) {
        SoftReference<SQL> result = sqlMapByStatement.get(statement);
        if (result == null) {
            return null;
        }
        return result.get();
    }

    public void markAsInvalid(String statement) {
        if (!invalidReqs.contains(statement)) {
            sqlMapByStatement.remove(statement);
            invalidReqs.add(statement);
        }
    }

    public boolean isInvalid(String statement) {
        return invalidReqs.contains(statement);
    }

    public void clear() {
        invalidReqs.clear();
        sqlMapByStatement.clear();
    }

    public int getSQLMapSize() {
        return sqlMapByStatement.size();
    }
}
