/*
 * Answers a show-dictionaries request on a node. On a pool thread it looks up the virtual tables
 * the user may see, sends their dictionary details in chunks of up to ten tables, then sends one
 * summary with the totals. A new instance is made per request, because its two counters grow as
 * each dictionary entry is built and are read once all chunks are built. Every message goes back
 * to the requesting node, tagged with the request's unique id.
 */
package io.lornelix.server.operation.show_dictionaries;

import io.lornelix.Dictionary;
import io.lornelix.Field;
import io.lornelix.Index;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.monitor.services.memory.ShowCommandsHelper;
import io.lornelix.server.NodeServer;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.ShowDictionariesChunkResponse;
import io.lornelix.server.net.message.ShowDictionariesRequest;
import io.lornelix.server.net.message.ShowDictionariesSummaryResponse;
import io.lornelix.tree.SQL;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.apache.commons.collections4.ListUtils;

public class ShowDictionariesNodeOperation {

  /**
   * For example, 25 tables are sent as chunks of 10, 10 and 5.
   */
  private static final int MAX_VTABLES_PER_MESSAGE = 10;

  /**
   * Counters for one request only; they are read when the summary is built.
   */
  private long totalElementCount = 0L;
  private long totalMemorySize = 0L;

  private ShowDictionariesNodeOperation() {
  }

  @NetMessageHandler
  public static void execute(int nodeId, ShowDictionariesRequest request) {
    // Table lookup and message building run on the pool rather than on the thread that delivered
    // the message.
    NodeServer.executeOnPool(() -> {
      List<VTable> allVTables = ShowCommandsHelper.getTables(SQL.Operation.SHOW_DICTIONARIES,
          request.getUser(), request.getTableName(), request.getBypassPrivileges());
      new ShowDictionariesNodeOperation().execute(nodeId, request.getRequestUniqueId(), allVTables);
    });
  }

  private void execute(int nodeId, int requestId, List<VTable> allVTables) {
    // Each chunk is built and sent before the next, so the counters are complete when the summary
    // is built afterwards; with no tables, no chunk is sent and the summary carries zeros.
    ListUtils.partition(allVTables, MAX_VTABLES_PER_MESSAGE).stream()
        .map(vTables -> buildShowDictionariesChunkResponse(requestId, vTables))
        .forEach(response -> NetworkService.instance().sendToNode(nodeId, response));

    NetworkService.instance().sendToNode(nodeId, buildShowDictionariesSummaryResponse(requestId));
  }

  private ShowDictionariesChunkResponse buildShowDictionariesChunkResponse(int requestId,
                                                                           List<VTable> vTables) {
    ShowDictionariesChunkResponse.Builder builder = ShowDictionariesChunkResponse.newBuilder()
        .setRequestUniqueId(requestId);
    vTables.stream().flatMap(this::buildDictionaryInfoForVTable)
        .forEach(builder::addDictionaries);
    return builder.build();
  }

  private Stream<ShowDictionariesChunkResponse.DictionaryInfo> buildDictionaryInfoForVTable(VTable vTable) {
    return retrieveExpressions(vTable).entrySet().stream()
        .map(entry -> buildDictionaryInfo(vTable, entry.getKey(), entry.getValue()));
  }

  private ShowDictionariesChunkResponse.DictionaryInfo buildDictionaryInfo(VTable vTable, String name,
                                                                           String dictionaryName) {
    // When no dictionary is found under that name, the entry carries only the names, and the
    // totals are left unchanged.
    Dictionary dictionary = vTable.getDictionaries().getDico(dictionaryName);
    ShowDictionariesChunkResponse.DictionaryInfo.Builder builder =
        ShowDictionariesChunkResponse.DictionaryInfo.newBuilder()
            .setSchemaName(vTable.getSchema().getName())
            .setTableName(vTable.getName())
            .setFieldName(name);
    if (null != dictionary) {
      builder.setElementCount(dictionary.getWordCount())
          .setMemorySize(dictionary.getMemorySize())
          .setLoaded(dictionary.isLoaded());
      totalElementCount += dictionary.getWordCount();
      totalMemorySize += dictionary.getMemorySize();
    }
    return builder.build();
  }

  private static Map<String, String> retrieveExpressions(VTable vTable) {
    // Views yield no entries.
    if (vTable.isView()) {
      return Collections.emptyMap();
    }
    // The TreeMap sorts entries by name and keeps one value per name, so a name seen again in a
    // later table overwrites the earlier value.
    Map<String, String> expressions = new TreeMap<>();
    // Prefix such as the quoted full name plus a dot, stripped from expression sources so they are
    // shown without the table qualifier.
    String quotedName = vTable.getQuotedFullName() + ".";

    for (Table table : vTable.getTables()) {
      Index[] indexes = table.getIndexes();
      if (indexes != null && indexes.length > 0) {
        // Only the first index's dictionaries are read; the i-th dictionary is paired with the
        // i-th dimension field, so the dimension array must be at least as long.
        Dictionary[] dictionaries = indexes[0].getDicos();

        for (int i = 0; i < dictionaries.length; i++) {
          Field dimField = table.getDimFieldArray()[i];
          String fieldName = dimField.getName();

          // An expression field is listed under its cleaned calculation source; its field name is
          // kept as the dictionary name.
          if (dimField.isExpression()) {
            String name = cleanName(dimField.getCalculationSource(), quotedName);

            expressions.put(name, fieldName);
          }
          else {
            expressions.put(fieldName, fieldName);
          }
        }

        // Count-distinct dictionaries are listed under their cleaned aggregate source, mapped to
        // the aggregate identifier; empty slots are skipped.
        for (int i = 0; i < table.getCountDistinctDictionariesCount(); i++) {
          Optional<Table.CountDistinctAggregate> cda = table.getCountDistinctDictionary(i);

          if (cda.isPresent()) {
            String aggSource = cleanName(table.getAggregateSource(i), quotedName);

            expressions.put(aggSource, cda.get().getIdentifier());
          }
        }
      }
    }
    return expressions;
  }

  private static String cleanName(String name, String strToRemove) {
    // replace removes every occurrence of the prefix, not only a leading one.
    return name.replace(strToRemove, "");
  }

  private ShowDictionariesSummaryResponse buildShowDictionariesSummaryResponse(int requestId) {
    return ShowDictionariesSummaryResponse.newBuilder()
        .setRequestUniqueId(requestId)
        .setTotalElementCount(totalElementCount)
        .setTotalMemorySize(totalMemorySize)
        .build();
  }
}
