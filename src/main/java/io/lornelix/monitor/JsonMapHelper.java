package io.lornelix.monitor;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a nested JSON object path by path: get(key) returns the child object under key, created
 * on first use, and put sets a value. getRoot() is the tree as nested maps, in insertion order, as
 * {@code Json.createObjectBuilder(Map)} takes it.
 */
public class JsonMapHelper {

  private final Map<String, Object> root = new LinkedHashMap<>();
  private final Map<String, JsonMapHelper> children = new HashMap<>();

  /**
   * @return the child object under key, created (and replacing any value there) on first use
   */
  public JsonMapHelper get(String key) {
    JsonMapHelper child = children.get(key);
    if (child == null) {
      child = new JsonMapHelper();
      children.put(key, child);
      root.put(key, child.root);
    }
    return child;
  }

  /**
   * Sets a value: a number, a boolean, a string or a map of such values. A child object under the
   * same key is replaced.
   */
  public void put(String key, Object value) {
    children.remove(key);
    root.put(key, value);
  }

  public Map<String, Object> getRoot() {
    return root;
  }
}
