/*
 * Runs FullDimensionFinder first and, if it finds no table, replaces it with a BucketFinder and
 * runs that instead. Before each run it copies its aggregates and right references to the
 * delegate, and on success it copies the delegate's aggregates back. needStore is answered by
 * whichever delegate is current.
 */
package io.lornelix.tree.find;

import com.foundationdb.sql.StandardException;

import io.lornelix.Table;
import io.lornelix.tree.Parser;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.SQL;
import io.lornelix.tree.parsers.ParseJoin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class IndexFinder extends AbstractIndexFinder {

    private AbstractIndexFinder finder;

    public IndexFinder(Parser parser, List<RefTree> vrefLeft) {
        super(parser, vrefLeft);
        // The short form gives the delegate a copy of vrefLeft, so the delegate's rewrite of that
        // list does not reach the caller; the long form shares the list.
        finder = new FullDimensionFinder(parser, new ArrayList<>(vrefLeft));
    }

    public IndexFinder(Parser parser, List<RefTree> vrefLeft, List<RefTree> vrefRight,
                        List<RefTree> vrefWhere, List<RefTree> joinRefs, ParseJoin joinParser) {
        super(parser, vrefLeft, vrefRight, vrefWhere, joinRefs, joinParser);
        finder = new FullDimensionFinder(parser, vrefLeft, vrefRight, vrefWhere, joinRefs, joinParser);
    }

    @Override
    public boolean needStore() {
        return finder.needStore();
    }

    @Override
    public Table find(List<Table> tables, Set<RefTree> vrefSelect) throws StandardException {
        Table table = doFind(tables, vrefSelect);
        if (table != null) {
            copyReferencesFromFinder();
        }
        return table;
    }

    @Override
    protected Table doFind(List<Table> tables, Set<RefTree> vrefSelect) throws StandardException {
        copyReferencesToFinder();

        tables = new ArrayList<>(tables);
        // Tables in error or being committed are removed from a copy, leaving the caller's list
        // untouched.
        tables.removeIf(table -> table.hasFlag(Table.Flag.ON_ERROR) || table.hasFlag(Table.Flag.TABLE_COMMITING));
        if (tables.isEmpty()) {
            return null;
        }
        Table table = finder.find(tables, vrefSelect);
        if (table != null) {
            return table;
        }
        // The replacement is permanent, so later calls and needStore use the bucket finder, whose
        // find throws when nothing matches unless the virtual table is external.
        finder = createBucketFinder();
        copyReferencesToFinder();
        return finder.find(tables, vrefSelect);
    }

    private void copyReferencesToFinder() {
        // Passes fresh copies, so columns that decomposeAggregates appends in the delegate never
        // reach this object's vrefRight.
        finder.haggregates = new HashMap<>(haggregates);
        finder.vrefRight = new ArrayList<>(vrefRight);
    }

    private void copyReferencesFromFinder() {
        haggregates.clear();
        haggregates.putAll(finder.haggregates);
    }

    private AbstractIndexFinder createBucketFinder() {
        // Index creation uses the short form, which has no join matching and no where-clause
        // weighting.
        if (sql.operation == SQL.Operation.ADD_INDEX) {
            return new BucketFinder(parser, vrefLeft);
        }
        return new BucketFinder(parser, vrefLeft, vrefRight, whereRefs, joinRefs, joinParser);
    }
}
