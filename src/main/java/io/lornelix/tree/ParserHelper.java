/*
 * Static helpers that recognize SET commands, split them into a key and a value, and rewrite SQL
 * text before the FoundationDB parser sees it. replaceSQL takes the parentheses off current_*
 * calls and turns SPLIT(a,b)[i] into SPLIT(a, b, i). It also changes " rlike " to " like " and
 * backquotes a bare default. schema prefix outside quoted literals. parseStatementNode enables
 * double-quoted strings and parses the rewritten text.
 */
package io.lornelix.tree;

import com.foundationdb.sql.StandardException;
import com.foundationdb.sql.parser.SQLParser;
import com.foundationdb.sql.parser.SQLParserFeature;
import com.foundationdb.sql.parser.StatementNode;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class ParserHelper {

  private ParserHelper() {
  }

  /**
   * A statement counts as a SET command when it starts with one of these prefixes. The caller must
   * lowercase the statement first.
   */
  private static final Collection<String> SET_KEYWORDS_LOWERCASE = Arrays.asList("set", "set_");
  private static final Pattern SET_COMMAND_PATTERN = Pattern.compile("set[_]?\\s+(\\S+)\\s*=\\s*(\\S+)\\s*", Pattern.CASE_INSENSITIVE);
  private static final Pattern SET2_COMMAND_PATTERN = Pattern.compile("set[_]?\\s+(\\S+)\\s*=\\s*[']([^']+)[']\\s*", Pattern.CASE_INSENSITIVE);
  /**
   * The group (\s*) holds whitespace, not literal parentheses, so this matches any current_ word.
   * It only decides whether the four current_* rewrites run at all.
   */
  private static final Pattern CURRENT = Pattern.compile("current_\\w+\\s*(\\s*)", Pattern.CASE_INSENSITIVE);
  private static final Pattern CURRENT_DATE = Pattern.compile("current_date\\s*\\(\\s*\\)", Pattern.CASE_INSENSITIVE);
  private static final Pattern CURRENT_TS = Pattern.compile("current_timestamp\\s*\\(\\s*\\)", Pattern.CASE_INSENSITIVE);
  private static final Pattern CURRENT_USER = Pattern.compile("current_user\\s*\\(\\s*\\)", Pattern.CASE_INSENSITIVE);
  private static final Pattern CURRENT_DATABASE = Pattern.compile("current_database\\s*\\(\\s*\\)", Pattern.CASE_INSENSITIVE);
  /**
   * The reluctant groups stop at the first comma and at the first closing parenthesis. DOTALL lets
   * the arguments span several lines.
   */
  private static final Pattern SPLIT_AS_ARRAY = Pattern.compile("SPLIT\\((.*?),(.*?)\\)\\s*\\[(.*?)]", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

  static boolean isSetCommand(String lowerCaseStatement) {
    return SET_KEYWORDS_LOWERCASE.stream().anyMatch(lowerCaseStatement::startsWith);
  }

  static Map.Entry<String, String> parseSetCommand(String statement) throws StandardException {
    // The quoted form is tried first so the value comes back without its quotes and may hold
    // spaces. For example, SET x = 'a b' gives (x, "a b") and set_ x=5 gives (x, "5"). A statement
    // neither pattern matches in full throws StandardException.
    Matcher matcher = SET2_COMMAND_PATTERN.matcher(statement);
    if (!matcher.matches()) {
      matcher = SET_COMMAND_PATTERN.matcher(statement);
      if (!matcher.matches()) {
        throw new StandardException("Invalid SET expression: '" + statement + "'");
      }
    }

    String key = matcher.group(1);
    String value = matcher.group(2);
    return new AbstractMap.SimpleEntry<>(key, value);
  }

  public static StatementNode parseStatementNode(final String sql) throws StandardException {
    final SQLParser sqlParser = new SQLParser();
    sqlParser.getFeatures().add(SQLParserFeature.DOUBLE_QUOTED_STRING);
    // The text is rewritten before it is parsed, so the parser never sees the raw current_*(),
    // SPLIT[...] or rlike forms.
    return sqlParser.parseStatement(ParserHelper.replaceSQL(sql));
  }

  /**
   * Normalizes the SQL before parsing: current_* calls, SPLIT indexing, rlike,
   * and quoting of the default schema outside literals.
   *
   * @return the string
   */
  public static String replaceSQL(String s) {
    if (CURRENT.matcher(s).find()) {
      s = replaceCurrents(s);
    }

    s = replaceSplit(s);
    // rlike is replaced only when a single space stands on each side of it, whatever its case.
    s = StringUtils.replaceIgnoreCase(s, " rlike ", " like ");

    final StringBuilder sb = new StringBuilder(s.length());
    boolean inLiteralSingleQuoted = false;
    boolean inLiteralDoubleQuoted = false;
    for (int n = 0; n < s.length(); n++) {
      final char c = s.charAt(n);
      // default. is rewritten only outside literals, at the start of the text or after a character
      // that is not a letter, digit or underscore, and only when at least one character follows
      // the dot. Adding 7 here plus the loop's own step skips all 8 characters. For example, from
      // default.t becomes from `default`.t, while mydefault.t stays as it is.
      if (( c == 'd' || c == 'D') && !inLiteralSingleQuoted && !inLiteralDoubleQuoted && n + 8 < s.length()
          && (n == 0 || !(Character.isLetterOrDigit(s.charAt(n - 1)) || s.charAt(n - 1) == '_')) && s.substring(n, n + 8)
          .equalsIgnoreCase("default.")) {
        sb.append("`default`.");
        n += 7;
      } else if (c == '\\' && n + 1 < s.length() && (inLiteralSingleQuoted || inLiteralDoubleQuoted)) {
        sb.append('\\');
        sb.append(s.charAt(n + 1));
        n++;
      } else {
        // A double quote inside a single-quoted literal does not change the state, and a single
        // quote inside a double-quoted literal does not either.
        if (!inLiteralSingleQuoted && c == '"') {
          inLiteralDoubleQuoted = !inLiteralDoubleQuoted;
        } else if (!inLiteralDoubleQuoted && c == '\'') {
          inLiteralSingleQuoted = !inLiteralSingleQuoted;
        }
        sb.append(c);
      }
    }
    return sb.toString();
  }

  private static String replaceCurrents(String s) {
    s = CURRENT_DATE.matcher(s).replaceAll("current_date");
    s = CURRENT_TS.matcher(s).replaceAll("current_timestamp");
    s = CURRENT_USER.matcher(s).replaceAll("current_user");
    s = CURRENT_DATABASE.matcher(s).replaceAll("current_database");
    return s;
  }

  private static String replaceSplit(final String str) {
    String after = str;
    String before;
    // The rewrite repeats until the text stops changing, so nested or chained SPLIT(...)[i] forms
    // are all converted. For example, SPLIT(s,x)[1] becomes SPLIT(s, x, 1).
    do {
      before = after;
      after = SPLIT_AS_ARRAY.matcher(before).replaceAll("SPLIT($1, $2, $3)");
    } while (!after.equals(before));
    return after;
  }

}
