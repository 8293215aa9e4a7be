/*
 * Holds the settings of one load: the source path, the row prefix, the LoadParameters and whether
 * it is an import. Format, separator and JDBC connection are read from the parameters on each
 * call. Compression is worked out once, from the path's file extension. For JDBC sources, a copy
 * of the path with its password masked by Drivers.maskPassword is kept; every other format keeps
 * the path itself.
 */
package io.lornelix.server.load;

import io.lornelix.jdbc.Drivers;
import io.lornelix.jdbc.JDBCConnect;
import io.lornelix.tree.LoadParameters;

import org.apache.commons.io.FilenameUtils;

public class LoadContext {
    public static final String DEFAULT_SEPARATOR = "#";

    public enum Format {
        TEXT,
        ORC,
        PARQUET,
        JSON,
        JDBC,
        CSV,
        MEMORY,
        SELECT,
        AVRO
    }

    // NOTE: The abstract and derivative classes requires the name of compression mode as file extensions
    public enum Compression {
        ZIP,
        DEFLATE,
        NONE
    }

    private final String path;
    private final LoadParameters params;
    private final String prefix;
    private final Compression compression;
    private final String maskedPath;
    private final boolean isImport;

    public LoadContext(String path, String prefix, LoadParameters params) {
        this(path, prefix, params, false);
    }

    public LoadContext(String path, String prefix, LoadParameters params, boolean isImport) {
        this.path = path;
        this.params = params;
        this.prefix = prefix;
        this.isImport = isImport;

        compression = getCompression(path);

        // getFormat reads params, so params must be assigned before this check.
        if (getFormat() == Format.JDBC) {
            maskedPath = Drivers.maskPassword(path);
        } else {
            maskedPath = path;
        }
    }

    public LoadParameters getParams() {
        return params;
    }

    public boolean isImport() {
        return isImport;
    }

    public String getPath() {
        return path;
    }

    public Format getFormat() {
        return params.getDataFormat();
    }

    public String getSeparator() {
        return params.getDataSep();
    }

    public Compression getCompression() {
        return compression;
    }

    public String getPrefix() {
        return prefix;
    }

    public JDBCConnect getConnect() {
        return params.getDataJdbc();
    }

    public String getMaskedPath() {
        return maskedPath;
    }

    public static Format decode(String fmt) {
        for (Format f : Format.values()) {
            // The match ignores case and is made on the constant name, so "json" gives JSON;
            // unknown or null input returns null.
            if (f.name().equalsIgnoreCase(fmt)) {
                return f;
            }
        }
        return null;
    }

    public static String getDefaultSeparator(Format fmt) {
        // JSON, ORC and PARQUET default to a comma; every other format, including CSV, defaults to
        // a tab.
        switch (fmt) {
            case JSON:
            case ORC:
            case PARQUET:
                return ",";
            default:
                return "\t";
        }
    }

    private static Compression getCompression(String filePath) {
        try {
            String extension = FilenameUtils.getExtension(filePath);

            // Only the extension decides. data.zip gives ZIP and data.deflate gives DEFLATE, while
            // no extension, an unknown one such as gz, or a null path reaches the catch and gives
            // NONE.
            return Compression.valueOf(extension.toUpperCase());
        } catch (Exception e) {
            return Compression.NONE;
        }
    }
}
