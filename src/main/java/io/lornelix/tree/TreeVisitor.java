/*
 * Visitor with empty default hooks for operator, reference, aggregate and function nodes.
 */
package io.lornelix.tree;

public abstract class TreeVisitor {

    public void visit(OpTree tree) {

    }

    public void visit(RefTree tree) {

    }

    public void visit(RefAgg tree) {

    }

    public void visit(FuncTree tree) {

    }
}
