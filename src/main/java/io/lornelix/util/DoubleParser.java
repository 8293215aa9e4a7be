/*
 * Parses decimal text with a locale-aware NumberFormat. When the format rejects the text or does
 * not consume all of it, parsing falls back to Java's standard parsing. getNumberFormat builds the
 * formats and sets the pattern "#.##" on them.
 */
package io.lornelix.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

public class DoubleParser {

  private DoubleParser() {
  }

  public static double parseDouble(String input, Locale locale) {
    return parseDouble(input, getNumberFormat(locale));
  }

  public static double parseDouble(String input, NumberFormat formatter) {
    // Null or empty input gives NaN instead of throwing.
    if (input == null || input.isEmpty()) {
      return Double.NaN;
    }
    ParsePosition position = new ParsePosition(0);
    Number val = formatter.parse(input, position);
    // For example "1e5" stops the format at the "e", so the index is 1 rather than 3 and
    // Double.parseDouble returns 100000; text that fallback cannot read throws
    // NumberFormatException.
    if (val == null || position.getIndex() != input.length()) {
      return Double.parseDouble(input);
    }

    return val.doubleValue();
  }

  public static float parseFloat(String input, NumberFormat formatter) {
    if (input == null || input.isEmpty()) {
      return Float.NaN;
    }
    ParsePosition position = new ParsePosition(0);
    Number val = formatter.parse(input, position);
    if (val == null || position.getIndex() != input.length()) {
      return Float.parseFloat(input);
    }

    return val.floatValue();
  }

  public static NumberFormat getNumberFormat(String locale) {
    // The tag is uppercased before Locale.forLanguageTag reads it.
    return getNumberFormat(Locale.forLanguageTag(locale.toUpperCase()));
  }

  public static NumberFormat getNumberFormat(Locale locale) {
    DecimalFormat instance = (DecimalFormat) NumberFormat.getInstance(locale);
    // The pattern caps formatted output at two fraction digits.
    instance.applyPattern("#.##");
    return instance;
  }
}
