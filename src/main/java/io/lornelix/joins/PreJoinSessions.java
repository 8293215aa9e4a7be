/*
 * Builds PreJoinSession instances: one shared empty session for loads with no joined tables, or
 * sessions backed by a map from table to TableComputing. A single TableComputing is wrapped in a
 * one-entry map so both cases share the map-backed implementation.
 */
package io.lornelix.joins;

import io.lornelix.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class PreJoinSessions {

    /**
     * One shared instance suffices since it holds no state.
     */
    private static final PreJoinSession EMPTY_PRE_JOIN_CONTEXT = new EmptyPreJoinSession();

    private PreJoinSessions() {
        // nothing to do, utility class
    }

    public static PreJoinSession emptyPreJoinContexts() {
        return EMPTY_PRE_JOIN_CONTEXT;
    }

    public static PreJoinSession createPreJoinContexts(Map<Table, PreJoinExecutor.TableComputing> tableComputingMap) {
        return new MultiPreJoinSession(tableComputingMap);
    }

    public static PreJoinSession createPreJoinContexts(PreJoinExecutor.TableComputing tableComputing) {
        // The one-entry map is immutable, keyed by the computing's own table.
        return createPreJoinContexts(Collections.singletonMap(tableComputing.getTable(), tableComputing));
    }

    private static class EmptyPreJoinSession implements PreJoinSession {
        @Override
        public PreJoinExecutor.TableComputing tableComputing(Table table) {
            // Null for every table, matching hasTableComputing returning false.
            return null;
        }

        @Override
        public boolean hasTableComputing(Table table) {
            return false;
        }

        @Override
        public Collection<PreJoinExecutor.TableComputing> allTableComputing() {
            return Collections.emptyList();
        }
    }

    private static class MultiPreJoinSession implements PreJoinSession {
        private final Map<Table, PreJoinExecutor.TableComputing> tableComputingMap;

        private MultiPreJoinSession(Map<Table, PreJoinExecutor.TableComputing> tableComputingMap) {
            // Stored as given, not copied; allTableComputing returns the map's live values view.
            this.tableComputingMap = tableComputingMap;
        }

        @Override
        public PreJoinExecutor.TableComputing tableComputing(Table table) {
            return tableComputingMap.get(table);
        }

        @Override
        public boolean hasTableComputing(Table table) {
            return tableComputingMap.containsKey(table);
        }

        @Override
        public Collection<PreJoinExecutor.TableComputing> allTableComputing() {
            return tableComputingMap.values();
        }
    }
}
