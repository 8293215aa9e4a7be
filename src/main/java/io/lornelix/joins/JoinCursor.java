package io.lornelix.joins;

import io.lornelix.Table;
import io.lornelix.tree.Join;

import java.util.HashMap;
import java.util.Map;

/**
 * JoinCursor is a class that storing the row results of joins and allowing to
 * loop on each row.
 *
 * Rows are stored as integers pointing to records associated to some tables.
 *
 */
class JoinCursor {

    /**
     * Maps a join position to the join it depends on. Dependent joins have no cursor of their own
     * and read the cursor of their root.
     */
    private final Map<Integer, Integer> dependencies;
    private int[] cursors;
    private Table.JoinRow[] jrows;
    private boolean done;

    public JoinCursor() {
        this.done = false;
        this.dependencies = new HashMap<>();
    }

    public long getMemorySize() {
        if (this.jrows == null) {
            return 0;
        }
        long size = 0;
        for (Table.JoinRow jr : this.jrows) {
            size += jr != null ? jr.getBufferSize() : 0;
        }
        // Buffers hold ints, so their sizes are converted to bytes at 4 bytes each.
        return size * 4;
    }

    public void setDependencies(Join[] joins) {
        if (joins == null) {
            return;
        }
        int joinId;
        for (int n = 0; n < joins.length; n++) {
            Join join = joins[n];
            joinId = join.getLeft() != null ? join.getLeft().getJoinIdentifier() : -1;
            if (joinId >= 0) {
                dependencies.put(n, joinId);
            }
        }
    }

    public void setRows(Table.JoinRow[] jrows) {
        this.jrows = jrows;
        this.cursors = new int[jrows.length];
        for (int i = 0; i < cursors.length; i++) {
            if (dependencies.get(i) != null) {
                // Integer.MIN_VALUE marks a dependent join: next never advances it, and getY
                // redirects it to its root.
                cursors[i] = Integer.MIN_VALUE;
            } else {
                cursors[i] = 0;
            }
        }
        done = false;
    }

    /**
     * Method that finds the row associated to a join index.
     *
     * @param i join index
     * @return the cursor position of the root join this index depends on
     */
    public int getY(int i) {
        Integer yDep;
        // Follows the chain to the root join, whose position also indexes the dependent buffers,
        // because they are aligned pair for pair.
        while ((yDep = dependencies.get(i)) != null) {
            i = yDep;
        }
        return yDep != null ? cursors[yDep] : cursors[i];
    }

    public void next() {
        // Works like an odometer. The last root advances fastest, one pair (2 ints) at a time,
        // wraps to 0 and carries to the previous one. Two roots of 2 pairs each give 4
        // combinations before done.
        for (int i = cursors.length - 1; i >= 0; i--) {
            if (cursors[i] != Integer.MIN_VALUE) {
                cursors[i] += 2;
                if (jrows[i] != null && cursors[i] < jrows[i].size) {
                    return;
                }
                cursors[i] = 0;
            }
        }
        done = true;
    }

    public boolean hasNext() {
        return !done;
    }
}
