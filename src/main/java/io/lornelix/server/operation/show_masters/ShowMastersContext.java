/*
 * Holds monitor ports by node address for one show-masters request, filled from responses into a
 * concurrent map and read by the master after it waits.
 */
package io.lornelix.server.operation.show_masters;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class ShowMastersContext {

  static final String ATTRIBUTE_KEY = ShowMastersContext.class.getCanonicalName();

  private final Map<String, Integer> monitorPorts = new ConcurrentHashMap<>();

  Map<String, Integer> monitorPorts() {
    return monitorPorts;
  }

  /**
   * Entries are merged, and an address already present takes the incoming port.
   */
  void addMonitorPorts(Map<String, Integer> monitorPorts) {
    this.monitorPorts.putAll(monitorPorts);
  }
}
