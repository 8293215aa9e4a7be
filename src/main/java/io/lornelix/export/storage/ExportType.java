/*
 * Lists the export formats with their default separator and file extension. Parquet has no
 * separator, and its extension gains the Snappy codec name, giving ".parquet.snappy".
 */
package io.lornelix.export.storage;

import com.foundationdb.sql.StandardException;

import parquet.hadoop.metadata.CompressionCodecName;

public enum ExportType {
	CSV(",", ".csv.gz"), //
	PARQUET(null, ".parquet") {

		@Override
		public String getExtension() {
			final String extensionName = "." + CompressionCodecName.SNAPPY.name().toLowerCase();
			return extension + extensionName;
		}
	};

	private final String separator;

	protected final String extension;

	ExportType(String separator, String extension) {
		this.separator = separator;
		this.extension = extension;
	}

	public String getSeparator() {
		return separator;
	}

	public String getExtension() {
		return extension;
	}

	@Override
	public String toString() {
		return name();
	}

	/**
	 * Matching ignores case, so "csv" gives CSV. An unknown name, including null, throws
	 * StandardException.
	 */
	public static ExportType fromString(String name) throws StandardException {
		for (ExportType type : values()) {
			if (type.name().equalsIgnoreCase(name)) {
				return type;
			}
		}
		throw new StandardException("Format '" + name + "' isn't supported yet.");
	}
}
