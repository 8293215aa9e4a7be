/*
 * Lookup of the per-table pre-join state a load works with, keyed by table.
 */
package io.lornelix.joins;

import io.lornelix.Table;

import java.util.Collection;

public interface PreJoinSession {

	PreJoinExecutor.TableComputing tableComputing(Table table);

	boolean hasTableComputing(Table table);

	Collection<PreJoinExecutor.TableComputing> allTableComputing();
}
