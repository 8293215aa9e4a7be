/*
 * Picks the storage class for an export type. CSV receives the custom separator, while Parquet
 * ignores it. Any other type throws UnsupportedOperationException.
 */
package io.lornelix.export.storage;

import io.lornelix.Table;
import io.lornelix.VTable;

public class ExportFactory {

	public static ExportStorage create(ExportType type, String customSeparator, VTable vTable, Table table) {
		if (type == ExportType.CSV) {
			return new CSVExportStorage(vTable, table, customSeparator);
		} else if (type == ExportType.PARQUET) {
			return new ParquetExportStorage(vTable, table);
		}
		throw new UnsupportedOperationException("Type " + type + " isn't supported yet");
	}

	/**
	 * Only static use is intended.
	 */
	@SuppressWarnings("unused")
	private ExportFactory() {
	}

}
