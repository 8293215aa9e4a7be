/*
 * Orders joins so that each join comes after the join its left side refers to. Passes over the
 * list repeat until every join is placed. A pass that places nothing raises an error.
 */
package io.lornelix.joins;

import io.lornelix.i18n.I18n;
import io.lornelix.tree.Join;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JoinOrdering {

    private final static Logger LOGGER = LogManager.getLogger(JoinOrdering.class);

    private final List<TableJoin> list = new ArrayList<>();
    private final List<TableJoin> ordered = new ArrayList<>();

    public JoinOrdering(Join[] joins) {
        for (int n = 0; n < joins.length; n++) {
            list.add(new TableJoin(n, joins[n]));
        }
    }

    /**
     * Example: join 0 depends on join 1, and join 1 is independent. The first pass skips 0 and
     * places 1; the second pass places 0, giving [1, 0]. Because `done` is updated inside the
     * pass, a dependency placed earlier in the same pass already counts.
     */
    public Optional<List<TableJoin>> order() {
        Set<Integer> done = new HashSet<>();
        while (done.size() < list.size()) {
            int size = done.size();
            orderTables(list, done);
            if (done.size() == size) {
                // No progress means a cycle or a dependency that cannot be met, so the returned
                // Optional is never empty.
                throw new RuntimeException(I18n.getCaption("join.circularity"));
            }
        }
        return Optional.of(ordered);
    }

    private void orderTables(List<TableJoin> joins, Set<Integer> done) {
        for (TableJoin tj : joins) {

            if (done.contains(tj.index)) { // already done
                continue;
            }

            int joinId = tj.joinId;

            if (joinId < 0 || done.contains(joinId)) {
                // ok join is independent of other table
                // or its dependency has already been processed
                ordered.add(tj);
                done.add(tj.index);
            }
        }
    }

    public static class TableJoin {

        private int index;

        private Join join;

        private int joinId;

        public TableJoin(int index, Join join) {
            this.index = index;
            this.join = join;
            // The value is -1 when there is no left expression, which marks the join as
            // independent.
            joinId = join.getLeft() != null ? join.getLeft().getJoinIdentifier() : -1;
        }

        public int getIndex() {
            return index;
        }

        public Join getJoin() {
            return join;
        }

        public int getJoinId() {
            return joinId;
        }
    }
}
