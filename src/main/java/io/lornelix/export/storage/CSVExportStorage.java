/*
 * Writes virtual table rows to gzip-compressed CSV files, one column per non-calculated field,
 * resolved through the index table. The base class opens each split file through initWriter. write
 * turns every value into text and passes the total text length to trySplit, which may switch to a
 * new file, before the row is written.
 */
package io.lornelix.export.storage;

import au.com.bytecode.opencsv.CSVWriter;

import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.collection.Str;
import io.lornelix.file.IO;
import io.lornelix.tree.Line;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.ValStr;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPOutputStream;

import spark.utils.StringUtils;

public class CSVExportStorage extends ExportStorage {

	private CSVWriter writer;
	private String customSeparator;

	/**
	 * Fields with a calcSource are skipped, so computed columns are not exported. The order of
	 * references sets the CSV column order.
	 */
	@SuppressWarnings("resource")
	public CSVExportStorage(VTable table, Table useIndex, String customSeparator) {

		for (Field field : table.fields) {
			if (field.calcSource == null) {
				Field indexField = useIndex.getField(field);
				references.add(new RefTree(table, indexField));
			}
		}
		this.customSeparator = customSeparator;
	}

	/**
	 * A non-empty custom separator overrides the type's default ",".
	 */
	@Override
	public String getSeparator() {
		return StringUtils.isNotEmpty(customSeparator) 
				? customSeparator 
				: getType().getSeparator();
	}

	@Override
	public ExportType getType() {
		return ExportType.CSV;
	}

	@Override
	protected void initWriter(String outputPath) throws IOException {
		// Only the first character is used; for example "||" gives '|'.
		char separator = !getSeparator().isEmpty() ? getSeparator().charAt(0) : ExportType.CSV.getSeparator().charAt(0);
		writer = new CSVWriter(new OutputStreamWriter(new GZIPOutputStream(IO.getOutputStream(outputPath, false))), separator);
	}

	@Override
	public void write(Line line, int irow) throws IOException {
		String[] csvLine = new String[references.size()];
		// The size counts characters of uncompressed text, not compressed bytes written.
		long currentSize = 0;
		for (int i = 0; i < references.size(); i++) {
			RefTree refTree = references.get(i);
			switch (refTree.getType()) {
			case LONG:
				long longVal = refTree.evalLong(line);
				// Long.MIN_VALUE is written as an empty field, as is NaN below. A null string
				// becomes ValStr.NULL_STRING.
				csvLine[i] = longVal == Long.MIN_VALUE ? "" : Long.toString(longVal);
				currentSize += csvLine[i].length();
				break;
			case DOUBLE:
				double doubleVal = refTree.evalDouble(line);
				csvLine[i] = Double.isNaN(doubleVal) ? "" : Double.toString(doubleVal);
				currentSize += csvLine[i].length();
				break;
			case STRING:
				Str str = refTree.evalStr(line);
				csvLine[i] = str == null ? ValStr.NULL_STRING : str.toString();
				currentSize += csvLine[i].length();
				break;
			}

		}
		// Splitting before writeNext places the row in the new file when the limit is crossed.
		trySplit(currentSize);
		writer.writeNext(csvLine);
	}

	@Override
	public void close() throws IOException {
		if (writer != null) {
			writer.flush();
			writer.close();
			// checkError reports a write failure that was recorded but not thrown during flush or
			// close.
			if (writer.checkError()) {
				throw new IOException("An error occurs during a write");
			}
		}
	}

}
