/*
 * Strips ODBC {fn ...} escapes from SQL text while keeping what they wrap: FnParse copies
 * characters, leaving literal contents untouched, and pushes one flag per opening brace so each
 * closing brace knows whether it ends an escape. For example {fn UCASE(x)} becomes UCASE(x).
 */
package io.lornelix.tree;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Hack odbc function.
 */
public class HackFunction {

  public static String stripFn(String s) {
    // Text without fn cannot hold an escape, so it is returned as is.
    if (!s.contains("fn")) {
      return s;
    }

    FnParse parse = new FnParse(s);
    parse.clean();
    return parse.clean.toString();
  }

  private static class FnParse extends AbstractParse {
    final StringBuilder clean = new StringBuilder();
    final String source;
    private int inFn;
    private final Deque<Boolean> braces = new ArrayDeque<>();

    public FnParse(String source) {
      this.source = source;
    }

    public void clean() {
      for (int n = 0; n < source.length(); n++) {
        final char c = source.charAt(n);
        if (checkLiterals(c) || inLiteral()) {
          clean.append(c);
        } else {
          switch (c) {
          case '{':
            int nb = isFn(n);
            if (nb != n) {
              // n moves to the char just after fn, and the loop's increment then steps past that
              // char too.
              n = nb;
              ++inFn;
              braces.push(Boolean.TRUE);
              continue;
            }
            braces.push(Boolean.FALSE);
            break;
          case '}':
            // A closing brace is dropped only when it closes an fn escape; any other brace is kept.
            if (!braces.isEmpty() && braces.pop()) {
              --inFn;
              continue;
            }
            break;
          default:
            break;
          }
          clean.append(c);
        }
      }
    }

    private int isFn(int n) {
      // Returns n itself when the text after the brace and separators is not fn, which the caller
      // reads as no escape.
      int idx = skipSeparator(n + 1);
      if (idx >= 0 && idx + 1 < source.length() && source.charAt(idx) == 'f' && source.charAt(idx + 1) == 'n') {
        return idx + 2;
      }
      return n;
    }

    private int skipSeparator(int idx) {
      for (int n = idx; n < source.length(); n++) {
        char next = source.charAt(n);
        if (next != ' ' && next != '\t' && next != '\n') {
          return n;
        }
      }
      return -1;
    }
  }
}
