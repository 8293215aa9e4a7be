/*
 * Applies each merger in list order, feeding each one the previous merger's output; an empty chain
 * returns the proposals unchanged.
 */
package io.lornelix.admin;

import java.util.List;

class ChainIndexMerger implements IndexMerger {
    private final List<IndexMerger> indexMergers;

    ChainIndexMerger(List<IndexMerger> indexMergers) {
        this.indexMergers = indexMergers;
    }

    @Override
    public List<AbstractReq> merge(List<AbstractReq> proposals, CardinalityComputer cardinalityComputer) {
        List<AbstractReq> mergeResult = proposals;
        for (IndexMerger indexMerger : indexMergers) {
            mergeResult = indexMerger.merge(mergeResult, cardinalityComputer);
        }
        return mergeResult;
    }
}
