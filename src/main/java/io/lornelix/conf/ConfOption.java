package io.lornelix.conf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One configuration option: a key, a default value and a description, with the current value read
 * from lornelix.conf (through {@link ConfigurationProperties}) unless it was changed at runtime.
 *
 * <p>The current value is resolved on first read: an override set by {@link #setOverride(String)}
 * or {@link #updateValue(String)} wins, then the value configured under the key (passed through
 * the input transform), then the default. Values are kept as strings and parsed by the typed
 * getters on each call.
 *
 * <p>Constructor arguments after the description: a boolean marks the option dynamic (it can be
 * SET and is reloaded from lornelix.conf and lornelix_ext.conf), a setter makes it dynamic and
 * receives each new value, the next boolean asks for the value to be printed at startup, and a
 * display function renders the value for show-config and logs.
 *
 * <p>Every option registers itself in {@link ConfOptionStore} when it is created.
 */
public class ConfOption {

  /**
   * Shared by the option classes, which log through it from their setters.
   */
  static final Logger LOGGER = LogManager.getLogger(ConfOption.class);

  private static final long BYTES_PER_MEGABYTE = 1024L * 1024L;
  private static final String MASKED_VALUE = "*****";

  private final String key;
  private final Object defaultValue;
  private final String description;
  private final boolean dynamic;
  private final boolean printAtStartup;
  private final boolean visibleInShowConfig;
  private final boolean noValueInShowConfig;
  private final Consumer<String> setter;
  private final Function<String, String> transformIn;
  private final Function<String, String> transformOut;
  private final Function<ConfOption, String> displayFunction;
  private final Long min;
  private final Long max;

  /**
   * Current value; meaningful only once resolved is true. Written before resolved, so a reader
   * that sees resolved also sees the value.
   */
  private volatile String value;
  private volatile boolean resolved;

  public ConfOption(String key, Object defaultValue, String description) {
    this(key, defaultValue, description, false, false);
  }

  public ConfOption(String key, Object defaultValue, String description, boolean dynamic) {
    this(key, defaultValue, description, dynamic, false);
  }

  public ConfOption(String key, Object defaultValue, String description, boolean dynamic, boolean printAtStartup) {
    this(new ConfOptionBuilder(key, defaultValue, description).withDynamic(dynamic), printAtStartup);
  }

  /**
   * The setter makes the option dynamic: it is called with each new value and must store it,
   * usually through {@link #setOverride(String)}.
   */
  public ConfOption(String key, Object defaultValue, String description, Consumer<String> setter) {
    this(key, defaultValue, description, setter, false);
  }

  public ConfOption(String key, Object defaultValue, String description, Consumer<String> setter, boolean printAtStartup) {
    this(new ConfOptionBuilder(key, defaultValue, description).withSetter(setter), printAtStartup);
  }

  public ConfOption(String key, Object defaultValue, String description, Consumer<String> setter, boolean printAtStartup,
                    Function<ConfOption, String> displayFunction) {
    this(new ConfOptionBuilder(key, defaultValue, description).withSetter(setter).withDisplayFunction(displayFunction),
        printAtStartup);
  }

  private ConfOption(ConfOptionBuilder builder, boolean printAtStartup) {
    if (StringUtils.isEmpty(builder.key)) {
      throw new IllegalArgumentException("A configuration option needs a key");
    }
    this.key = builder.key;
    this.defaultValue = builder.defaultValue;
    this.description = builder.description;
    this.dynamic = builder.dynamic || builder.setter != null;
    this.printAtStartup = printAtStartup;
    this.visibleInShowConfig = builder.visibleInShowConfig;
    this.noValueInShowConfig = builder.noValueInShowConfig;
    this.setter = builder.setter;
    this.transformIn = builder.transformIn;
    this.transformOut = builder.transformOut;
    this.displayFunction = builder.displayFunction;
    this.min = builder.min;
    this.max = builder.max;
    ConfOptionStore.register(this);
  }

  public String getKey() {
    return key;
  }

  public Object getDefaultValue() {
    return defaultValue;
  }

  public String getDescription() {
    return description;
  }

  boolean isDynamic() {
    return dynamic;
  }

  public boolean printAtStartup() {
    return printAtStartup;
  }

  public boolean isVisibleInShowConfig() {
    return visibleInShowConfig;
  }

  /**
   * True for secrets: show-config lists the key but never the value.
   */
  public boolean isNoValueInShowConfig() {
    return noValueInShowConfig;
  }

  /**
   * Current value as text, null when the option has neither a value nor a default.
   */
  public String getString() {
    if (!resolved) {
      resolve();
    }
    return value;
  }

  /**
   * Current value, or the fallback when the option has no value or an empty one.
   */
  public String getString(String fallback) {
    String current = getString();
    return StringUtils.isEmpty(current) ? fallback : current;
  }

  /**
   * Current value, or the value of the other option when this one is empty.
   */
  public String getString(ConfOption fallback) {
    return getString(fallback.getString());
  }

  /**
   * Current value, trimmed, without one pair of surrounding single or double quotes.
   */
  public String getUnquotedString() {
    String current = getString();
    if (current == null) {
      return null;
    }
    String trimmed = current.trim();
    if (trimmed.length() >= 2) {
      char first = trimmed.charAt(0);
      char last = trimmed.charAt(trimmed.length() - 1);
      if ((first == '"' || first == '\'') && first == last) {
        return trimmed.substring(1, trimmed.length() - 1);
      }
    }
    return trimmed;
  }

  public int getInt() {
    return Integer.parseInt(requireValue());
  }

  public long getLong() {
    return Long.parseLong(requireValue());
  }

  public double getDouble() {
    return Double.parseDouble(requireValue());
  }

  public float getFloat() {
    return Float.parseFloat(requireValue());
  }

  /**
   * "true" in any case gives true; anything else, including no value, gives false.
   */
  public boolean getBoolean() {
    String current = getString();
    return current != null && Boolean.parseBoolean(current.trim());
  }

  /**
   * Reads a size in megabytes. A plain number is taken as megabytes; a k, m, g or t suffix (an
   * optional trailing b is ignored, case does not matter) gives the unit: "256m" is 256, "2g" is
   * 2048, "512k" is 0.
   */
  public int getMegabyte() {
    String size = requireValue().toLowerCase(Locale.ROOT);
    if (size.endsWith("b")) {
      size = size.substring(0, size.length() - 1);
    }
    long kilobytesPerUnit = 1024L;
    int unit = size.isEmpty() ? -1 : "kmgt".indexOf(size.charAt(size.length() - 1));
    if (unit >= 0) {
      kilobytesPerUnit = 1L << (10 * unit);
      size = size.substring(0, size.length() - 1).trim();
    }
    return Math.toIntExact(Long.parseLong(size) * kilobytesPerUnit / 1024L);
  }

  /**
   * Comma-separated value split into trimmed, non-empty items; empty when there is no value.
   */
  public String[] getArray() {
    String current = getString();
    if (StringUtils.isBlank(current)) {
      return new String[0];
    }
    return Arrays.stream(current.split(","))
        .map(String::trim)
        .filter(item -> !item.isEmpty())
        .toArray(String[]::new);
  }

  /**
   * Same items as {@link #getArray()}, in a new modifiable list.
   */
  public List<String> getList() {
    return new ArrayList<>(Arrays.asList(getArray()));
  }

  /**
   * Replaces the current value; no setter is called and no bound is checked.
   */
  public synchronized void setOverride(String newValue) {
    value = newValue;
    resolved = true;
  }

  public void setOverride(long newValue) {
    setOverride(Long.toString(newValue));
  }

  /**
   * Applies a new value: it is checked against the bounds, then handed to the setter when there is
   * one (the setter stores it), else stored as the override.
   *
   * @throws IllegalArgumentException when the value is out of bounds or not a number for a bounded
   *     option
   */
  public void updateValue(String newValue) {
    checkBounds(newValue);
    if (setter != null) {
      setter.accept(newValue);
    } else {
      setOverride(newValue);
    }
    LOGGER.info("Option {} updated to {}", key, buildDisplayValue());
  }

  /**
   * Turns a value as stored in a configuration file into the value the option holds (for instance,
   * decrypts it). Without an input transform the value is returned unchanged.
   */
  public String transformIn(String stored) {
    return transformIn == null || stored == null ? stored : transformIn.apply(stored);
  }

  /**
   * Turns a value into the form written to a configuration file (for instance, encrypts it).
   * Without an output transform the value is returned unchanged.
   */
  public String transformOut(String current) {
    return transformOut == null || current == null ? current : transformOut.apply(current);
  }

  /**
   * Value as shown to users: masked for secrets, else rendered by the display function when the
   * option has one, else the value itself.
   */
  public String buildDisplayValue() {
    if (noValueInShowConfig) {
      return MASKED_VALUE;
    }
    return displayFunction == null ? getString() : displayFunction.apply(this);
  }

  /**
   * Display function for options held in bytes but configured in megabytes: 536870912 shows as
   * 512. A value that is not a number is shown as it is.
   */
  public String displayBytesAsMB() {
    String current = getString();
    if (current == null) {
      return null;
    }
    try {
      return Long.toString(Long.parseLong(current.trim()) / BYTES_PER_MEGABYTE);
    } catch (NumberFormatException e) {
      return current;
    }
  }

  @Override
  public String toString() {
    return key + "=" + buildDisplayValue();
  }

  private String requireValue() {
    String current = getString();
    if (current == null) {
      throw new IllegalStateException("The option '" + key + "' has no value");
    }
    return current.trim();
  }

  /**
   * First read: the value configured under the key, passed through the input transform and
   * checked against the bounds, else the default. A configured value that cannot be used is
   * logged and the default is kept.
   */
  private synchronized void resolve() {
    if (resolved) {
      return;
    }
    String resolvedValue = defaultValue == null ? null : String.valueOf(defaultValue);
    String configured = ConfigurationProperties.getProperty(key);
    if (configured != null) {
      try {
        String candidate = transformIn(configured);
        checkBounds(candidate);
        resolvedValue = candidate;
      } catch (RuntimeException e) {
        LOGGER.error("Invalid value configured for option '{}', the default value is used instead: {}",
            key, e.getMessage());
      }
    }
    value = resolvedValue;
    resolved = true;
  }

  private void checkBounds(String candidate) {
    if (min == null && max == null) {
      return;
    }
    final double number;
    try {
      number = Double.parseDouble(candidate.trim());
    } catch (NullPointerException | NumberFormatException e) {
      throw new IllegalArgumentException("The option '" + key + "' expects a number, not '" + candidate + "'", e);
    }
    if ((min != null && number < min) || (max != null && number > max)) {
      throw new IllegalArgumentException("The option '" + key + "' must be between "
          + (min == null ? "-infinity" : min) + " and " + (max == null ? "+infinity" : max) + ", not " + candidate);
    }
  }

  /**
   * Builds an option step by step. By default an option is visible in show-config, not dynamic,
   * without setter, transform, display function or bounds.
   */
  public static class ConfOptionBuilder {

    private final String key;
    private Object defaultValue;
    private String description;
    private boolean dynamic;
    private boolean visibleInShowConfig = true;
    private boolean noValueInShowConfig;
    private Consumer<String> setter;
    private Function<String, String> transformIn;
    private Function<String, String> transformOut;
    private Function<ConfOption, String> displayFunction;
    private Long min;
    private Long max;

    /**
     * An option without default value; the description is given by {@link #withDescription}.
     */
    public ConfOptionBuilder(String key) {
      this.key = key;
    }

    public ConfOptionBuilder(String key, Object defaultValue, String description) {
      this.key = key;
      this.defaultValue = defaultValue;
      this.description = description;
    }

    public ConfOptionBuilder withDescription(String description) {
      this.description = description;
      return this;
    }

    public ConfOptionBuilder withDynamic(boolean dynamic) {
      this.dynamic = dynamic;
      return this;
    }

    public ConfOptionBuilder withVisibleInShowConfig(boolean visibleInShowConfig) {
      this.visibleInShowConfig = visibleInShowConfig;
      return this;
    }

    public ConfOptionBuilder withNoValueInShowConfig(boolean noValueInShowConfig) {
      this.noValueInShowConfig = noValueInShowConfig;
      return this;
    }

    /**
     * The setter receives each new value and must store it; an option with a setter is dynamic.
     */
    public ConfOptionBuilder withSetter(Consumer<String> setter) {
      this.setter = setter;
      return this;
    }

    /**
     * @param in  from the stored form (configuration files) to the held value
     * @param out from the held value to the stored form
     */
    public ConfOptionBuilder withTransform(Function<String, String> in, Function<String, String> out) {
      this.transformIn = in;
      this.transformOut = out;
      return this;
    }

    public ConfOptionBuilder withDisplayFunction(Function<ConfOption, String> displayFunction) {
      this.displayFunction = displayFunction;
      return this;
    }

    /**
     * Lowest value accepted from configuration and from updates.
     */
    public ConfOptionBuilder withMin(long min) {
      this.min = min;
      return this;
    }

    /**
     * Highest value accepted from configuration and from updates.
     */
    public ConfOptionBuilder withMax(long max) {
      this.max = max;
      return this;
    }

    public ConfOption build() {
      return new ConfOption(this, false);
    }
  }
}
