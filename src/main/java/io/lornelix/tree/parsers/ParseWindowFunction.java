/*
 * Fills the WindowFunctionTree passed in from a parsed SQL window-function node and returns that
 * same object. The function-node overload parses an aggregate's operand into the tree's ops, casts
 * the node's window to a WindowDefinitionNode and hands it to the definition overload. That
 * overload appends the partition-by expressions, then the order-by expressions together with their
 * sort directions. Every sub-expression is parsed through parser.parseExpression in the GENERAL
 * context.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;
import com.foundationdb.sql.parser.AggregateWindowFunctionNode;
import com.foundationdb.sql.parser.OrderByList;
import com.foundationdb.sql.parser.PartitionByColumn;
import com.foundationdb.sql.parser.WindowDefinitionNode;
import com.foundationdb.sql.parser.WindowFunctionNode;

import io.lornelix.tree.Parser;
import io.lornelix.tree.Tree;
import io.lornelix.tree.func.delegation.WindowFunctionTree;

public class ParseWindowFunction {

    public static WindowFunctionTree parse(Parser parser,
                                           WindowFunctionTree windowTree,
                                           WindowFunctionNode functionNode) throws StandardException {
        // Only aggregate window functions carry an operand, so for any other window function node
        // the tree's ops are not set here.
        if (functionNode instanceof AggregateWindowFunctionNode) {
            AggregateWindowFunctionNode aggregateWindowFunctionNode = (AggregateWindowFunctionNode) functionNode;
            Tree tree = parser.parseExpression(aggregateWindowFunctionNode.getAggregateFunction().getOperand(), Parser.ParseContext.GENERAL);
            windowTree.setOps(tree);
        }

        // The cast assumes the window is a full definition node; any other window node type throws
        // ClassCastException.
        WindowDefinitionNode node = (WindowDefinitionNode) functionNode.getWindow();
        return ParseWindowFunction.parse(parser, windowTree, node);
    }

    public static WindowFunctionTree parse(Parser parser,
                                           WindowFunctionTree windowTree,
                                           WindowDefinitionNode node) throws StandardException {

        if (node.getPartitionByList() != null) {
            for (PartitionByColumn column : node.getPartitionByList()) {
                Tree tree = parser.parseExpression(column.getColumnExpression(), Parser.ParseContext.GENERAL);
                windowTree.getPartitionByColumns().add(tree);
            }
        }
        if (node.getOrderByList() != null) {
            OrderByList orderByList = node.getOrderByList();
            // The direction array is sized to the order-by list, so slot i matches the i-th
            // expression appended to getOrderByColumns as long as that list starts empty.
            windowTree.setOrderByDirection(new boolean[orderByList.size()]);
            for (int i = 0; i < orderByList.size(); i++) {
                Tree tree = parser.parseExpression(orderByList.getOrderByColumn(i).getExpression(), Parser.ParseContext.GENERAL);
                windowTree.getOrderByColumns().add(tree);
                // true means ascending, so "ORDER BY a DESC, b" yields the directions {false,
                // true}.
                windowTree.getOrderByDirection()[i] = orderByList.getOrderByColumn(i).isAscending();
            }
        }
        return windowTree;
    }
}
