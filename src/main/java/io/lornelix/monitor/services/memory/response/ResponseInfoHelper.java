/*
 * Turns the memory aggregator tree into the response objects of this package. A schema maps to a
 * SchemaInfo whose tables map to TableInfo, each holding IndexInfo and DictionaryInfo lists that
 * in turn hold NodeInfo entries, so one pass descends schema, table, index or dictionary, then
 * node. Sizes and counts are read from the aggregators' compute methods at conversion time. Two
 * separate builders make the flat largest-table and largest-index summaries.
 */
package io.lornelix.monitor.services.memory.response;

import io.lornelix.monitor.services.memory.aggregator.DictionaryAggregator;
import io.lornelix.monitor.services.memory.aggregator.IndexAggregator;
import io.lornelix.monitor.services.memory.aggregator.MemoryAggregator;
import io.lornelix.monitor.services.memory.aggregator.NodeAggregator;
import io.lornelix.monitor.services.memory.aggregator.SchemaAggregator;
import io.lornelix.monitor.services.memory.aggregator.TableAggregator;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ResponseInfoHelper {
	/**
	 * Static helpers only, so no instances can be created.
	 */
	private ResponseInfoHelper() {}
	
	public static Stream<SchemaInfo> buildSchemaInfoStream(MemoryAggregator memoryAggregator) {
		// The mapping is lazy: no SchemaInfo is built until the caller runs a terminal operation,
		// and the returned stream can be consumed only once.
		return memoryAggregator.schemas().stream().map(ResponseInfoHelper::toSchemaInfo);
	}
	
	private static SchemaInfo toSchemaInfo(SchemaAggregator schema) {
		List<TableInfo> tables = schema.tables().stream().map(ResponseInfoHelper::toTableInfo).collect(Collectors.<TableInfo>toList());
		
		return new SchemaInfo(schema.name(), schema.countTables(), schema.computeTotalSize(), schema.computeDictionariesSize(), schema.computeIndexesSize(), tables);
	}
	
	private static TableInfo toTableInfo(TableAggregator table) {
		List<IndexInfo> indexes = table.indexes().stream().map(ResponseInfoHelper::toIndexInfo).collect(Collectors.<IndexInfo>toList());
		List<DictionaryInfo> dictionaries = table.dictionaries().stream().map(ResponseInfoHelper::toDictionaryInfo).collect(Collectors.<DictionaryInfo>toList());
		
		// Arguments are positional longs; their order must match the TableInfo constructor
		// exactly, since a swap still compiles.
		return new TableInfo(table.name(), table.type(), table.computeTotalSize(), table.computeDictionariesSize(), table.computeIndexesSize(), table.computeBucketSize(),
				table.computeLoadedIndexes(), table.computeUnloadedIndexes(), table.computeOnErrorIndexes(), 
				table.computeLoadedDictionaries(), table.computeUnloadedDictionaries(), indexes, dictionaries);
	}
	
	private static IndexInfo toIndexInfo(IndexAggregator index) {
		List<NodeInfo> nodes = index.nodes().stream().map(ResponseInfoHelper::toNodeInfo).collect(Collectors.<NodeInfo>toList());
		
		return new IndexInfo(index.name(), index.computeSize(), index.computeCount(), index.loaded(), index.onError(), nodes);
	}
	
	private static DictionaryInfo toDictionaryInfo(DictionaryAggregator dictionary) {
		List<NodeInfo> nodes = dictionary.nodes().stream().map(ResponseInfoHelper::toNodeInfo).collect(Collectors.<NodeInfo>toList());
		
		return new DictionaryInfo(dictionary.name(), dictionary.computeSize(), dictionary.computeCount(), dictionary.loaded(), nodes);
	}
	
	private static NodeInfo toNodeInfo(NodeAggregator node) {
		return new NodeInfo(node.name(), node.size(), node.count(), node.bucketSize());
	}

	public static BiggestTableInfo buildBiggestTableInfo(TableAggregator table) {

		// Index and dictionary counts are the list sizes, not loaded counts.
		return new BiggestTableInfo(table.name(), table.schema(), table.indexes().size(), table.dictionaries().size(), table.computeTotalSize());
	}

	public static BiggestIndexInfo buildBiggestIndexInfo(IndexAggregator index) {

		// Passes count before size, matching the BiggestIndexInfo constructor.
		return new BiggestIndexInfo(index.name(), index.schema(), index.table(), index.computeCount(), index.computeSize());
	}
}
