/*
 * Builds the ImportParameters for an IMPORT statement from the FROM path and the range. An export
 * tree is read as root/schema/table: a directory holding a .sql file is a table, and its last two
 * path components give the schema and table names. parseDestination checks that the path exists,
 * then collects a map from table directory to schema and table. The ALL range needs a root
 * directory. SCHEMA accepts a schema directory or any directory filtered by schema name. TABLE
 * accepts the table directory itself or a filtered search.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.Schemas;
import io.lornelix.file.IO;
import io.lornelix.server.ImportParameters;
import io.lornelix.tree.Parser;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class ParseImport extends AbstractParseExport {
	private static final Logger  LOGGER             = Logger.getLogger(ParseImport.class);
	private final static CommandOption OPT_FROM     = new CommandOption("FROM");
	/**
	 * A directory holding a file with this suffix counts as a table directory.
	 */
	private final static String TABLE_ROOT_FILE_SUFFIX = ".sql";

	public ParseImport(Parser owner) {
		super(owner);
	}

	@Override
	protected SQL.Operation getSQLOperation() {
		return SQL.Operation.IMPORT;
	}

	@Override
	public void parseDestination(final String source) throws StandardException, IOException {
		String destination = OPT_FROM.getAsPath(source);
		Map<String, Schemas.SchemaTable> tables = new HashMap<>();

		CommandOption rangeOption = new CommandOption(range.name());
		if (!IO.fileExists(destination)) {
			throw new StandardException("Directory '" + destination + "' doesn't exists. Table(s) cannot be imported.");
		}

		switch (range) {
		case ALL:
			// Only a root, two levels above the .sql files, is accepted; each table keeps the
			// names found in its path.
			if (isRootDirectory(destination))
				tables = getTablesToImport(destination, null, null);
			else
				throw new StandardException("If you import 'ALL', please specify a root of export directory");
			break;
			case DATABASE:
			case SCHEMA:
			  String schema =  rangeOption.getAsString(source);
			  tables = retrieveTablesForSchema(destination, schema);
				break;
			case TABLE:
				Schemas.SchemaTable schemaTable = rangeOption.getAsSchemaTable(source);
				// A table directory given directly is imported under the name written in the
				// statement, whatever the directory is called.
				if (isTableDirectory(destination)) {
					tables.put(destination, schemaTable);
				} else {
					tables = getTablesToImport(destination, schemaTable.getSchema(), schemaTable.getTable());
					if (tables.isEmpty())
						throw new StandardException("No table '" + schemaTable.getSchema() + "." + schemaTable.getTable()
							+ "' found here: '" + destination + "'");
				}
				break;
		}
		if (tables.isEmpty()) {
			throw new StandardException ("Can not import tables. No table found into '" + destination + "'");
		}
		sql.setImportParameters(new ImportParameters(destination, tables, this.type, this.separator));
	}

	/**
	 * From a schema directory, every table found is placed in the requested schema under its own
	 * table name. For example, /exp/old/t1/t1.sql read from /exp/old with schema new becomes
	 * new.t1. Otherwise the schema must match the directory two levels above the .sql file.
	 */
	private Map<String, Schemas.SchemaTable> retrieveTablesForSchema(String destination, String schema) throws StandardException {
		Map<String, Schemas.SchemaTable> tables;
		if (isSchemaDirectory(destination)) {
			tables = getTablesToImport(destination, null, null)
				.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, entry -> new Schemas.SchemaTable(schema, entry.getValue().getTable())));
		} else {
			tables = getTablesToImport(destination, schema, null);
		}
		if(tables.isEmpty())
			throw new StandardException("No table for the schema '" + schema + "' was found into '" + destination + "'");
		return tables;
	}

	/**
	 * Lists files under destination and keeps each .sql file's parent directory. For example,
	 * /exp/sales/orders/orders.sql gives the key /exp/sales/orders with schema sales and table
	 * orders. Non-null schema or table arguments must equal the parsed names. Several .sql files
	 * in one directory produce one entry, because the map is keyed by directory.
	 */
	public Map<String, Schemas.SchemaTable> getTablesToImport(String destination, String schema, String table) throws StandardException {
		Map<String, Schemas.SchemaTable> tables = new HashMap<>();
		try {
			IO.ListFilesContext context = IO.eternalListFilesContext();
			IO.listAllFiles(destination, context);
			context.result().stream().map(f -> f.getName()).forEach(path -> {
				if(!path.endsWith(TABLE_ROOT_FILE_SUFFIX))
					return;
				String parentDir = path.substring(0, path.lastIndexOf("/"));
				Schemas.SchemaTable schemaTable = parseTableFromExportPath(parentDir);
				// Skipped only when the path split yields no components at all.
				if (schemaTable.getSchema() == null && schemaTable.getTable() == null)
					return;
				if (! ((schema == null || schema.equals(schemaTable.getSchema()))
						&& (table == null || table.equals(schemaTable.getTable()))))
					return;
				tables.put(parentDir, schemaTable);
			});
			return tables;
		} catch (IOException e) {
			throw new StandardException("Load of tables to import failed '" + destination + "'");
		}
	}

	/**
	 * The last path component is the table and the one before it the schema; a single component
	 * leaves schema null.
	 */
	private static Schemas.SchemaTable parseTableFromExportPath(String destination) {
		String[] split = IO.splitPath(destination);
		String schema = split.length >= 2 ? split[split.length - 2] : null;
		String table = split.length >= 1 ? split[split.length - 1] : null;
		return new Schemas.SchemaTable(schema, table);
	}

	/**
	 * Looks only at files directly inside destination; any exception is logged and counts as
	 * false.
	 */
	private static boolean isTableDirectory(String destination) {
		try {
			return IO.listFiles(destination, IO.Listing.FILES)
				.stream()
				.map(f -> f.getName())
				.anyMatch(path -> path.endsWith(TABLE_ROOT_FILE_SUFFIX));
		} catch (Exception e) {
			LOGGER.error(e);
			return false;
		}
	}

	/**
	 * A schema directory has at least one subdirectory that is a table directory.
	 */
	private static boolean isSchemaDirectory(String destination) {
		try {
			return IO.listFiles(destination, IO.Listing.DIRECTORIES)
				.stream()
				.map(f -> f.getName())
				.anyMatch(path -> isTableDirectory(destination + "/" + path));
		} catch (IOException e) {
			LOGGER.error(e);
			return false;
		}
	}

	/**
	 * A root directory has at least one subdirectory that is a schema directory, so each check
	 * lists two levels below it.
	 */
	private static boolean isRootDirectory(String destination) {
		try {
			return IO.listFiles(destination, IO.Listing.DIRECTORIES)
				.stream()
				.map(f -> f.getName())
				.anyMatch(path -> isSchemaDirectory(destination + "/" + path));
		} catch (IOException e) {
			LOGGER.error(e);
			return false;
		}
	}
}
