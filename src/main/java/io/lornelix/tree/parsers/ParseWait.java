/*
 * Parses a pause command: the statement's second token is stored in sql.pause as the wait time. A
 * statement that starts with WAITINIT, in any case, becomes WAIT_INIT with a one-column result
 * instead of PAUSE.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.tree.Parser;
import io.lornelix.tree.SQL;

import org.apache.commons.lang3.StringUtils;

public class ParseWait {
    public static final String WAIT_INIT = "WAITINIT";
    private final SQL sql;

    public static boolean isWaitInit(String statement) {
        // A prefix match, so "waitinit 5" matches, and so does any word that merely starts with
        // WAITINIT.
        return StringUtils.startsWithIgnoreCase(statement, WAIT_INIT);
    }

    public ParseWait(Parser owner) {
        this.sql = owner.getSql();
    }

    public void parse(String src) throws StandardException {
        sql.operation = SQL.Operation.PAUSE;

        // This test ignores case, matching isWaitInit.
        if (isWaitInit(src)) {
            sql.setResultSchema(new String[][]{
                    {"result", "STRING"},
            });
            sql.operation = SQL.Operation.WAIT_INIT;
        }

        final String[] toks = ParserUtils.extractTokens(src);
        // At least two tokens are needed; the message names whichever operation was chosen above.
        if (toks.length <= 1) {
            throw new StandardException(sql.operation.name() + " command should take one parameter to indicate time to wait.");
        }
        // A value that is not a number makes parseInt throw NumberFormatException rather than
        // StandardException.
        sql.pause = Integer.parseInt(toks[1]);
    }
}
