/*
 * Turns the text of a LOAD statement into load settings on the parser's shared SQL object.
 * parseLoad splits the statement into tokens, uses aggregateDatadir to rebuild the quoted source
 * path, resolves the target table and then walks the rest of the tokens as keyword/value options.
 * checkNextTokenIsPresent checks each option's value as it is read, and getQuoteTokens gathers a
 * QUERY value that spans several tokens. A source that starts with "jdbc:" switches the format to
 * JDBC; every other format except MEMORY needs the path to exist, checked by
 * checkLoadFolderExists. The collected values are written to the load parameters only after all
 * options are read.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;
import com.google.common.annotations.VisibleForTesting;

import io.lornelix.conf.ConfSecurityOptions;
import io.lornelix.file.IO;
import io.lornelix.jdbc.Drivers;
import io.lornelix.server.load.LoadContext;
import io.lornelix.tree.Parser;
import io.lornelix.tree.SQL;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * Parser to LOAD SQL request
 */
public class ParseLoad {

    private final Parser parser;
    /**
     * The shared statement object, taken once from the parser, so every step of parseLoad writes
     * to the same instance the parser holds.
     */
    private final SQL sql;

    public ParseLoad(Parser parser) {
        this.parser = parser;
        this.sql = parser.getSql();
    }

