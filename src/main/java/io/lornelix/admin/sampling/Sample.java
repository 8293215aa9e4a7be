/*
 * Sample over an internal table that builds a TableSampling, extracting rows at construction, with
 * an empty log prefix when none is given.
 */
package io.lornelix.admin.sampling;

import io.lornelix.VTable;

public class Sample extends AbstractSample {

   public Sample(VTable vtable, final String logPrefix) {
      super(new TableSampling(vtable, logPrefix));
   }

   public Sample(VTable vtable) {
      this(vtable, "");
   }
}
