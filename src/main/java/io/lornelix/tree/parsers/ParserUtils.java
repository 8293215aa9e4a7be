/*
 * Static helpers used while parsing SQL and table definitions. canSendSelectOnOneNode recursively
 * checks a query and its subqueries against the kind of table each one reads. addFilter parses a
 * filter definition for a VTable, and another group resolves schema names and strips quotes, null
 * characters and tagged lines from text. findEqualRef collects literal values compared by equality
 * to a column, and extractTokens splits text into tokens. The methods share no state beyond
 * constant patterns and the quote set.
 */
package io.lornelix.tree.parsers;

import com.foundationdb.sql.StandardException;

import io.lornelix.Schema;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.tree.BoolAnd;
import io.lornelix.tree.BoolEqual;
import io.lornelix.tree.OpTree;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.SParse;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.tree.ValNum;
import io.lornelix.tree.ValStr;
import io.lornelix.util.FieldEscaper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class ParserUtils {

    /**
     * The text is a backslash followed by a zero; the pattern is compiled LITERAL so the backslash
     * is not read as a regex escape.
     */
    private static final String BACKSLASH_ZERO = "\\0";
    private static final Pattern BACKSLASHZERO_IN_STRING_PATTERN = Pattern.compile(BACKSLASH_ZERO, java.util.regex.Pattern.LITERAL);

    private static final Set<Character> QUOTES = Stream.of('`', '"', '\'').collect(Collectors.toSet());

    public static boolean canSendSelectOnOneNode(SQL sql, boolean isRequest) {
        // A query with no table gives false without looking at its subqueries.
        if (sql.table == null) return false;
        return isOnlyDimTable(sql, isRequest);
    }

    /**
     * Every subquery must pass first. Then the real VTable decides in this order: dummy gives
     * true, non-temporary fact gives false, union outside a request gives false, and dimension
     * gives true. Otherwise a query without subqueries passes only if it is a union, and one with
     * subqueries passes.
     */
    private static boolean isOnlyDimTable(SQL sql, boolean isRequest) {
        VTable realVTable = sql.getRealVTable();
        if (sql.getSubQueryCount() > 0) {
            // check subquery are all on dim
            for (SQL sub : sql.getMySubQueries()) {
                if (!isOnlyDimTable(sub, isRequest))
                    return false;
            }
        }

        if (realVTable.isDummy())
            return true;

        // A temporary table skips the fact-table rejection and falls through to the remaining
        // checks.
        if (realVTable.isTemporaryTable()) {
            // ok can select on one node
        } else if (realVTable.isFactTable()) {
            return false;
        }
        // Union tables are rejected only when isRequest is false, so a union reaching the final
        // checks is always part of a request.
        if (!isRequest) {
            if (realVTable.isUnion()) {
                return false;
            }
        }
        if (realVTable.isDimensionTable()) {
            return true;
        }
        // Example: a non-dummy, non-dimension, non-fact table with no subqueries returns true only
        // when it is a union.
        if (sql.getSubQueryCount() == 0)
            return realVTable.isUnion();
        return true;
    }

    public static VTable.Filter addFilter(String colDef, VTable vtable) throws StandardException {
        SParse sparseFilter = new SParse(colDef.trim());
        String filterName;
        // The text read up to "(" is split on spaces; exactly two words make the second one,
        // lowercased, the filter name, and any other count falls back to a generated name.
        String[] splitFilterAndName = sparseFilter.next("(").split(" ");
        if (splitFilterAndName.length == 2) {
            filterName = splitFilterAndName[1].toLowerCase().trim();
        } else {
            filterName = generateFilterName(vtable);
        }
        // getFilter returns -1 for an unknown name, so any existing filter with this name makes
        // the definition fail.
        if (vtable.getFilter(filterName) != -1) {
            throw new StandardException("Filter " + filterName + " already exists on table " + vtable.getFullName());
        }
        return new VTable.Filter(filterName, sparseFilter.next(")", "(", ")"));
    }

    public static String generateFilterName(VTable vtable) {
        // Names follow the current filter count, so a table that already has 2 filters gets
        // "filter2".
        return "filter" + vtable.getFilters().size();
    }

    public static Schema parseSchema(String src) {
        return Schemas.get(parseSchemaName(src));
    }

    public static String parseSchemaName(String src) {
        // Blank input, including null, gives null; otherwise backticks are dropped and the result
        // lowercased, so "`Sales`" becomes "sales".
        if (StringUtils.isBlank(src)) {
            return null;
        }
        return src.replace("`", "").toLowerCase();
    }

    /**
     * Cuts each occurrence of tag up to its line end, and dec sets where copying resumes after
     * that newline. Trace removeTag("a#x\nb", "#", 1): "a" is kept, the newline sits at index 3,
     * copying resumes at 4 and the result is "ab". With dec 0 the newline is kept, giving "a\nb".
     * A tag on a line with no newline drops everything after it.
     */
    public static String removeTag(String s, String tag, int dec) {
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        int lasti = 0;
        while ((i = s.indexOf(tag, i)) != -1) {
            sb.append(s.substring(lasti, i));
            int newline = s.indexOf("\n", i);
            if (newline == -1) {
                // tag on the last line: drop the rest
                lasti = -1;
                break;
            }
            lasti = i = newline + dec;
        }
        if (lasti != -1) {
            sb.append(s.substring(lasti));
        }
        return sb.toString();
    }

    public static String escapeNullChar(String str) {
        if (str == null) {
            return null;
        } else {
            // replace null bytes values
            String tmp = str.replace('\0', '?');
            // replace string "\0" (read by the sql parser as 2 chars, a backslash and a 0) :
            if (tmp.contains(BACKSLASH_ZERO)) {
                // Both the real NUL character and the two-character escape become "?", so the text
                // a, backslash, 0, b becomes "a?b".
                tmp = BACKSLASHZERO_IN_STRING_PATTERN.matcher(tmp).replaceAll("?");
            }
            return tmp;
        }
    }

    public static String unquote(String s) {
        return FieldEscaper.unQuoteFieldName(s);
    }

    public static String unquoteAll(String s) {
        String res = unquote(s);
        if (res == null) {
            return null;
        }
        // After backticks are stripped, every single and double quote anywhere in the string is
        // removed, not only those at the ends.
        return res.replaceAll("'|\"", "");
    }

    /**
     * unquote if first and last are the same and ' or " or `
     */
    public static String unquoteStartEnd(String s) {
        if (s == null)
            return null;

        int length = s.length();
        // A string shorter than 2 cannot hold a matching pair and is returned unchanged. "'ab'"
        // becomes "ab", but "'ab\"" is left as is because its ends differ.
        if (length < 2) {
            return s;
        }

        char start = s.charAt(0);
        char end = s.charAt(length - 1);
        if (start != end) {
            return s;
        }

        for (char quote : QUOTES) {
            if (start == quote) {
                return s.substring(1, length - 1);
            }
        }
        return s;
    }

    /**
     * unquote words separated by a dot
     */
    public static String unquoteByDot(String s) {
        if (s == null)
            return null;

        // The split ignores quoting, so a dot inside a quoted word splits it too: "`a.b`.c" gives
        // the words "`a", "b`" and "c", and the first two keep their backticks.
        String[] allWords = s.split("\\.");

        for (int i = 0; i < allWords.length; i++) {
            allWords[i] = unquoteStartEnd(allWords[i]);
        }
        return String.join(".", allWords);
    }

    /**
     * Descends through AND nodes only. For each equality whose left side is a reference to colName
     * with join identifier -1 and whose right side is a string or number literal, it appends that
     * right side to vtree. For "x = 1 AND y = 'a' AND x = 2" and colName x, it adds the literals 1
     * and 2. Equalities with the literal on the left, or under an OR, are not collected.
     */
    public static void findEqualRef(Tree tree, String colName, List<Tree> vtree) {
        if (tree instanceof BoolAnd) {
            OpTree op = (OpTree) tree;
            findEqualRef(op.op1, colName, vtree);
            findEqualRef(op.op2, colName, vtree);
        } else if (tree instanceof BoolEqual) {
            BoolEqual eq = (BoolEqual) tree;
            if (eq.op1 instanceof RefTree) {
                RefTree ref = (RefTree) eq.op1;
                if (ref.fieldName.equals(colName) && ref.getJoinIdentifier() == -1) {
                    if (eq.op2 instanceof ValStr || eq.op2 instanceof ValNum) {
                        vtree.add(eq.op2);
                    }
                }
            }
        }
    }

    public static String[] extractTokens(String sql) {
        ArrayList<String> tokens = new ArrayList<>();
        SParse sparser = new SParse(sql);
        String token = null;
        // Tokens are read until the parser returns null at the end of the input, and then copied
        // into an array.
        while ((token = sparser.next(" \r\n\t")) != null) {
            tokens.add(token);
        }
        return tokens.toArray(new String[0]);
    }


}
