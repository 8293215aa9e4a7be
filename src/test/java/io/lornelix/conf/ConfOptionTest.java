/*
 * Checks how configuration options resolve their value from a default, from a key in the shared
 * ConfigurationProperties, and from an override that wins over both, with builder bounds that
 * reject an out-of-range configured value. It also covers updateValue with and without a setter,
 * transforms in and out with a hidden display value, size and list parsing, byte display, and
 * quote stripping. Tests that put keys in the process-wide properties remove them in finally, so
 * later tests do not see them.
 */
package io.lornelix.conf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class ConfOptionTest {

  @Test
  void configuredValueWinsOverDefaultUntilOverridden() {
    Properties properties = ConfigurationProperties.getProperties();
    properties.setProperty("test.option.configured", "12");
    properties.setProperty("test.option.out-of-bounds", "99");
    try {
      ConfOption unset = new ConfOption("test.option.unset", 5, "d");
      ConfOption configured = new ConfOption("test.option.configured", 5, "d");
      // The builder sets bounds of 0 to 10, so the configured 99 is rejected and getInt returns
      // the default 5.
      ConfOption outOfBounds = new ConfOption.ConfOptionBuilder("test.option.out-of-bounds", 5, "d")
          .withMin(0L).withMax(10L).build();
      assertEquals(5, unset.getInt());
      assertEquals(12L, configured.getLong());
      // a configured value outside the bounds is refused and the default kept
      assertEquals(5, outOfBounds.getInt());
      // The override replaces the configured 12.
      configured.setOverride(3L);
      assertEquals(3, configured.getInt());
      // A null default with nothing configured gives a null string.
      assertNull(new ConfOption("test.option.null", null, "d").getString());
    } finally {
      properties.remove("test.option.configured");
      properties.remove("test.option.out-of-bounds");
    }
  }

  @Test
  void updateValueChecksBoundsThenUsesSetterOrOverride() {
    List<String> received = new ArrayList<>();
    // Giving a setter registers the option as dynamic; the plain option without one is not listed.
    ConfOption withSetter = new ConfOption.ConfOptionBuilder("test.option.setter", 1, "d")
        .withMin(0L).withMax(10L).withSetter(received::add).build();
    ConfOption plain = new ConfOption("test.option.plain", "a", "d");
    assertTrue(ConfOptionStore.dynamicOptions().contains(withSetter));
    assertFalse(ConfOptionStore.dynamicOptions().contains(plain));

    withSetter.updateValue("7");
    assertEquals(List.of("7"), received);
    // the setter stores the value itself, so it is unchanged here
    assertEquals(1, withSetter.getInt());
    // 11 is above the maximum and x is not a number; both throw before the setter runs, so
    // received still holds only 7.
    assertThrows(IllegalArgumentException.class, () -> withSetter.updateValue("11"));
    assertThrows(IllegalArgumentException.class, () -> withSetter.updateValue("x"));
    assertEquals(List.of("7"), received);

    // Without a setter, updateValue stores the value itself, so getString returns it.
    plain.updateValue("b");
    assertEquals("b", plain.getString());
  }

  @Test
  void transformAppliesToStoredForms() {
    Properties properties = ConfigurationProperties.getProperties();
    properties.setProperty("test.option.secret", "terces");
    try {
      // transformIn is applied to the configured text, so getString returns the reversed value;
      // transformOut applies the other function.
      ConfOption secret = new ConfOption.ConfOptionBuilder("test.option.secret", null, "d")
          .withNoValueInShowConfig(true)
          .withTransform(ConfOptionTest::reverse, ConfOptionTest::reverse)
          .build();
      assertEquals("secret", secret.getString());
      assertEquals("cba", secret.transformOut("abc"));
      assertEquals("abc", secret.transformIn("cba"));
      // withNoValueInShowConfig replaces the displayed value with five asterisks.
      assertEquals("*****", secret.buildDisplayValue());
      // An option without a transform returns its input from transformIn.
      assertEquals("abc", new ConfOption("test.option.no-transform", null, "d").transformIn("abc"));
    } finally {
      properties.remove("test.option.secret");
    }
  }

  @Test
  void sizesListsAndDisplay() {
    ConfOption size = new ConfOption("test.option.size", "256m", "d");
    // Sizes are read in megabytes: 256m is 256, 2G is 2 × 1024 = 2048, and a bare number is taken
    // as megabytes.
    assertEquals(256, size.getMegabyte());
    size.setOverride("2G");
    assertEquals(2048, size.getMegabyte());
    size.setOverride("512");
    assertEquals(512, size.getMegabyte());

    ConfOption list = new ConfOption("test.option.list", " a, ,b ", "d");
    // Entries are trimmed and blank ones are dropped; an empty string gives an empty array.
    assertArrayEquals(new String[] {"a", "b"}, list.getArray());
    list.setOverride("");
    assertEquals(0, list.getArray().length);

    // displayBytesAsMB shows 512 × 1024 × 1024 bytes as 512.
    ConfOption bytes = new ConfOption("test.option.bytes", 512L, "d", v -> { }, false, ConfOption::displayBytesAsMB);
    bytes.setOverride(512L * 1024 * 1024);
    assertEquals("512", bytes.buildDisplayValue());
    // The surrounding single quotes are stripped.
    assertEquals("x", new ConfOption("test.option.quoted", "'x'", "d").getUnquotedString());
  }

  private static String reverse(String value) {
    return new StringBuilder(value).reverse().toString();
  }
}
