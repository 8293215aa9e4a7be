/*
 * Turns the text of a CREATE statement into operations and objects on the owning Parser's SQL. It
 * first dispatches on the keyword after CREATE to user, view, schema/database or table creation.
 * For tables, the text is split at the first '(' into a head (name plus an optional FROM or AS
 * clause) and a tail (the column list). The private helpers fill the shared collections with
 * columns, calculated fields, properties, partitions and indexes. parseCreate then builds the
 * VTable as external, temporary, dimension or limited. The collections are not reset between
 * calls, so one instance serves one statement.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.DelegateFactory;
import io.lornelix.Field;
import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.admin.HiveAuthProvider;
import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.i18n.I18n;
import io.lornelix.jdbc.external.ExternalWatcher;
import io.lornelix.tree.Join;
import io.lornelix.tree.Parser;
import io.lornelix.tree.SParse;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ParseCreate {
	
	/**
	 * Column names that parseColumn rejects, compared after lower-casing.
	 */
	public static final Set<String> RESERVED_COLUMN_NAME = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("partition")));
	
	/**
	 * Type names with no Field.Type constant, mapped to one that exists; handleType reads this
	 * only after Field.Type.valueOf fails.
	 */
	private static final Map<String,String> TYPE_ALIASES = createAliases();
	
	private final Parser owner;
	private final SQL sql;
	
	/**
	 * Keyword read right after CREATE, matched after upper-casing; TEMPORARY, DIMENSION and
	 * EXTERNAL must then be followed by TABLE.
	 */
	private static enum Type {
		TABLE, DIMENSION, TEMPORARY, SCHEMA, DATABASE, EXTERNAL, VIEW, USER
	}
	
	/**
	 * Columns in declaration order; each field's columnId is its index here. hfields holds the
	 * same fields keyed by lower-case name, for duplicate checks and partition lookups.
	 */
	private final ArrayList<Field> vfields = new ArrayList<>();
	private final HashMap<String, Field> hfields = new HashMap<>();
	private final List<Field> calculatedFields = new ArrayList<>();
	/**
	 * Lower-cased, trimmed calculated expression mapped to the field that owns it, so two
	 * calculated columns cannot share an expression.
	 */
	private final Map<String, String> calcFieldsSource = new HashMap<>();
	/**
	 * Parallel lists filled from a WITH/PROPERTIES clause and handed to setProperties.
	 */
	private final ArrayList<String> propNames = new ArrayList<>();
	private final ArrayList<String> propValues = new ArrayList<>();
	/**
	 * Set when every index declared so far has joins; a limited table in that state is rejected.
	 */
	private boolean hasOnlyPrejoin = false;
	private boolean createTableAs = false;
	private boolean ifNotExists = false;
	private String schemaName;
	private String tableName;
	private Type tableType;
	/**
	 * Join-free index with the most non-calculated fields, or the table built from an AS query;
	 * mainFieldsCount is the count used to compare candidates.
	 */
	private Table mainTable = null;
	private long mainFieldsCount = 0L;
	
	private static Map<String,String> createAliases() {
		Map<String, String> map = new HashMap<>();
		map.put("INTEGER", "INT");
		map.put("VARCHAR", "STRING");
		map.put("CHAR", "STRING");
		map.put("DECIMAL", "DOUBLE");
		map.put("NUMBER", "DOUBLE");
		map.put("BOOL", "BOOLEAN");
		return map;
	}
	
	public ParseCreate(Parser owner) {
		this.owner = owner;
		this.sql = owner.getSql();
	}
	
	public void parseCreate(String s) throws StandardException {
		sql.operation = SQL.Operation.CREATE;
		// remove "--" tags.
		s = ParserUtils.removeTag(s, "--", 0);
		SParse src = new SParse(s);
		src.next(" \r\n\t"); // Create
		// Compute the type
		String what = src.next(" \r\n\t");
		try {
			// For example "create table ..." gives "table", which becomes TABLE; an unknown word
			// becomes a StandardException.
			tableType = Type.valueOf(what.toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new StandardException(I18n.getCaption("parse.error.unknown-object-type", what));
		}
		if (tableType == Type.USER) {
			createUser(src);
			return;
		}
		boolean isTemporary = (tableType == Type.TEMPORARY);
		boolean isDimensionTable = (tableType == Type.DIMENSION);
		boolean isExternal = (tableType == Type.EXTERNAL);
		if (isDimensionTable || isTemporary || isExternal) {
			String table = src.next(" \r\n\t"); // TABLE
			// External dimension table
			if (isExternal && Type.DIMENSION.name().equalsIgnoreCase(table)) {
				isDimensionTable = true;
				isExternal = true;
				table = src.next(" \r\n\t"); // TABLE
			}
			if (! Type.TABLE.name().equalsIgnoreCase(table))
				throw new StandardException(I18n.getCaption("parse.error.cannot-create", what));
		}
		if (tableType == Type.VIEW) {
			// '(' is a delimiter because the view name may be followed directly by its column
			// list; IF NOT EXISTS tokens are rejoined so parseName can read them.
			String head = src.next(" \r\n\t (");
			if ("if".equalsIgnoreCase(head))
				head += " " + src.next(" \r\n\t") + " " + src.next(" \r\n\t") + " " + src.next(" \r\n\t (");
			SParse shead = new SParse(head);
			parseName(shead);
			ParseCreateView createView = new ParseCreateView();
			createView.parse(owner, sql, schemaName, tableName, ifNotExists, src);
			if (sql.view != null)
				sql.view.setCreationDate(LocalDateTime.now());
			return;
		}

		// Example "create table s.t (a int)": head keeps "create table s.t " and goes on from the
		// current position, tail is "(a int)". Without '(' head is src itself and tail is null.
		int stop = src.indexOf('(');
		SParse head = stop >= 0 ? new SParse(src.getString().substring(0, stop), src.getCurrentPosition()) : src;
		SParse tail = stop >= 0 ? new SParse(src.getString().substring(stop)) : null;

		parseName(head);

		boolean isSchema = (tableType == Type.SCHEMA || tableType == Type.DATABASE);
		if (isSchema) {
			parseCreateSchema(tableName, ifNotExists);
			return;
		}
		if ("indexima_dummy".equalsIgnoreCase(tableName))
			throw new StandardException(I18n.getCaption("parse.error.reserved-table-name", tableName));
		// An existing table with IF NOT EXISTS turns the statement into a no-op (NONE) instead of
		// an error.
		if (Schemas.getTable(schemaName, tableName) != null) {
			if (ifNotExists) {
				sql.operation = SQL.Operation.NONE;
				return;
			}
			throw new StandardException(I18n.getCaption("parse.error.table-already-exists", tableName));
		}
		Schema schema = Schemas.get(schemaName);
		if (schema != null && schema.isTableNotCorrectlyLoaded(tableName))
			throw new StandardException(I18n.getCaption("parse.error.table-not-correctly-loaded", tableName));
		// Word after the name: FROM (JDBC source), AS (query) or nothing.
		String from = head.next(" \r\n\t");
		if (isExternal && from != null && from.equalsIgnoreCase("as")) {
			throw new StandardException(I18n.getCaption("parse.error.external-table-as"));
		}
		// The VTable must exist before FROM, AS or column parsing, because those steps write into
		// sql.vtable.
		sql.vtable = new VTable(tableName, ParserUtils.parseSchema(schemaName));
		owner.setCurrentSchema(sql.vtable.getSchema());
		sql.vtable.setCreationDate(LocalDateTime.now());
		if (tableType == Type.EXTERNAL)
			sql.vtable.touch();
		if (sql.vtable != null) {
			// All flag set in this statement.
			sql.vtable.setFlag(VTable.Flag.TEMPORARY, isTemporary);
			sql.vtable.setFlag(VTable.Flag.DIMENSION, isDimensionTable);
			sql.vtable.setFlag(VTable.Flag.EXTERNAL, isExternal);
		}
		if (from != null) {
			if ("from".equalsIgnoreCase(from)) {
				parseFrom(head);
			} else if ("as".equalsIgnoreCase(from)) {
				// Gets the whole statement, since a parenthesised SELECT lands in tail; returns
				// null for dimension or temporary tables, so no index is built.
				mainTable = parseAs(s, isDimensionTable || isTemporary);
				createTableAs = true;
			} else {
				throw new StandardException(I18n.getCaption("parse.error.from-or-as-expected", from));
			}
		}
		// With AS, the parenthesised text is the query, so no column list is parsed.
		if (!createTableAs) {
			String end = head.next(" \r\n\t");
			if (end != null)
				throw new StandardException(I18n.getCaption("parse.error.create-list-expected", end));
			if (tail != null)
				parseColumns(tail);
		}
		// Column list, FROM and AS all fill hfields. An empty result clears sql.vtable so no
		// half-built table stays on the SQL.
		if (hfields.isEmpty()) {
			sql.vtable = null;
			throw new StandardException(I18n.getCaption("parse.error.table-without-column-forbidden"));
		}
		// Limited means a plain CREATE TABLE: no AS source and not dimension, temporary or
		// external.
		boolean isLimited = (mainTable == null && !isDimensionTable && !isTemporary && !isExternal);
		if (isLimited && hasOnlyPrejoin) {
			sql.vtable = null;
			throw new StandardException(I18n.getCaption("parse.error.limited-table-with-only-pre-join"));			
		}
		sql.vtable.setLimitedTable(isLimited);
		// The temporary table becomes mainTable; the !isTemporary test below then skips
		// storeAllColumns for it.
		if (isTemporary)
			mainTable = sql.vtable.createTemporaryTable(vfields);
		sql.vtable.setProperties(propNames, propValues);
		if (isExternal) {
			sql.vtable.initializeExternal(vfields);
		} else {
			// No index and no AS source. When an index was declared, parseIndex has already
			// resolved the calculated fields.
			if (mainTable == null) {
				if (isLimited) {
					sql.vtable.createLimitedTable(vfields);
				} else {
					sql.vtable.createDimensionTable(vfields);
				}
				completeCalcFields(calculatedFields);
			} else if (!isTemporary) {
				sql.vtable.storeAllColumns(mainTable);
			}
		}
		sql.vtable.parseFilters();
		// grant rights on all columns to the user who created the table.
		sql.vtable.grant(owner.getUsers()[0], 
				PrivilegeEntryPoint.OWNER, hfields.keySet());
		sql.vtable.grant(owner.getUsers()[0], 
				PrivilegeEntryPoint.ALL, hfields.keySet());
		sql.vtable.updateTimestampFieldPrecision();
		// Registration with the watcher is skipped while parsing on the master.
		if (!owner.isMasterParsing())
			ExternalWatcher.getInstance().add(sql.vtable);
	}

	/**
	 * Expects "name IDENTIFIED BY password"; the password is the raw next token.
	 */
	private void createUser(SParse src) throws StandardException {
		sql.operation = SQL.Operation.CREATE_USER;
		String name = src.next(" \r\n\t");
		String identified = src.next(" \r\n\t");
		if (! "IDENTIFIED".equalsIgnoreCase(identified))
			throw new StandardException("Expected keyword IDENTIFIED");
		String by = src.next(" \r\n\t");
		if (! "BY".equalsIgnoreCase(by))
			throw new StandardException("Expected keyword BY");
		String password = src.next(" \r\n\t");
		sql.setCreateUser(new HiveAuthProvider.User(name, password, false));
	}

	private void parseColumns(SParse src) throws StandardException {
		// The mark lets the first token be checked, then re-read from the '(' that is eaten.
		src.setRestoreMark();
		String what = src.next(" \r\n\t");
		if (what == null)
			return;
		if (!what.startsWith("("))
			throw new StandardException(I18n.getCaption("parse.error.create-list-expected", what));
		src.restore();
		src.eat('(');
		String colDef;
		// Definitions split on ',' or ')' with nested parentheses kept whole, so "x DOUBLE(12,2)"
		// stays one definition.
		while ((colDef = src.next(",)", "(", ")")) != null) {
			SParse col = new SParse(colDef);
			String colName = col.next(" \r\n\t(");
			if (colName == null)
				continue;
			colName = colName.toLowerCase();
			// The first word selects the clause: INDEX, MAIN INDEX, PARTITIONED BY,
			// WITH/PROPERTIES, or else a column definition.
			switch (colName) {
			case "index":
				parseIndex(colDef, false);
				break;
			case "main":
				colName = col.next(" \r\n\t(").toLowerCase();
				if (!"index".equalsIgnoreCase(colName))
					throw new StandardException("Alter table , expected 'INDEX' after 'MAIN'");
				parseIndex(colDef, true);
				break;
				//Format for partitioned :
				//Partitioned by (column_list)
			case "partitioned":
				parsePartitioned(colDef);
				break;
			case "with":
			case "properties":
				String propDef;
				// Each entry is name=value; the name is unquoted and lower-cased, the value only
				// unquoted.
				while ((propDef = col.next(",)")) != null) {
					SParse prop = new SParse(propDef);
					String name = prop.nextTrim("=");
					String value = prop.nextTrim("\0");
					name = ParserUtils.unquoteAll(name).toLowerCase();
					value = ParserUtils.unquoteAll(value);
					propNames.add(name);
					propValues.add(value);
				}
				break;
			default:
				parseColumn(colName, col);
				break;
			}
		}
	}

	/**
	 * Before the index is built, the columns declared so far are published on the VTable and the
	 * calculated fields are parsed. vfields is then emptied and passed to ParseIndex together with
	 * hfields.
	 */
	private void parseIndex(String colDef, boolean isMain) throws StandardException {
		if (tableType == Type.EXTERNAL)
			throw new StandardException("You can't add index during external table creation. You should add them after creation.");
		completeFields(vfields, hfields);
		completeCalcFields(calculatedFields);
		vfields.clear();
		Table table = new ParseIndex(owner, sql.vtable, hfields, vfields).addIndex(colDef, null, isMain, false);
		// A join-free index replaces mainTable only with strictly more plain fields. With 3, 5 and
		// 5 such fields, the second wins and the tied third is ignored.
		long currentMainFieldsCount = table.getFields().stream().filter(field -> field.calcSource == null).count();
		if (table.getJoins().isEmpty() && (mainTable == null || currentMainFieldsCount > mainFieldsCount)) {
			mainTable = table;
			mainFieldsCount = currentMainFieldsCount;
			hasOnlyPrejoin = false;
		}
		// A pre-join index with no main table yet sets hasOnlyPrejoin; a later join-free index
		// clears it.
		if (mainTable == null && ! table.getJoins().isEmpty()) {
			hasOnlyPrejoin = true;
			
		}
	}

	/**
	 * For "partitioned by (a, b)" this skips PARTITIONED, requires BY, then looks up each name
	 * unquoted and lower-cased. Partition columns must therefore be declared earlier in the list.
	 */
	private void parsePartitioned(String def) throws StandardException {
		SParse src = new SParse(def);
		src.next(" \r\n\t");
		String by = src.next(" \r\n\t");
		if (! by.equalsIgnoreCase("by")) {
			throw new StandardException("Expected BY after PARTITIONED.");
		}
		String exp;
		while ((exp = src.next(" \t\r\n,)(", "(", ")")) != null) {
			String colName = ParserUtils.unquote(exp).trim().toLowerCase();
			Field f = hfields.get(colName);
			if (f == null) {
				throw new StandardException("Field '" + colName + "' does not exist, cannot be used as partition");
			}
			sql.vtable.addPartitionByField(f);
		}
	}

	/**
	 * Accepts an optional IF NOT EXISTS, then splits the name into schema and table through
	 * Schemas using the session id.
	 */
	private void parseName(SParse shead) throws StandardException {
		String tableWithSchemaName = shead.next(" \t\r\n");
		if ("if".equalsIgnoreCase(tableWithSchemaName)) {
			ifNotExists = true;
			if (!"not".equalsIgnoreCase(shead.next(" \t\r\n")) || !"exists".equalsIgnoreCase(shead.next(" \t\r\n"))) {
				throw new StandardException("If syntax should be followed with not exists");
			}
			tableWithSchemaName = shead.next(" \t\r\n");
		}
		Schemas.SchemaTable tableFromName = Schemas.getTableFromName(tableWithSchemaName, owner.getHiveSessionId());
		schemaName = tableFromName.getSchema();
		tableName = tableFromName.getTable();
	}

	/**
	 * Finds the first whole-word SELECT, case-insensitively. For "create table t as (select a from
	 * b)", a '(' before it causes a cut at the last ')', giving "select a from b".
	 */
	private String extractSelectQuery(String statement) throws StandardException {
		Matcher selectMatcher = Pattern.compile("(?i)\\bSELECT\\b").matcher(statement);
		int select = selectMatcher.find() ? selectMatcher.start() : -1;
		if (select == -1)
			throw new StandardException("You can only create table from a SELECT query.");

		int firstParenthesis = statement.indexOf('(');
		boolean hasParenthesisToRemove = (firstParenthesis != -1 && firstParenthesis < select);
		String selectQuery;
		if (hasParenthesisToRemove) {
			// removes the unnecessary parenthesis before SELECT and the one after the query
			int lastParenthesisPosition = statement.lastIndexOf(')');
			selectQuery = statement.substring(select, lastParenthesisPosition);
		} else {
			selectQuery = statement.substring(select);
		}
		return selectQuery;
	}

	/**
	 * Runs the query through a new Parser as the owner's last user, keeping the master, bypass and
	 * session settings. Parse errors and non-SELECT queries are rejected. Each selected column
	 * becomes a field named by its select name.
	 */
	private Table parseAs(String s, boolean isDimensionOrTemporary) throws StandardException {
		String query = extractSelectQuery(s);
		String user = owner.getUsers()[owner.getUsers().length - 1];
		Parser parser = new Parser(query, null, owner.isMasterParsing(), user, owner.isBypassPrivileges(), owner.getHiveSessionId());
		parser.parse();
		SQL sqlFromSource = parser.getSql();
		if (StringUtils.isNotEmpty(sqlFromSource.error))
			throw new StandardException(sqlFromSource.error);
		if (sqlFromSource.operation != SQL.Operation.SELECT)
			throw new StandardException("You can only create table from a SELECT query.");
		sql.vtable.setAsSource(query);
		Map<String,String> aliasToFieldName = new HashMap<>();
		for (int i = 0; i < sqlFromSource.selectName.length; i++) {
			String realFieldName = sqlFromSource.selectName[i];
			if (realFieldName == null)
				throw new StandardException("All fields must be named with at least an alias");
			// When the alias resolves to a named field, the map key becomes that field's name. For
			// "select x as y" the key is x and the value is y, so prepareField can rename source
			// field x to y.
			Tree tree = parser.getColumnAlias(sqlFromSource.selectName[i]);
			if (tree != null) {
				if (tree.getField() != null && StringUtils.isNotEmpty(tree.getField().name)) {
					realFieldName = tree.getField().name;
				}
			}
			aliasToFieldName.put(realFieldName, sqlFromSource.selectName[i]);
			Field field = new Field().init(sqlFromSource.selectName[i], 
				parser.getSelectFieldType(i), false, false);
			field.columnId = vfields.size();
			vfields.add(field);
			hfields.put(field.getName().toLowerCase(), field);
		}
		completeFields(vfields, hfields);
		if (isDimensionOrTemporary)
			return null;
		return createIndexFromQuery(sqlFromSource, aliasToFieldName);
	}

	/**
	 * Builds an index with a count(*) measure from the selected source fields. The clones are
	 * stripped of expression and calcSource so they are stored as plain fields.
	 */
	private Table createIndexFromQuery(SQL sqlFromSource, Map<String,String> aliasToFieldName) throws StandardException {
		Map<String, Field> fields = new HashMap<>();
		boolean needStore = prepareField(sqlFromSource, aliasToFieldName, fields);
		for (Field field : fields.values()) {
			field.setExpression(false);
			field.calcSource = null;
		}
		Table table = sql.vtable.addTableAndInit(null, fields.values().toArray(new Field[0]), new String[] {"count(*)"}, Collections.<String>emptyList(), needStore, owner);
		table.calcFieldIds();
		return table;
	}

	/**
	 * Clones dimension fields, value fields, then join-index fields, keeping only names present in
	 * aliasToFieldName. A later clone under the same alias overwrites an earlier one. Returns true
	 * when any value column was taken.
	 */
	private boolean prepareField(SQL sqlFromSource, Map<String, String> aliasToFieldName, Map<String, Field> fields) {
		for (int dimId : sqlFromSource.dimIds) {
			Field field = sqlFromSource.table.dimFields[dimId].clone(false);
			field.name = aliasToFieldName.get(field.name);
			if (field.name == null)
				continue;
			fields.put(field.name, field);
		}
		boolean needStore = false;
		for (int colId : sqlFromSource.columnIds) {
			Field field = sqlFromSource.table.valFields[colId].clone(false);
			field.name = aliasToFieldName.get(field.name);
			if (field.name == null)
				continue;
			fields.put(field.name, field);
			needStore = true;
		}
		for (Join join : sqlFromSource.joins) {
			for (Field joinField : join.index.hfields.values()) {
				String joinFieldInSelectName = aliasToFieldName.get(joinField.name);
				if (joinFieldInSelectName == null)
					continue;
				Field field = joinField.clone(false);
				field.name = joinFieldInSelectName;
				fields.put(field.name, field);
			}
		}
		return needStore;
	}

	/**
	 * Reads "FROM name IN 'uri' [DRIVERVERSION 'v']"; the delegate fills vfields and hfields from
	 * the remote table's columns.
	 */
	private void parseFrom(SParse src) throws StandardException {
		String fromName = src.next(" \r\n\t");
		src.testNext(" \r\n\t", "in");
		String jdbc = src.next(" \r\n\t");
		jdbc = ParserUtils.unquoteStartEnd(jdbc);
		fromName = ParserUtils.unquoteByDot(fromName);
		String driverVersion = parseDriverVersion(src);
		VTable vt = sql.getVTable();
		DelegateFactory.getInstance().createDelegate().createFrom(jdbc, vt, fromName, sql.getUser(), vfields, hfields, driverVersion);
		vt.setJdbcTableName(fromName);
		vt.setJdbcUri(jdbc);
	    vt.setDriverVersion(driverVersion);
	}

	/**
	 * If the token is not DRIVERVERSION, the mark is restored so the caller still sees it; returns
	 * null when the clause is absent.
	 */
	private String parseDriverVersion(SParse src) {
		src.setRestoreMark();
		String next = src.next(" \r\n\t");
		if (next != null && "driverversion".equalsIgnoreCase(next)) {
			next = src.next(" \r\n\t");
			if (next != null)
				return Parser.removeSurroundingSimpleQuotes(next);
		} else {
			src.restore();
		}
		return null;
	}

	/**
	 * Checks run in order: expression keyword, quote stripping, case-insensitive duplicate,
	 * reserved name.
	 */
	private void parseColumn(String colName, SParse col) throws StandardException {
		if (ParseIndex.isExpressionColumn(colName))
			throw new StandardException("You cannot create a field starting with our reserved expression keyword: " + colName);
		// Remove quotes from colName
		colName = colName.replaceAll("^'|'$", "").replaceAll("^`|`$", "");
		if (hfields.containsKey(colName.toLowerCase()))
			throw new StandardException("You can't create a table with duplicate field name '" + colName + "'.");
		if (RESERVED_COLUMN_NAME.contains(colName.toLowerCase()))
			throw new StandardException(I18n.getCaption("parse.error.reserved-column-name", colName, RESERVED_COLUMN_NAME));
		String type = col.nextTrim(",)", "(", ")");
		String typeName = type.toUpperCase();
		String comment = null;
		// "STRING COMMENT 'text'" gives type STRING and comment text; the first and last
		// characters of the comment token are dropped.
		if (typeName.contains("COMMENT")) {
			SParse stype = new SParse(type);
			typeName = stype.next(" \r\n\t").toUpperCase();
			stype.testNext(" \r\n\t", "comment");
			comment = stype.next(" \r\n\t");
			// Remove quotes from comment
			comment = comment.substring(1, comment.length() - 1).trim();
		}
		if (typeName.equals("INTEGER")) {
			typeName = "INT";
		}
		// "AS a + b" marks a calculated column stored as STRING; calcSource keeps the original
		// case, e.g. "a + b".
		boolean isCalc = typeName.startsWith("AS");
		Field field = handleType(typeName, colName, isCalc);
		field.columnId = vfields.size();
		field.setComment(comment);
		field.setTable(sql.vtable);
		vfields.add(field);
		hfields.put(colName.toLowerCase(), field);
		if (isCalc) {
			field.calcSource = type.substring(3); // Removes : "AS "
			String sourceLowerCase = field.calcSource.toLowerCase().trim();
			String fieldName = calcFieldsSource.get(sourceLowerCase);
			if (fieldName != null)
				throw new StandardException("The field " + colName + " as the same expression as "
				+ fieldName + ". You can't create multiple calculated field with the same expression");
			calcFieldsSource.put(sourceLowerCase, field.name);

			calculatedFields.add(field);
		}
	}

	/**
	 * Only the first call publishes the fields; fields without a table name are attached to the
	 * VTable.
	 */
	private void completeFields(List<Field> vfields, Map<String, Field> hfields) {
		if (sql.vtable.fields == null) {
			sql.vtable.fields = vfields.toArray(new Field[0]);
			sql.vtable.hfields = hfields;
			// Update table information in fields...
			for (Field field : sql.vtable.fields) {
				if (StringUtils.isEmpty(field.getTableName()))
					field.setTable(sql.vtable);
			}
		}
	}

	/**
	 * Each expression is parsed once (calcTree is null only the first time). Circularity is
	 * checked after all are parsed, because expressions may refer to each other.
	 */
	private void completeCalcFields(List<Field> calculatedFields) throws StandardException {
		Parser createParser = new Parser(sql.vtable);
		for (Field f: calculatedFields) {
			if (f.calcTree == null) {
				Tree tree = createParser.parseExpression(f.calcSource, sql.vtable);
				f.setCalcTree(tree);
			}
		}
		for (Field field : calculatedFields) {
			if (field.calcTree.hasFieldWithCircularity(new HashSet<String>()))
				throw new StandardException("Field " + field.getName() + " contains circularity references on other fields");
		}
	}

	/**
	 * Package-private. An existing schema with IF NOT EXISTS gives PAUSE with pause 1 instead of
	 * an error.
	 */
	void parseCreateSchema(String name, boolean ifNotExists) throws StandardException {
		sql.operation = SQL.Operation.CREATE_SCHEMA;
		// Check if schema exists.
		if (ParserUtils.parseSchema(name) == null) {
			// Create it.
			sql.setSchema(name);
		} else {
			if (ifNotExists) {
				sql.operation = SQL.Operation.PAUSE;
				sql.pause = 1;
			} else
				throw new StandardException("Schema " + name + " already exists");
		}
	}

	// Parsing of type
	private Field handleType(String typeName, String colName, boolean isCalc) throws StandardException {
		// "DOUBLE(12,2)" gives DOUBLE with precision 12 and scale 2. "DECIMAL(10,0)" maps to
		// DOUBLE, then becomes BIGINT because scale is 0. A TIMESTAMP argument sets the timestamp
		// precision. Otherwise precision and scale stay -1.
		int precision = -1, scale = -1;
		if(isCalc)
			typeName = "STRING";

		String[] args = new String[] {};
		if (typeName.contains("(") && !isCalc)
		{   // Extract types like double(12,2) => precision is 12 and scale is 2
			SParse stype = new SParse(typeName);
			typeName = stype.nextTrim("(");
			String arg = stype.nextTrim(")");
			if (arg != null)
				args = arg.split(",");
		}

		Field.Type t = null;
		try {
			t = Field.Type.valueOf(typeName);
		} catch (IllegalArgumentException exc) {
			String s = TYPE_ALIASES.get(typeName);
			if (s == null)
				throw new StandardException("Unsupported type in CREATE TABLE '" + typeName + "'");
			t = Field.Type.valueOf(s);
		}

		if (t == Field.Type.DOUBLE && args.length == 2)
		{
			precision = Integer.parseInt(args[0].trim());
			scale     = Integer.parseInt(args[1].trim());
			if(scale == 0)
				t = Field.Type.BIGINT;
		}
		Field field = new Field().init(colName, t, false, false);
		if(t==Field.Type.TIMESTAMP && args.length > 0) {
			field.setTimestampPrecision(Field.TimeStampPrecision.valueOf(args[0]));
		}
		field.precision = precision;
		field.scale     = scale;
		return field;
	}

}
