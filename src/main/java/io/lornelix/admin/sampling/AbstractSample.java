/*
 * Caches cardinality values per column combination in a map keyed by the string list that getKeys
 * builds from the fields, and hands the table sampling to the superclass. copyIn replays the whole
 * cache into another computer.
 */
package io.lornelix.admin.sampling;

import io.lornelix.Field;
import io.lornelix.admin.CardinalityComputer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractSample extends CardinalityComputer {

   /**
    * Two keys match only if their strings are equal and in the same order, because List equality
    * compares element by element.
    */
   protected final Map<List<String>, Integer> hcards = new HashMap<>();
   public AbstractSample(AbstractTableSampling defaultSampling) {
      super(defaultSampling);
   }

   @Override
   public void copyIn(CardinalityComputer cc) {
      // On another AbstractSample, copyCachedCardinality puts each key directly, so an entry
      // already cached there under the same key is overwritten.
      hcards.entrySet().stream().forEach(e -> cc.copyCachedCardinality(e.getKey(), e.getValue()));
   }

   @Override
   public Integer getCachedCardinality(List<Field> cols) {
      return hcards.get(getKeys(cols));
   }

   @Override
   public void setCachedCardinality(List<Field> cols, int card) {
      hcards.put(getKeys(cols), card);
   }

   @Override
   public void copyCachedCardinality(List<String> keys, int card) {
      hcards.put(keys, card);
   }
}
