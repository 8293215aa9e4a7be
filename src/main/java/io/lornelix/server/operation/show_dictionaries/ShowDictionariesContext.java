/*
 * Collects the rows of a show-dictionaries request as chunk and summary responses arrive from
 * nodes, and keeps running totals across the cluster. Rows are grouped by node id in synchronized
 * lists inside a concurrent map, because responses can be handled on different threads. Each
 * node's summary row is put at the head of that node's list. The master reads results() and
 * computeTotalForAllNodes() only after every addressed node has finished.
 */
package io.lornelix.server.operation.show_dictionaries;

import io.lornelix.server.net.message.ShowDictionariesChunkResponse;
import io.lornelix.server.net.message.ShowDictionariesSummaryResponse;
import io.lornelix.server.operation.ShowHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

class ShowDictionariesContext {

  /**
   * Key under which the context is stored as a request attribute; the response handlers look it up
   * with this key.
   */
  static final String ATTRIBUTE_KEY = ShowDictionariesContext.class.getCanonicalName();

  private final Map<Integer, List<Object[]>> results = new ConcurrentHashMap<>();

  private final AtomicLong globalTotalElementCount = new AtomicLong();
  private final AtomicLong globalTotalMemorySize = new AtomicLong();

  /**
   * Creates a node's row list on first use; computeIfAbsent on the concurrent map makes two
   * concurrent responses for the same node share one list.
   */
  private List<Object[]> result(int nodeId) {
    return results.computeIfAbsent(nodeId, k -> Collections.synchronizedList(new ArrayList<>()));
  }

  Map<Integer, List<Object[]>> results() {
    return results;
  }

  void addChunkResponse(int nodeId, ShowDictionariesChunkResponse showDictionariesChunkResponse) {
    List<Object[]> results = result(nodeId);
    String nodeTitle = ShowHelper.nodeTitle(nodeId);
    showDictionariesChunkResponse.getDictionariesList().stream()
        .map(dictionaryInfo -> buildResultLine(nodeTitle, dictionaryInfo))
        .forEach(results::add);
  }

  private static Object[] buildResultLine(String nodeTitle,
                                          ShowDictionariesChunkResponse.DictionaryInfo dictionaryInfo) {
    // Seven columns: node, schema, table, field, element count, memory size, loaded. Summary and
    // total rows use the same layout.
    return new Object[]{nodeTitle,
        dictionaryInfo.getSchemaName(),
        dictionaryInfo.getTableName(),
        dictionaryInfo.getFieldName(),
        dictionaryInfo.getElementCount(),
        dictionaryInfo.getMemorySize(),
        dictionaryInfo.getLoaded()};
  }

  public void addSummaryResponse(int nodeId,
                                 ShowDictionariesSummaryResponse showDictionariesSummaryResponse) {
    globalTotalElementCount.addAndGet(showDictionariesSummaryResponse.getTotalElementCount());
    globalTotalMemorySize.addAndGet(showDictionariesSummaryResponse.getTotalMemorySize());

    String totalForNode = ShowHelper.totalForOneNode(nodeId);
    // A node summary fills its text columns with the node-total label and carries numbers only at
    // indexes 4 and 5.
    Object[] summary = {totalForNode, totalForNode, totalForNode, totalForNode,
        showDictionariesSummaryResponse.getTotalElementCount(),
        showDictionariesSummaryResponse.getTotalMemorySize(), totalForNode};

    // The node summary line comes first among that node's lines
    result(nodeId).add(0, summary);
  }

  Object[] computeTotalForAllNodes() {
    Object[] total = new Object[7];
    // The label is built from the number of nodes that sent any response, e.g. three responding
    // nodes give totalForAllNodes(3); only indexes 4 and 5 are then replaced by the sums.
    Arrays.fill(total, ShowHelper.totalForAllNodes(results().size()));
    total[4] = globalTotalElementCount.get();
    total[5] = globalTotalMemorySize.get();
    return total;
  }
}
