/*
 * Callback that inserts one joined row, given virtual and source tables, result, raw values, keys,
 * position and converter.
 */
package io.lornelix.joins;

import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.ValueConverter;

import java.io.IOException;

@FunctionalInterface
public interface InsertRowFunction {
	void doInsert(VTable virtual, Table table, Object[] result, Object[] rawVals, Object[] keys, int i, ValueConverter converter) throws IOException;
}
