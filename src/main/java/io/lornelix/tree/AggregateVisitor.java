/*
 * Detects whether a parsed SQL tree contains an AggregateNode: visit sets a flag on the first one
 * seen, after which stopTraversal and skipChildren both return true and the walk ends. Children
 * are visited before their parent, and the flag is never reset, so one instance serves one
 * traversal.
 */
package io.lornelix.tree;

import com.foundationdb.sql.StandardException;
import com.foundationdb.sql.parser.AggregateNode;
import com.foundationdb.sql.parser.Visitable;
import com.foundationdb.sql.parser.Visitor;

public class AggregateVisitor implements Visitor {
    private boolean aggregateFound = false;

    public boolean isAggregateFound() {
        return aggregateFound;
    }

    @Override
    public Visitable visit(Visitable node) throws StandardException {
        if (node instanceof AggregateNode)
            aggregateFound = true;
        return node;
    }

    @Override
    public boolean visitChildrenFirst(Visitable node) {
        return true;
    }

    @Override
    public boolean stopTraversal() {
        return aggregateFound;
    }

    @Override
    public boolean skipChildren(Visitable node) throws StandardException {
        return aggregateFound;
    }
}
