/*
 * Writes virtual table rows to Parquet through ParWriter, one column per non-calculated field.
 * Date and timestamp columns are declared as strings in the file schema. Rows hold raw long and
 * double values. The size passed to trySplit counts 8 bytes per number plus the string length, and
 * it is checked before each row is written.
 */
package io.lornelix.export.storage;

import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.collection.Str;
import io.lornelix.file.parquet.ParWriter;
import io.lornelix.tree.Line;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.ValStr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ParquetExportStorage extends ExportStorage {

	/**
	 * Only its name is used, as the schema name for every split file.
	 */
	private final VTable table;
	/**
	 * Kept parallel to references; each split's schema is built from it in initWriter.
	 */
	private final List<Field> fields = new ArrayList<>();
	private ParWriter writer;

	public ParquetExportStorage(VTable table, Table useIndex) {
		this.table = table;

		for (Field field : table.fields) {
			if (field.calcSource == null) {
				Field indexField = useIndex.getField(field);
				references.add(new RefTree(table, indexField));
				fields.add(typeToParquet(indexField.clone()));
			}
		}
	}

	@Override
	public ExportType getType() {
		return ExportType.PARQUET;
	}

	@Override
	protected void initWriter(String outputPath) throws IOException {
		writer = new ParWriter(outputPath, table.getName(), fields.toArray(new Field[0]));
	}

	@Override
	public void write(Line line, int irow) throws IOException {

		Object[] parquetLine = new Object[references.size()];
		long currentSize = 0;
		for (int i = 0; i < references.size(); i++) {
			RefTree refTree = references.get(i);
			switch (refTree.getType()) {
			case LONG:
				// Unlike CSV, Long.MIN_VALUE and NaN are written as they are, not blanked.
				parquetLine[i] = refTree.evalLong(line);
				currentSize += Long.BYTES;
				break;
			case DOUBLE:
				parquetLine[i] = refTree.evalDouble(line);
				currentSize += Double.BYTES;
				break;
			case STRING:
				Str str = refTree.evalStr(line);
				String strLine = str == null ? ValStr.NULL_STRING : str.toString();
				parquetLine[i] = strLine;
				currentSize += strLine.length();
				break;
			}
		}

		trySplit(currentSize);
		writer.write(parquetLine);
	}

	/**
	 * Also called by createNewPartitionSplit to end the previous split before the next one opens.
	 */
	@Override
	public void close() throws IOException {
		if (writer != null) {
			writer.close();
		}
	}

	/**
	 * Other types are returned unchanged. Dates and timestamps get a clone retyped as STRING,
	 * leaving the argument unmodified.
	 */
	public Field typeToParquet(Field fi) {
		if (fi.type != Field.Type.DATE && fi.type != Field.Type.TIMESTAMP) {
			return fi;
		}
		Field res = fi.clone();
		res.type = Field.Type.STRING;
		return res;
	}
}
