/*
 * Reads keyword values from raw command text with regular expressions: a value is the first
 * whitespace-free token after the option name or, for paths, a quoted string. Typed getters turn
 * that value into a schema, table, index or export type and throw StandardException when a
 * mandatory option is absent or when the value is missing, empty, or names nothing known. Optional
 * options return null when absent.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.export.storage.ExportType;
import io.lornelix.tree.Parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CommandOption {
    private final static Logger LOGGER = Logger.getLogger(CommandOption.class);
    /**
     * Group 1 captures the first run of non-blank characters after the name, so 'SEPARATOR ;'
     * gives ';'.
     */
    private final static String REGEX_OPTION = "%s\\s*(?:([^\\s]+))";
    /**
     * Captures from an opening quote up to the first single quote, so a path may hold spaces, e.g.
     * PATH 'C:/my dir/out' gives C:/my dir/out.
     */
    private final static String REGEX_OPTION_QUOTED = "%s\\s*['|\"](?:([^\']+))['|\"]";
    private String name;
    /**
     * When true, an absent option yields null rather than an exception.
     */
    private boolean optional;

    public CommandOption(String name) {
        this(name, false);
    }

    public CommandOption(String name, boolean optional) {
        this.name = name;
        this.optional = optional;
    }

    /**
     * Presence is tested before matching, so a mandatory option reports 'is expected' when absent
     * and 'has no value' when present but not followed by a value.
     */
    private String get(String sql, boolean quoted) throws StandardException {
        String regex = quoted ? String.format(REGEX_OPTION_QUOTED, name) : String.format(REGEX_OPTION, name);
        Matcher matcher = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(sql);

        if (!exists(sql)) {
            if (optional)
                return null;
            throw new StandardException(name+" is expected");
        }

        if (!matcher.find()) {
            throw new StandardException(name+" has no value");
        }

        String value = matcher.group(1);
        // A token that starts with a quote is unescaped with the parser's SQL-string rules.
        if (value.startsWith("'")) {
            value = Parser.unescapeSQLString(value);
        }
        // The regex group always captures at least one character, so only unescaping can leave an
        // empty value here.
        if (value.isEmpty()) {
            throw new StandardException(name + " has an empty value");
        }
        return value;
    }

    private String get(String sql) throws StandardException {
        return get(sql, false);
    }

    public String getAsString(String sql) throws StandardException {
        return get(sql);
    }
    public String getAsPath(String sql) throws StandardException {
        // Backslashes become forward slashes before matching, e.g. C:\data\out gives C:/data/out;
        // the value must be quoted.
        return get(sql.replaceAll("\\\\", "/"), true);
    }

    public VTable getAsVTable(String sql, Parser owner) throws StandardException {
        String tableName = get(sql);
        VTable vtable = owner.parseTableName(tableName);
        // A dummy table is rejected the same way as an unknown one.
        if (vtable == null || vtable.isDummy()) {
            throw new StandardException("Unknown table " + tableName);
        }
        return vtable;
    }

    public Schema getAsSchema(String sql) throws StandardException {
        String schemaName = get(sql);
        Schema schema = Schemas.get(schemaName);
        if (schema == null) {
            throw new StandardException("Unknown schema "+schemaName);
            }
        return schema;
    }

    public Schemas.SchemaTable getAsSchemaTable(String sql) throws StandardException {
        String fullTable = get(sql);
        // The lookup result is returned without a null check.
        return Schemas.getTableFromName(fullTable);
    }

    public String getCharAsString(String sql) throws StandardException {
        String value = get(sql);
        // A non-null value must be exactly one character; null only comes back for optional
        // options.
        if (value != null && (value.length() > 1 || value.length() < 1)) {
            throw new StandardException(String.format("%s expect a CHAR", name, value));
        }
        return value;
    }

    public ExportType getAsExportType(String sql) throws StandardException {
        ExportType exportType = null;
        String format = get(sql);
        // An absent optional FORMAT gives null rather than a parsed type.
        if (format != null) {
            exportType = ExportType.fromString(format);
        }
        return exportType;
    }

    public Table getAsIndex(String source, VTable vtable) throws StandardException {
        String indexName = get(source);
        Table table = vtable.getTable(indexName);

        if (table == null)
            throw new StandardException("Index "+indexName+" in table "+vtable.getQuotedFullName()+" doesn't exist.");

        return table;
    }

    public Table getAsMainIndex(String source, VTable vTable) throws StandardException {
        Table table = getAsIndex(source, vTable);
        // getAsIndex has already rejected missing indexes; this also requires the index to be the
        // main one.
        if (!table.isMain()) {
            throw new StandardException("Index "+table.getName()+" in table "+table.vtable+" isn't a main index.");
        }
        return table;
    }

    public boolean exists(String sql) {
        // Case-insensitive substring test, so the name also counts as present inside a longer
        // word, e.g. FORMAT inside FORMATTED.
        return sql.toLowerCase().contains(name.toLowerCase());
    }

    public String name() {
        return name;
    }
}
