/*
 * Turns an INSERT INTO TABLE statement into a LOAD operation on the shared SQL object, with a
 * fixed result schema of path, inserts, errors and message. The target table comes from the owner
 * Parser. What follows the table name takes one of two forms. A VALUES list is split into one
 * string array per row, sized to the table's fields, and stored as in-memory data. A SELECT, or an
 * SQL string literal holding one, is validated by parsing it with a sub-parser that inherits the
 * owner's settings; its text is then stored as the data sample with the SELECT format.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.collection.Constants;
import io.lornelix.server.load.LoadContext;
import io.lornelix.tree.Parser;
import io.lornelix.tree.SParse;
import io.lornelix.tree.SQL;
import io.lornelix.tree.ValStr;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ParseInsert {

    private final Parser owner;
    private final SQL sql;

    public ParseInsert(Parser owner, SQL sql) {
        this.owner = owner;
        this.sql = sql;
    }

    public void parseInsert(String statement) throws StandardException {
        sql.operation = SQL.Operation.LOAD;
        final String[][] schema = { { "path", "STRING" }, { "inserts", "BIGINT" },
                { "errors", "BIGINT" }, { "message", "STRING" } };
        sql.setResultSchema(schema);
        SParse p = new SParse(statement);
        p.testNext(" \r\n\t", "insert");
        p.testNext(" \r\n\t", "into");
        p.testNext(" \r\n\t", "table");
        sql.vtable = owner.parseTableName(p.next(" \r\n\t"));
        // MEMORY is set before the branch: the VALUES path keeps it and the SELECT path overrides
        // it at the end.
        sql.getLoadParameters().setDataFormat(LoadContext.Format.MEMORY);
        p.skipSeparators(" \r\n\t");
        boolean removeLastParenthesis = false;
        // A '(' right after the table name is consumed and remembered, so that the matching last
        // character is cut off at step 68; for example, "insert into table t (select a from b)"
        // ends up as "select a from b".
        if (p.getCurrentCharacter() == '(') {
            p.advance(1);
            removeLastParenthesis = true;
        }
        // '(' is a separator here, so "values(1,2)" still yields the word "values".
        String command = p.next(" \r\n\t(");
        if ("values".equalsIgnoreCase(command.trim())) {
            parseInsertIntoValue(p);
            return;
        }

        boolean haveRemovedFirstParenthesis = haveRemovedFirstParenthesis(statement, p);
        String endQuery;
        if ("select".equalsIgnoreCase(command)) {
            String endPart = p.nextEnd();
            // The rest of the query is copied from the raw statement, starting at the last
            // occurrence of the remaining text, so its spacing and quoting are kept.
            String endStatement = statement.substring(statement.lastIndexOf(endPart));
            if (haveRemovedFirstParenthesis)
                endStatement = '(' + endStatement;
            endQuery = command + " " + endStatement;
        } else {
            // Any other token is treated as an SQL string literal and unescaped, for example a
            // quoted SELECT text.
            endQuery = Parser.unescapeSQLString(command);
        }

        // Both branches must yield text that starts with "select", ignoring case; anything else is
        // rejected here.
        if (!StringUtils.startsWithIgnoreCase(endQuery, "select"))
            throw new StandardException("INTO or SELECT is expected during an INSERT");

        if (removeLastParenthesis)
            endQuery = endQuery.substring(0, endQuery.length() - 1);

        if (StringUtils.isBlank(endQuery))
            throw new StandardException(
                    "You should execute a SELECT query during an INSERT SELECT");
        // The sub-parser runs as the last user in the owner's users array, with the owner's
        // master-parsing flag, privilege bypass and Hive session id; only its operation is checked
        // afterwards.
        Parser subParser =
                new Parser(endQuery, null, owner.isMasterParsing(), owner.getUsers()[owner.getUsers().length - 1], owner.isBypassPrivileges(), owner.getHiveSessionId());
        subParser.parse();
        SQL subSQL = subParser.getSql();
        if (subSQL.operation != SQL.Operation.SELECT)
            throw new StandardException(
                    "You should execute a SELECT query during an INSERT SELECT");

        // The SELECT text itself, not the parsed sub-query, is what the load keeps.
        sql.getLoadParameters().setDataSample(endQuery);
        sql.getLoadParameters().setDataFormat(LoadContext.Format.SELECT);
    }

    private boolean haveRemovedFirstParenthesis(String statement, SParse p) {
        // Check whether the character before the command is an opening parenthesis
        int pos = p.getCurrentPosition() - 1;
        while (Character.isWhitespace(statement.charAt(pos)) || pos == 0)
            pos--;
        if (pos == 0)
            return false;
        return statement.charAt(pos) == '(';
    }

    /**
     * Each piece returned by p.next("(") becomes one row, parsed against the target table's field
     * types; the data sample holds the row count as text, so three rows give "3".
     */
    private void parseInsertIntoValue(SParse p) throws StandardException {

        List<String[]> lines = new ArrayList<>();
        String head;
        while ((head = p.next("(")) != null) {
            SParse shead = new SParse(head);
            String line[] = new String[sql.vtable.fields.length];
            SQL.Type fieldTypes[] = new SQL.Type[line.length];
            for (int i = 0; i < fieldTypes.length; i++)
                fieldTypes[i] = SQL.getType(sql.vtable.fields[i].type);
            extractValueFromInsert(shead, " \r\n\t", line, fieldTypes);
            lines.add(line);
        }
        // A VALUES clause that yields zero rows is rejected.
        if (lines.isEmpty())
            throw new StandardException("There is no rows to add");
        sql.getLoadParameters().setData(lines);
        sql.getLoadParameters().setDataSample(Integer.toString(lines.size()));
    }

    /**
     * Fills line left to right from the comma-separated values. More values than fields throws,
     * and missing trailing values are padded with ValStr.NULL_STRING. An explicit null value is
     * stored as the text "NULL" instead.
     */
    private void extractValueFromInsert(SParse shead, String sep, String[] line,
            SQL.Type[] fieldTypes) throws StandardException {

        int i = 0;
        String exp;
        while ((exp = shead.next(sep + ",)", "(", ")")) != null) {
            SParse col = new SParse(exp);
            // Only the first token of each value is kept, with ')' as a separator, so the closing
            // parenthesis after the last value is dropped.
            String value = col.next(sep + ")");

            // The check runs before writing: with 2 fields, a third value reaches i = 2 and
            // throws.
            if (i >= line.length)
                throw new StandardException("Too much values sent for one line");

            if (Constants.isNullValue(value))
                line[i] = "NULL";
            else
                line[i] = clean(value, fieldTypes[i]);

            i++;
        }
        for (; i < line.length; i++) {
            line[i] = ValStr.NULL_STRING;
        }
    }

    /**
     * STRING columns are unescaped and unquoted; every other type has all single quotes removed,
     * so '42' becomes 42.
     */
    private String clean(String value, SQL.Type type) {
        switch (type) {
            case STRING:
                return cleanUpInsertCell(value);
            default:
                return value.replace("'", "");
        }
    }

    private String cleanUpInsertCell(String value) {
        // Null characters are escaped first, before the SQL unescape and unquote run on the value.
        value = ParserUtils.escapeNullChar(value);
        return ParserUtils.unquote(Parser.unescapeSQLString(value));
    }

}
