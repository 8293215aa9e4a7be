/*
 * Pools strings so equal values read repeatedly share one instance: each lookup returns the
 * instance already stored for an equal value, or stores and returns the given one. Three separate
 * pools are kept, sized from the constructor arguments for general and per-line values and at 3650
 * entries for dates; resetInlineData empties only the per-line pool.
 */
package io.lornelix.file;

import io.lornelix.util.SizedMap;

public class PoolDataCache {

   private SizedMap<String, String> stringMap;
   private SizedMap<String, String> dateMap;
   private SizedMap<String, String> inlineMap;

   public PoolDataCache(int eltInLine, int numberOfLines) {
      this.stringMap = new SizedMap<>(eltInLine * numberOfLines);
      this.inlineMap = new SizedMap<>(eltInLine);
      this.dateMap = new SizedMap<>(365 * 10);

   }

   public String getPooledString(String value) {
      return getPooledValue(stringMap, value);
   }

   public String getPooledDate(String value) {
      return getPooledValue(dateMap, value);
   }

   public String getPooledValueInLine(String value) {
      String result = inlineMap.get(value);
      if (result == null) {
         result = value;
         inlineMap.put(value, value);
      }
      return result;
   }

   public void resetInlineData() {
      inlineMap.clear();
   }

   private String getPooledValue(SizedMap<String, String> map, String value) {
      String result = map.get(value);
      if (result == null) {
         result = value;
         map.put(value, value);
      }
      return result;
   }

}
