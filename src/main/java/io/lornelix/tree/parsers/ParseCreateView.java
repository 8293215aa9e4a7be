/*
 * Parses the part of CREATE VIEW after the view name: an optional column list, then the AS query.
 * The result is stored as a View on the SQL, or as a no-op when IF NOT EXISTS meets an existing
 * name.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.Field;
import io.lornelix.Schemas;
import io.lornelix.View;
import io.lornelix.tree.Parser;
import io.lornelix.tree.SParse;
import io.lornelix.tree.SQL;

import java.util.ArrayList;
import java.util.List;

public class ParseCreateView {
	
	private static final String AS_KEYWORD = "as";
	
	public ParseCreateView() {
		super();
	}
	
	public void parse(final Parser owner, final SQL sql, final String schemaName, final String name, final boolean ifNotExists, final SParse src) throws StandardException {
		sql.operation = SQL.Operation.CREATE_VIEW;
		if (ifNotExists && Schemas.getTable(schemaName, name) != null) {
			sql.operation = SQL.Operation.NONE;
			return;
		}
		// Reads up to the first ')'. Text not starting with "as" is the column list; each entry
		// becomes a STRING field named by its first word, lower-cased.
		String cols = src.next(")").trim();
		List<Field> fields = new ArrayList<>();
		String query = "";
		if (cols.length() > 2 && !AS_KEYWORD.equals(cols.substring(0, 2).toLowerCase())) {
			SParse colDefs = new SParse(cols);
			String colDef;
			while ((colDef = colDefs.next(",")) != null) {
				SParse col = new SParse(colDef);
				String colName = col.next(" ,)");
				Field field = new Field();
				field.name = colName.toLowerCase();
				field.type = Field.Type.STRING;
				fields.add(field);
			}
			query = src.next(" \r\n\t"); // as
			if (AS_KEYWORD.equals(query.trim().toLowerCase())) {
				query = src.nextEnd();
			}
		} else {
			// Without a column list, the ')' consumed by the read above is put back between the
			// text after "as" and the rest of the statement.
			String end = src.nextEnd();
			query = cols.substring(2);
			if (end != null && !end.isEmpty())
				query = query + ") " + end;
		}
		// The owner's first user owns the view; a parse error in the query comes back through the
		// View's SQL error.
		View view = new View(name, Schemas.get(schemaName), query, fields, owner.getUsers()[0]);
		if (view.hasParseError()) {
			throw new StandardException(view.getSQL().error);
		}
		sql.view = view;
	}
}
