/*
 * Runs show dictionaries on the master. It registers a context on the request, sends the request
 * to one node or to all nodes, and blocks until each addressed node has finished. The handlers
 * below run as responses arrive: chunks add rows, and a summary adds the node's total and marks
 * that node finished. Output is an optional grand-total row, then each node's rows in ascending
 * node-id order.
 */
package io.lornelix.server.operation.show_dictionaries;

import io.lornelix.server.Request;
import io.lornelix.server.RequestIdentifier;
import io.lornelix.server.events.QueryInfo;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.RequestNetMessageHandler;
import io.lornelix.server.net.message.ShowDictionariesChunkResponse;
import io.lornelix.server.net.message.ShowDictionariesRequest;
import io.lornelix.server.net.message.ShowDictionariesSummaryResponse;
import io.lornelix.server.net.utils.ChannelFutureUtils;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.util.Map;

public class ShowDictionariesMasterOperation {

  public static void execute(Request request) throws IOException {
    ShowDictionariesContext showDictionaries = new ShowDictionariesContext();
    request.setAttribute(ShowDictionariesContext.ATTRIBUTE_KEY, showDictionaries);
    request.getSql().setOperation(SQL.Operation.SHOW_DICTIONARIES);

    int nodeCount = sendDictionariesRequest(request);
    // One submitted task per node the request was sent to; each summary response finishes one of
    // them through RequestIdentifier.finish.
    request.getInfos().addSubmittedTask(nodeCount);
    request.waitFinished();

    // A grand total is added only when more than one node was addressed, e.g. "all" on a
    // three-node cluster; with a single node, its own summary row already holds the totals.
    appendResults(request, showDictionaries, 1 < nodeCount);
    // Removing the attribute makes any late response find no context and be dropped.
    request.removeAttribute(ShowDictionariesContext.ATTRIBUTE_KEY);
  }

  private static int sendDictionariesRequest(Request request) {
    ShowDictionariesRequest dictionariesRequest = buildMessage(request);
    SQL sql = request.getSql();

    // "all", in any case, broadcasts; any other value is parsed as a node id, and a non-numeric
    // value throws NumberFormatException.
    if ("all".equalsIgnoreCase(sql.getShowOpLike())) {
      return NetworkService.instance()
          .sendToAllNodes(dictionariesRequest, ChannelFutureUtils.doOnError(request::finish));
    } else {
      int nodeId = Integer.parseInt(sql.getShowOpLike());
      return NetworkService.instance().sendToNode(nodeId, dictionariesRequest,
          ChannelFutureUtils.doOnError(request::finish));
    }
  }

  private static ShowDictionariesRequest buildMessage(Request request) {
    QueryInfo info = request.getInfos();
    SQL sql = request.getSql();

    ShowDictionariesRequest.Builder builder = ShowDictionariesRequest.newBuilder()
        .setRequestUniqueId(info.getUniqueId())
        .setUser(sql.getUser())
        .setBypassPrivileges(request.bypassPrivileges());
    // The table name is set only when the statement names a virtual table; otherwise the field
    // stays unset.
    if (null != sql.getVTable()) {
      builder.setTableName(sql.getVTable().getFullName());
    }

    return builder.build();
  }

  private static void appendResults(Request request, ShowDictionariesContext showDictionaries,
                                    boolean addTotal) {
    if (addTotal) {
      request.appendResults(showDictionaries.computeTotalForAllNodes());
    }
    // Sorting by node id gives a fixed order whatever order the responses arrived in.
    showDictionaries.results().entrySet().stream()
        .sorted(Map.Entry.comparingByKey())
        .map(Map.Entry::getValue)
        .forEach(request::appendResults);
  }

  @RequestNetMessageHandler
  public static void onShowDictionariesChunkResponse(int nodeId, Request request,
                                                     ShowDictionariesChunkResponse showDictionariesChunkResponse) {
    request.<ShowDictionariesContext>getAttribute(ShowDictionariesContext.ATTRIBUTE_KEY)
        .ifPresent(showDictionaries -> showDictionaries.addChunkResponse(nodeId, showDictionariesChunkResponse));
  }

  @RequestNetMessageHandler
  public static void onShowDictionariesSummaryResponse(int nodeId, Request request,
                                                       ShowDictionariesSummaryResponse showDictionariesSummaryResponse) {
    request.<ShowDictionariesContext>getAttribute(ShowDictionariesContext.ATTRIBUTE_KEY)
        .ifPresent(showDictionaries -> showDictionaries
            .addSummaryResponse(nodeId, showDictionariesSummaryResponse));

    // The summary is the last message a node sends, so the node is finished only after its totals
    // are stored.
    RequestIdentifier.finish(request, nodeId);
  }
}
