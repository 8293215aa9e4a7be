/*
 * Sample whose cardinalities come from rows fetched from an external source, built with a log
 * prefix and a user.
 */
package io.lornelix.admin.sampling;

import io.lornelix.VTable;

public class ExternalSample extends AbstractSample {

   public ExternalSample(VTable vtable, final String logPrefix, String user) {
      super(new ExternalTableSampling(vtable, logPrefix, user));
   }
}
