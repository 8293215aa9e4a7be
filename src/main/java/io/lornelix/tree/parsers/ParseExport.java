/*
 * Builds the ExportParameters for an EXPORT statement and stores them on the shared SQL object.
 * parseDestination uses the range, type and separator held by AbstractParseExport to pick the
 * tables. For a TABLE range it also reads an optional USE INDEX. It then reads the TO path and the
 * ONLY_METADATA flag.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.server.ExportParameters;
import io.lornelix.tree.Parser;
import io.lornelix.tree.SQL;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ParseExport extends AbstractParseExport {
	private static final CommandOption OPT_TO           = new CommandOption("TO");
	private static final CommandOption OPT_USE_INDEX    = new CommandOption("USE INDEX", true);
	private static final CommandOption OPT_ONLY_METADATA= new CommandOption("ONLY_METADATA", true);

	/**
	 * Index name taken from USE INDEX; set only by parseUseIndex on a TABLE range, otherwise null.
	 */
	private String useIndex;

	public ParseExport(Parser owner) {
		super(owner);
	}

	@Override
	protected SQL.Operation getSQLOperation() {
		return SQL.Operation.EXPORT;
	}

	@Override
	protected void parseDestination(final String source) throws StandardException {
		List<VTable> vTables = new ArrayList<>();

		// The range keyword is the enum name itself, for example SCHEMA.
		CommandOption rangeOption = new CommandOption(range.name());
		switch(range) {
		case ALL:
			// The ALL and schema ranges leave out subquery and temporary tables; the TABLE range
			// adds the named table without that filter.
			vTables = Schemas.getVTables().stream().filter(vTable -> !vTable.isSubQuery() && !vTable.isTemporaryTable()).collect(Collectors.toList());
			break;
		case DATABASE:
		case SCHEMA:
			vTables = rangeOption.getAsSchema(source).getTables().stream().filter(vTable -> !vTable.isSubQuery() && !vTable.isTemporaryTable()).collect(Collectors.toList());
			break;
		case TABLE:
			VTable vTable = rangeOption.getAsVTable(source, owner);
			vTables.add(vTable);
			parseUseIndex(source, vTable);
			break;
		}
		// Also reached when filtering removes everything, for example a schema holding only
		// temporary tables.
		if (vTables.isEmpty()) {
			throw new StandardException("No table to export has been found");
		}

		String destination = OPT_TO.getAsPath(source);
		boolean onlyMetadata = OPT_ONLY_METADATA.exists(source);

		// Only one trailing slash is removed: "/exports/" becomes "/exports", but "/exports//"
		// keeps one.
		if (destination.endsWith("/")) {
			destination = destination.substring(0, destination.length()-1);
		}
		ExportParameters export = new ExportParameters(destination, vTables, this.type, this.separator, onlyMetadata);
		export.setUseIndex(useIndex);
		sql.setExport(export);
	}

	private void parseUseIndex(final String source, final VTable vTable) throws StandardException {
		if (!OPT_USE_INDEX.exists(source))
			return;
		// Resolves the USE INDEX value as the main index of the exported table; only its name is
		// kept.
		final Table index = OPT_USE_INDEX.getAsMainIndex(source, vTable);
		useIndex = index.name;
	}
}