    public void parseLoad(String s) throws StandardException {
        sql.operation = SQL.Operation.LOAD;
        // Each result row has four columns: the path, an insert count, an error count and a
        // message.
        String[][] schema = {
                {"path", "STRING"},
                {"inserts", "BIGINT"},
                {"errors", "BIGINT"},
                {"message", "STRING"}
        };
        sql.setResultSchema(schema);

        String[] toks = ParserUtils.extractTokens(s);

        // Expects at least three tokens; toks[2] alone decides local mode.
        sql.isLocal = toks[2].equalsIgnoreCase("local");

        // The path's first token is at index 4 when toks[2] is LOCAL, otherwise at index 3.
        int ipath = sql.isLocal ? 4 : 3;

        // reading dirs, concat if there are spaces, take into account subdirectories
        StringBuilder sb = new StringBuilder();
        // aggregateDatadir returns the index of the token that closes the quoted path, so from
        // here ipath points at the path's last token, not its first.
        ipath = aggregateDatadir(toks, ipath, sb);

        // Drops the first and last characters, the quotes: tokens "'/data/my" and "dir'" build
        // "'/data/my dir'", and dataDir becomes "/data/my dir".
        String dataDir = sb.substring(1, sb.length() - 1);
        // The table name is taken three tokens after the end of the path; the two tokens in
        // between are not checked here.
        String name = toks[ipath + 3].toLowerCase();
        sql.vtable = parser.parseTableName(name);
        if (sql.vtable.isTemporaryTable()) {
            throw new StandardException("You cannot load data file on a temporary table. Use INSERT INTO");
        }
        boolean isJDBCLoad = false;

        // Defaults used when an option is absent; dataSep stays null so that a default separator
        // for the final format can be chosen after the loop.
        String dataPrefix = "";
        String dataSuffix = "";
        String dataSep = null;
        String pattern = null;
        String dpattern = null;
        String dataSample = "";
        String locale = Locale.ENGLISH.getLanguage();
        String driverVersion = null;
        LoadContext.Format dataFormat = LoadContext.Format.TEXT;

        // Options start right after the table name. Each branch that takes a value moves n onto
        // that value with ++n, so the loop's own n++ lands on the next keyword.
        for (int n = ipath + 4; n < toks.length; n++) {
            if (toks[n].equalsIgnoreCase("prefix")) {
                // PREFIX is refused only when QUERY has already run, because QUERY sets both
                // isJDBCLoad and a non-blank dataPrefix.
                if (StringUtils.isNotBlank(dataPrefix) && isJDBCLoad) {
                    throw new StandardException("You can't set a PREFIX on JDBC LOAD. You can add your prefix in the SQL query.");
                }
                checkNextTokenIsPresent(toks, n);
                dataPrefix = Parser.unescapeSQLString(toks[++n]);
            } else if (toks[n].equalsIgnoreCase("suffix")) {
                checkNextTokenIsPresent(toks, n);
                dataSuffix = Parser.unescapeSQLString(toks[++n]);
            } else if (toks[n].equalsIgnoreCase("separator")) {
                // Passing true also requires the value to start with a quote, e.g. SEPARATOR ';'
                // passes but SEPARATOR ; throws.
                checkNextTokenIsPresent(toks, n, true);
                dataSep = Parser.unescapeSQLString(toks[++n]);
            } else if (toks[n].equalsIgnoreCase("pattern")) {
                checkNextTokenIsPresent(toks, n, true);
                pattern = Parser.unescapeSQLString(toks[++n]);
                // A value that unescapes to "\*" clears the file pattern, so no filter is stored.
                if (pattern.equals("\\*"))
                    pattern = null;
            } else if (toks[n].equalsIgnoreCase("dpattern")) {
                checkNextTokenIsPresent(toks, n, true);
                dpattern = Parser.unescapeSQLString(toks[++n]);
                if (dpattern.equals("\\*"))
                    dpattern = null;
                else if (dpattern.endsWith("/"))
                    dpattern = dpattern.substring(0, dpattern.length() - 1);
            } else if (toks[n].equalsIgnoreCase("format")) {
                checkNextTokenIsPresent(toks, n);

                String format = toks[++n];
                // A quoted FORMAT value is taken as a separator, not as a format name, and the
                // format stays unchanged.
                if (format.startsWith("'")) {
                    //it's a separator.
                    dataSep = Parser.unescapeSQLString(format);
                } else {
                    // An unknown format name is ignored: when decode returns null, the earlier
                    // format is kept.
                    LoadContext.Format f = LoadContext.decode(format);
                    if (f != null)
                        dataFormat = f;
                }
            } else if (toks[n].equalsIgnoreCase("limit")) {
                checkNextTokenIsPresent(toks, n);
                dataSample = toks[++n];
                try {
                    // The value is only checked for being a number; the original text is what gets
                    // stored as the sample.
                    Long.parseLong(dataSample);
                } catch (NumberFormatException e) {
                    throw new StandardException("LIMIT parameter should be a number. Actual value is \"" + dataSample + "\".");
                }
            } else if (toks[n].equalsIgnoreCase("locale")) {
                checkNextTokenIsPresent(toks, n, true);
                //LOCALE is set as a String.
                locale = Parser.unescapeSQLString(toks[++n]);
                // The value must be exactly two characters and must match, ignoring case, the
                // language of some locale the JVM has available; e.g. "fr" passes if any French
                // locale exists.
                if (locale.length() != 2) {
                    throw new StandardException("Locale should have a 2 letters country code");
                }
                String country = locale;
                boolean localeExist = Arrays.stream(Locale.getAvailableLocales())
                        .filter((val) -> val.getLanguage().equalsIgnoreCase(country)).findAny().isPresent();
                if (!localeExist) {
                    throw new StandardException("Locale " + locale + " isn't available");
                }
            } else if (toks[n].equalsIgnoreCase("query")) {
                // QUERY is refused once a non-blank PREFIX has been given, in either order of the
                // two keywords.
                if (StringUtils.isNotBlank(dataPrefix)) {
                    throw new StandardException("You can't set a PREFIX on JDBC LOAD. You can add your prefix in the SQL query.");
                }
                checkNextTokenIsPresent(toks, n);
                StringBuilder stringBuilder = new StringBuilder();
                // getQuoteTokens returns the index of the token that holds the closing quote, so
                // the scan resumes after it. The query text, with \' turned into ', becomes the
                // prefix and marks the load as JDBC.
                n = getQuoteTokens(toks, ++n, stringBuilder);
                dataPrefix = stringBuilder.toString();
                isJDBCLoad = true;
            } else if (toks[n].equalsIgnoreCase("skip")) {
                checkNextTokenIsPresent(toks, n);
                String skip = toks[++n];
                try {
                    sql.getLoadParameters().setSkip(Long.parseLong(skip));
                } catch (NumberFormatException e) {
                    throw new StandardException("SKIP parameter should be a number. Actual value is \"" + skip + "\".");
                }
            } else if (toks[n].equalsIgnoreCase("nocheck")) {
                // A flag with no value, so n does not advance past a value.
                sql.getLoadParameters().setNoCheck(true);
            } else if (toks[n].equalsIgnoreCase("driverversion")) {
                checkNextTokenIsPresent(toks, n);
                // Used only when the path turns out to be a JDBC URL, where it is passed to
                // Drivers.parse.
                driverVersion = Parser.removeSurroundingSimpleQuotes(toks[++n]);
            } else {
                throw new StandardException("Parameter '" + toks[n] + "' doesn't exist for LOAD operation.");
            }
        }

        // This runs after the option loop, so DRIVERVERSION is known; it overrides any FORMAT
        // given, and dataDir is replaced by the URL of the parsed driver.
        if (dataDir.startsWith("jdbc:")) {
            sql.getLoadParameters().setDataJdbc(Drivers.parse(dataDir, driverVersion));
            dataDir = sql.getLoadParameters().getDataJdbc().getUrl();
            dataFormat = LoadContext.Format.JDBC;
        }

        // The existence check is done only for formats other than MEMORY and JDBC.
        if (dataFormat != LoadContext.Format.MEMORY && dataFormat != LoadContext.Format.JDBC) {
            try {
                if (!checkLoadFolderExists(dataDir)) {
                    throw new StandardException("File " + dataDir + " doesn't exists. Can't load from this file or folder");
                }
            } catch (IOException e) {
                throw new StandardException("File " + dataDir + " doesn't exists. Can't load from this file or folder", e);
            }
        }

        sql.getLoadParameters().setDataDir(dataDir);

        sql.getLoadParameters().setDataFormat(dataFormat);
        sql.getLoadParameters().setDataPrefix(dataPrefix);
        sql.getLoadParameters().setDataSuffix(dataSuffix);
        sql.getLoadParameters().setDataSample(dataSample);

        // The default separator is chosen after the format is final, so a JDBC switch or a FORMAT
        // option changes which default applies.
        if (dataSep == null) {
            dataSep = LoadContext.getDefaultSeparator(dataFormat);
        }

        sql.getLoadParameters().setDataSep(dataSep);
        sql.getLoadParameters().setLocale(locale);
        sql.getLoadParameters().setPattern(pattern);
        sql.getLoadParameters().setDirectoryPattern(dpattern);
    }

