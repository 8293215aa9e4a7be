/*
 * Parses an export command: subclasses name the SQL operation and read the destination, while this
 * base reads the range after the operation keyword, an optional FORMAT and an optional SEPARATOR.
 * The fields are only filled once parse has run; type stays CSV unless FORMAT is present.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.export.storage.ExportType;
import io.lornelix.tree.Parser;
import io.lornelix.tree.SQL;

import org.apache.commons.lang3.EnumUtils;

public abstract class AbstractParseExport {
  protected enum ExportRange { ALL, SCHEMA, DATABASE, TABLE };
  private final static CommandOption OPT_SEPARATOR = new CommandOption("SEPARATOR", true);
  private final static CommandOption OPT_FORMAT = new CommandOption("FORMAT", true);

  protected final Parser owner;
  protected final SQL sql;
  protected String separator;
  protected ExportType type = ExportType.CSV;
  protected ExportRange range;

  public AbstractParseExport(Parser owner) {
    this.owner = owner;
    sql = owner.getSql();
  }

  public void parse(String source) throws Exception {
    // The operation is stored first because its name is also the keyword searched for, e.g. an
    // operation named EXPORT with source 'EXPORT schema ...' gives range SCHEMA.
    sql.operation = getSQLOperation();

    CommandOption operation = new CommandOption(sql.operation.name());

    // The range is upper-cased before the enum check, so 'table' is accepted as TABLE.
    String rangeValue = operation.getAsString(source).toUpperCase();
    if (!EnumUtils.isValidEnum(ExportRange.class, rangeValue)) {
      throw new StandardException("'"+operation.getAsString(source)+"' is not valid. Use 'ALL', 'SCHEMA' or 'TABLE'.");
    }
    range = ExportRange.valueOf(rangeValue);

    if (OPT_FORMAT.exists(source)) {
      type = OPT_FORMAT.getAsExportType(source);
    }

    // SEPARATOR is optional, so this is null when absent; a value that is not exactly one
    // character throws.
    separator = OPT_SEPARATOR.getCharAsString(source);

    parseDestination(source);
  }

  protected abstract void parseDestination(String source) throws Exception;

  protected abstract SQL.Operation getSQLOperation();
}
