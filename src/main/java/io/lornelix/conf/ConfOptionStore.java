package io.lornelix.conf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Every {@link ConfOption} created, in creation order. An option registers itself from its
 * constructor, so an options class contributes its options once it is initialized;
 * {@link ConfOptions} initializes them all before reading this store.
 */
public final class ConfOptionStore {

  private static final List<ConfOption> OPTIONS = new CopyOnWriteArrayList<>();

  private ConfOptionStore() {
  }

  static void register(ConfOption option) {
    OPTIONS.add(option);
  }

  /**
   * A copy of the options created so far.
   */
  public static Collection<ConfOption> allOptions() {
    return new ArrayList<>(OPTIONS);
  }

  /**
   * The options created so far that can change at runtime: marked dynamic or given a setter.
   */
  public static Collection<ConfOption> dynamicOptions() {
    return OPTIONS.stream().filter(ConfOption::isDynamic).collect(Collectors.toList());
  }
}
