/*
 * Collects the integrity reports that nodes stream back in chunks and turns them into result rows.
 * Each row holds schema, table, index, error message, threshold and trigger, and rows are sorted
 * by schema, table, then index. With fewer than two nodes the rows pass through as reported. With
 * more, error-free rows of dimension tables are compared across nodes and only mismatches are
 * kept.
 */
package io.lornelix.server.operation.integrity_check;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.i18n.I18n;
import io.lornelix.server.net.message.TableIntegrityCheckChunkResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TableIntegrityCheckContext {

	static final String ATTRIBUTE_KEY = TableIntegrityCheckContext.class.getName();
	private static final Comparator<Object[]> SCHEMA_COMPARATOR = Comparator.comparing(line -> (String) line[0]);
	private static final Comparator<Object[]> TABLE_COMPARATOR = Comparator.comparing(line -> (String) line[1]);
	private static final Comparator<Object[]> INDEX_COMPARATOR = Comparator.comparing(line -> (String) line[2]);
	private static final Comparator<Object[]> LINE_COMPARATOR = SCHEMA_COMPARATOR
			.thenComparing(TABLE_COMPARATOR)
			.thenComparing(INDEX_COMPARATOR);

	/**
	 * Chunk handlers can add rows concurrently, and iteration below locks the list explicitly, as
	 * a synchronized list requires.
	 */
	private final Collection<Object[]> results = Collections.synchronizedList(new ArrayList<>());

	void addChunkResponse(TableIntegrityCheckChunkResponse response) {
		response.getReportsList().forEach(this::addResult);
	}

	private void addResult(TableIntegrityCheckChunkResponse.Report report) {
		results.add(new Object[] {
				report.getSchemaName(),
				report.getTableName(),
				report.getIndexName(),
				report.getErrorMessage(),
				report.getThreshold(),
				report.getTrigger()
		});
	}

	List<Object[]> buildResults(int nodeCount) {
		if (2 > nodeCount) {
			return buildResultsOneNode();
		} else {
			return buildResultsManyNodes();
		}
	}

	private List<Object[]> buildResultsOneNode() {
		synchronized (results) {
			return results.stream()
					.sorted(LINE_COMPARATOR)
					.collect(Collectors.toList());
		}
	}

	private List<Object[]> buildResultsManyNodes() {
		List<Object[]> finalResultSet = new ArrayList<>();

		synchronized (results) {
			Map<VTable, Long> nbRowsByDimTable = new HashMap<>();
			for (Object[] result : results) {
				VTable vTable = Schemas.getVTable((String) result[0], (String) result[1]);
				boolean isDimensionTable = vTable != null && vTable.isDimensionTable();
				// An error-free dimension row carries a row count: its trigger column is compared
				// across nodes and the row itself is not output.
				if (isDimensionTable && (result[3] == null || ((String) result[3]).isEmpty())) {
					// a dimension table must report the same row count on every node
					long expectedRows = (Long) result[5];
					// Each row is compared with the first count seen for its table. For counts
					// 1000, 1000 and 998, the second matches and is dropped, while the third
					// yields one error row with 998 as threshold and 1000 as trigger.
					Long previous = nbRowsByDimTable.putIfAbsent(vTable, expectedRows);
					if ((previous != null) && (previous != expectedRows)) {
						String errorMessage = I18n.getCaption("table.dimension.incorrect-nb-rows");
						finalResultSet.add(new Object[] {result[0], result[1], result[2], errorMessage, expectedRows, previous});
					}
				} else {
					// Non-dimension rows and error rows, including those whose vTable is no longer found, pass
					// through unchanged.
					finalResultSet.add(result);
				}
			}
		}

		return finalResultSet.stream().sorted(LINE_COMPARATOR).collect(Collectors.toList());
	}
}