    private void checkNextTokenIsPresent(String[] toks, int position) throws StandardException {
        checkNextTokenIsPresent(toks, position, false);
    }

    /**
     * Throws when the keyword is the last token. With checkQuotedString set, it also throws when
     * the next token does not start with a quote. Both messages repeat the keyword.
     */
    private void checkNextTokenIsPresent(String[] toks, int position, boolean checkQuotedString) throws StandardException {
        if (position + 1 >= toks.length) {
            throw new StandardException("Parameter " + toks[position] + " doesn't have a quoted value after. Syntax is : "
                    + toks[position] + " 'value'");
        }
        if (checkQuotedString && !toks[position + 1].startsWith("'")) {
            throw new StandardException("Parameter "
                    + toks[position] + " doesn't have a quoted value after. Syntax is : "
                    + toks[position] + " '" + toks[position + 1] + "'"
            );
        }
    }

    /**
     * Without impersonation the check runs as the server's own identity. With impersonation it
     * runs as a proxy of sql.user over the login user, and any failure in that path, including an
     * IOException from the check, becomes the same "doesn't exists" StandardException.
     */
    private boolean checkLoadFolderExists(final String dataDir) throws IOException, StandardException {
        if (!ConfSecurityOptions.IMPERSONATION.getBoolean()) {
            return IO.fileExists(dataDir);
        } else {
            try {
                UserGroupInformation ugi = UserGroupInformation.createProxyUser(sql.user, UserGroupInformation.getLoginUser());
                return ugi.doAs(new PrivilegedExceptionAction<Boolean>() {
                    @Override
                    public Boolean run() throws Exception {
                        return IO.fileExists(dataDir);
                    }
                });
            } catch (Throwable e) {
                throw new StandardException("File " + dataDir + " doesn't exists. Can't load from this file or folder", e);
            }
        }
    }

    /**
     * @param toks - sql query tokens
     * @param pos  - current position
     * @param sb   - output
     * @return next position of tokens (last part of query should be quoted)
     */
    private int getQuoteTokens(String[] toks, int pos, StringBuilder sb) throws StandardException {
        // The first value token must open with a quote; that quote is cut from the array entry
        // itself, so toks is changed in place.
        if (!toks[pos].startsWith("'")) {
            throw new StandardException("Quote ' is expected");
        }

        toks[pos] = toks[pos].substring(1);
        for (int n = pos; n < toks.length; n++) {
            // Tokens are joined back with one space each, so a run of whitespace inside the query
            // becomes a single space.
            if (sb.length() > 0) {
                sb.append(' ');
            }

            String m = toks[n];
            // The scan stops at the first quote that is not escaped and returns that token's
            // index; any characters after the quote in the same token are dropped.
            for (int i = 0; i < m.length(); i++) {
                // A backslash followed by a quote is an escaped quote: "it\'s" adds "it's" and
                // skips both characters.
                if (m.charAt(i) == '\\' && i + 1 < m.length() && m.charAt(i + 1) == '\'') {
                    // replace with '
                    sb.append('\'');
                    i++;
                } else if (m.charAt(i) == '\'') {
                    // end of quote tokens
                    return n;
                } else {
                    sb.append(m.charAt(i));
                }
            }
        }
        // Reached when no token holds a closing quote.
        throw new StandardException("Quote ' is expected");
    }


    /**
     * Appends tokens to sb until one ends in a single or double quote, adding a space after each
     * earlier token, and returns the closing token's index. For example, ["'a", "b'"] from index 0
     * builds "'a b'" and returns 1, while "'/x'" alone returns at once. If no token closes the
     * path, it returns tokens.length and sb ends with a space.
     */
    @VisibleForTesting
    public int aggregateDatadir(String[] tokens, int index, StringBuilder sb) {
        for (; index < tokens.length; index++) {
            if (tokens[index].endsWith("'") || tokens[index].endsWith("\"")) {
                sb.append(tokens[index]);
                return index;
            }
            else {
                sb.append(tokens[index]).append(" ");
            }
        }
        return index;
    }
}
