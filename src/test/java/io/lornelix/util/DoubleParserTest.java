/*
 * Checks DoubleParser with a French number format. The decimal comma is read first and a plain dot
 * number is the fallback. Empty or null text gives NaN, and text that neither reader accepts
 * throws.
 */
package io.lornelix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.NumberFormat;
import java.util.Locale;
import org.junit.jupiter.api.Test;

class DoubleParserTest {

  @Test
  void localeFormatFirstThenPlainParseAsFallback() {
    NumberFormat french = DoubleParser.getNumberFormat(Locale.FRANCE);
    assertEquals(1.5, DoubleParser.parseDouble("1,5", french));
    // the French formatter stops at '.', so the plain parser reads it
    assertEquals(1.5, DoubleParser.parseDouble("1.5", french));
    assertEquals(2.25f, DoubleParser.parseFloat("2,25", french));
    assertTrue(Double.isNaN(DoubleParser.parseDouble("", french)));
    assertTrue(Float.isNaN(DoubleParser.parseFloat(null, french)));
    // The trailing x is not dropped to give a partial 1.5; the whole text must be a number.
    assertThrows(NumberFormatException.class, () -> DoubleParser.parseDouble("1,5x", french));
  }
}
