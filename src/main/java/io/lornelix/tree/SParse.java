package io.lornelix.tree;

import com.foundationdb.sql.StandardException;

/**
 * This a simple class for parsing the source SQL.
 * The goal is to set to low level index on high level class.
 * This class is low level. At low level. nothing is know on SQL.
 * Just this class know the literal string.
 */
public class SParse extends AbstractParse {

    private final String src;
    private int pos; //current position
    private int restorePoint;

    public SParse(String src) {
        this.src = src;
    }

    public SParse(String src, int pos) {
        this.src = src;
        this.pos = pos;
    }

    public boolean isAtEnd(String separators) {
        skipSeparators(separators);
        return pos >= src.length();
    }

    public String getString() {
        return src;
    }

    public void restore() {
        pos = restorePoint;
    }

    /**
     * Only one mark is kept, so setting it again overwrites the previous one.
     */
    public void setRestoreMark() {
        restorePoint = pos;
    }




    public char getCurrentCharacter() {
        return src.charAt(pos);
    }

    public int getCurrentPosition() {
        return pos;
    }

    public void advance(int nbChars) {
        pos += nbChars;
    }


    /**
     * Characters inside a literal are never matched. If the character is not found, pos is left
     * unchanged.
     */
    public void eat(char lookingFor) {
        for (int n = pos; n < src.length(); n++) {
            final char c = src.charAt(n);
            checkLiterals(c);
            if (inLiteral()) {
                continue;
            }
            if (c == lookingFor) {
                pos = n + 1;
                return;
            }
        }
    }

    /**
     * Same scan as eat, but pos is not moved.
     */
    public int indexOf(char lookingFor) {
        for (int n = pos; n < src.length(); n++) {
            final char c = src.charAt(n);
            checkLiterals(c);
            if (inLiteral()) {
                continue;
            }
            if (c == lookingFor) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Scan for skip all character present in stops. Do nothing if inside
     * a literal string.
     *
     * @param stops String to skip.
     */
    public void skipSeparators(String stops) {
        while (pos < src.length()) {
            char c = src.charAt(pos);
            checkLiterals(c);
            if (inLiteral()) {
                // A second check undoes the first, so the scan that follows reads this character
                // afresh.
                checkLiterals(c);
                return;
            }
            if (stops.indexOf(c) == -1) {
                return;
            }
            pos++;
        }
    }

    /**
     * Same as {@link #next(String, String, String, boolean)} with stopFirst false.
     */
    public String next(String stop, String open, String close) {
        return next(stop, open, close, false);
    }

    /**
     * Read until a stop character found and return the string upto
     * that character. Character inside open and close haven't to be considered
     * to found the next character.
     *
     * @param stop      String of divider. The first character found wins.
     * @param open      String of character to nest the parenthesis.
     * @param close     String of character to un-nest the parenthesis.
     * @param stopFirst If true, separators after the stop character are not skipped.
     * @return The string found between pos and the stop character found.
     */
    public String next(String stop, String open, String close, boolean stopFirst) {
        skipSeparators(stop);
        // Null means nothing is left once the leading separators are skipped.
        if (pos >= src.length()) {
            return null;
        }
        int nbPar = 0;
        for (int n = pos; n < src.length(); n++) {
            char c = src.charAt(n);
            checkLiterals(c);
            if (inLiteral()) {
                continue;
            }
            // A stop character only counts at nesting depth zero. It is tested before open and
            // close, so a character present in both stop and open acts as a stop at depth zero.
            if (stop.indexOf(c) != -1 && nbPar == 0) {
                final String res = src.substring(pos, n);
                // The stop character itself is consumed. Unless stopFirst is set, following stop
                // characters are skipped too, so "a,,b" with stop "," yields "a" then "b".
                pos = n + 1;
                if (!stopFirst) {
                    skipSeparators(stop);
                }
                return res;
            }
            // The continue makes a character listed in both open and close count only as an
            // opener.
            if (open.indexOf(c) != -1) {
                nbPar++;
                continue;
            }
            if (close.indexOf(c) != -1) {
                nbPar--;
            }
        }
        // No stop character was found at depth zero, so the rest of the source is returned. Java
        // evaluates arguments left to right, so the substring starts at the old pos before pos is
        // moved to the end.
        return src.substring(pos, pos = src.length());
    }

    public String next(String stop) {
        return next(stop, "", "");
    }

    public String first(String stop) {
        return next(stop, "", "", true);
    }


    public String nextEnd() {
        return src.substring(pos, pos = src.length());

    }


    public static String trim(String src) {
        int i;
        for (i = 0; i < src.length() && " \r\n\t".indexOf(src.charAt(i)) != -1; i++) {

        }
        int j;
        for (j = src.length() - 1; j >= i && " \r\n\t".indexOf(src.charAt(j)) != -1; j--) {

        }

        return src.substring(i, j + 1);

    }

    public String nextTrim(String stop) {
        final String s = next(stop);
        if (s == null) {
            return null;
        }
        return trim(s);
    }

    public String nextTrim(String stop, String open, String close) {
        final String s = next(stop, open, close);
        if (s == null) {
            return null;
        }
        return trim(s);
    }

    /**
     * Leading sep characters of s are ignored and the comparison ignores case, so ("  Select x",
     * "SELECT", " ") gives true. An empty start always gives true.
     */
    public static boolean startWith(String s, String start, String sep) {
        int trim;
        for (trim = 0; trim < s.length() && sep.indexOf(s.charAt(trim)) != -1; trim++) {

        }
        for (int n = 0; n < start.length(); n++) {
            if (n + trim >= s.length()) {
                return false;
            }
            if (Character.toLowerCase(s.charAt(n + trim)) != Character.toLowerCase(start.charAt(n))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The match ignores case, and running out of input also throws.
     */
    public void testNext(String stop, String eq) throws StandardException {
        String next = next(stop);
        if (next == null || !next.equalsIgnoreCase(eq)) {
            throw new StandardException(eq + " is expected");
        }
    }

}
