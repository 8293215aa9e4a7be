package io.lornelix.tree;

public class AbstractParse {
    protected boolean escapedJustSeen = false;
    protected boolean isEscaped = false;

    protected boolean inLiteralQuote = false;
    protected boolean inLiteralDouble = false;
    protected boolean inBackQuote = false;

    protected boolean inLiteral() {
        return inLiteralQuote || inLiteralDouble ||
                (inBackQuote);
    }

    /**
     * Tracks quote and escape state for the given character.
     *
     * @param c the character
     * @return true if it is a quote, back quote or escape character
     */
    protected boolean checkLiterals(char c) {
        // Returns true for any quote or backslash, even when that character leaves the literal
        // state unchanged.
        switch (c) {
            case '"':
                if (!inBackQuote && !isEscaped && !inLiteralQuote) {
                    inLiteralDouble = !inLiteralDouble;
                }
                isEscaped = escapedJustSeen = false;
                return true;

            case '\'':
                if (!inBackQuote && !isEscaped && !inLiteralDouble) {
                    inLiteralQuote = !inLiteralQuote;
                }
                isEscaped = escapedJustSeen = false;
                return true;

            case '`':
                if (!inLiteralQuote && !isEscaped && !inLiteralDouble) {
                    inBackQuote = !inBackQuote;
                }
                // Like the quotes, a back quote clears the escape flags.
                isEscaped = escapedJustSeen = false;
                return true;

            case '\\':
                // A second backslash cancels the first, so a quote after two backslashes still
                // toggles its literal.
                if (escapedJustSeen) {
                    isEscaped = escapedJustSeen = false;
                } else {
                    escapedJustSeen = isEscaped = true;
                }
                return true;

            default:
                isEscaped = escapedJustSeen = false;
                return false;
        }
    }
}
