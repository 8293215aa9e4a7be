/*
 * Runs the node side of the integrity check on a worker pool. It reports the tables its schemas
 * list as not correctly loaded and the results of each virtual table's own integrity validation.
 * It sends these to the master in chunks of at most 100 reports. For dimension tables it also
 * reports the node's row count, which the master compares across nodes. One end message follows
 * once all chunks have been sent.
 */
package io.lornelix.server.operation.integrity_check;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.i18n.I18n;
import io.lornelix.server.Cluster;
import io.lornelix.server.NodeServer;
import io.lornelix.server.events.TableIntegrityReport;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.TableIntegrityCheckChunkResponse;
import io.lornelix.server.net.message.TableIntegrityCheckEndResponse;
import io.lornelix.server.net.message.TableIntegrityCheckRequest;
import io.lornelix.validation.FailureReason;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.ListUtils;

public class TableIntegrityCheckNodeOperation {

	private static final int MAX_TABLES_PER_MESSAGE = 100;

	@NetMessageHandler
	public static void execute(int masterNodeId, TableIntegrityCheckRequest request) {
		NodeServer.executeOnPool(() -> doExecute(masterNodeId, request));
	}

	private static void doExecute(int masterNodeId, TableIntegrityCheckRequest request) {
		// Failed-load chunks go before validation chunks, and the end message only after both.
		sendNotCorrectlyLoadedTables(masterNodeId, request.getRequestUniqueId());
		sendCorrectlyLoadedTables(masterNodeId, request.getRequestUniqueId());

		TableIntegrityCheckEndResponse response = TableIntegrityCheckEndResponse.newBuilder()
				.setRequestUniqueId(request.getRequestUniqueId())
				.build();
		NetworkService.instance().sendToNode(masterNodeId, response);
	}

	private static void sendNotCorrectlyLoadedTables(int masterNodeId, int requestId) {
		List<TableIntegrityCheckChunkResponse.Report> allReports = Schemas.getAll()
				.stream()
				.flatMap(TableIntegrityCheckNodeOperation::findNotCorrectlyLoadedTables)
				.collect(Collectors.toList());

		// No chunk is sent when there is nothing to report. Partitioning 250 reports gives
		// messages of 100, 100 and 50.
		if (!allReports.isEmpty()) {
			ListUtils.partition(allReports, MAX_TABLES_PER_MESSAGE)
					.stream()
					.map(reports -> buildResponse(requestId, reports))
					.forEach(response -> NetworkService.instance().sendToNode(masterNodeId, response));
		}
	}

	private static void sendCorrectlyLoadedTables(int masterNodeId, int requestId) {
		List<TableIntegrityReport> allReports = new ArrayList<>();
		for (VTable table : Schemas.getVTables()) {
			allReports.addAll(table.validateIntegrity());
			// The row-count report is produced only for a dimension table with no failure reason
			// on a cluster with more than one running node, since a single node has nothing to
			// compare against.
			if (table.isDimensionTable()
					&& !table.hasFailureReason()
					&& Cluster.getInstance().getNodes().getRunningNodeCount() > 1) {
				Table mainIndex = table.getMain();
				// A missing or unloaded main index gives no row-count report. The report's empty
				// error message is what makes the master treat it as a count rather than an error.
				if (mainIndex != null && mainIndex.hasFlag(Table.Flag.LOADED)) {
					allReports.add(new TableIntegrityReport(
							table,
							mainIndex.getName(),
							"",
							table.getMemory().getNodeRowCount(),
							mainIndex.getCount()));
				}
			}
		}
		if (!allReports.isEmpty()) {
			ListUtils.partition(allReports, MAX_TABLES_PER_MESSAGE)
					.stream()
					.map(reports -> createResponse(requestId, reports))
					.forEach(response -> NetworkService.instance().sendToNode(masterNodeId, response));
		}
	}

	private static Stream<TableIntegrityCheckChunkResponse.Report> findNotCorrectlyLoadedTables(Schema schema) {
		return schema.getNotCorrectlyLoadedTables()
				.entrySet()
				.stream()
				.map(entry -> {
					String tableName = entry.getKey();
					FailureReason failureReason = entry.getValue();
					// Failed-load reports have an empty index name, trigger 1 and threshold 0, and
					// their message is the localized caption for the failure reason.
					return TableIntegrityCheckChunkResponse.Report.newBuilder()
							.setSchemaName(schema.getName())
							.setTableName(tableName)
							.setIndexName("")
							.setErrorMessage(I18n.getCaption(failureReason.getMessage()))
							.setTrigger(1)
							.setThreshold(0)
							.build();
				});
	}

	private static TableIntegrityCheckChunkResponse createResponse(int requestId, Collection<TableIntegrityReport> integrityReports) {
		// Null index names and messages become empty strings because protobuf string setters
		// reject null. The master reads an empty message as no error.
		Collection<TableIntegrityCheckChunkResponse.Report> reports = integrityReports.stream()
				.map(report -> TableIntegrityCheckChunkResponse.Report.newBuilder()
						.setSchemaName(report.getSchemaName())
						.setTableName(report.getTableName())
						.setIndexName(null == report.getIndexName() ? "" : report.getIndexName())
						.setErrorMessage(null == report.getErrorMessage() ? "" : report.getErrorMessage())
						.setTrigger(report.getTrigger())
						.setThreshold(report.getThreshold())
						.build())
				.collect(Collectors.toList());
		return buildResponse(requestId, reports);
	}

	private static TableIntegrityCheckChunkResponse buildResponse(int requestId, Collection<TableIntegrityCheckChunkResponse.Report> reports) {
		return TableIntegrityCheckChunkResponse.newBuilder()
				.setRequestUniqueId(requestId)
				.addAllReports(reports)
				.build();
	}
}
