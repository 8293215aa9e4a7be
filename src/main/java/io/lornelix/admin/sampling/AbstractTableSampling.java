/*
 * Base for table samplings that hold the virtual table, an optional user and a Line reused to
 * evaluate fields. Subclasses fill the Line in initLines and call extractLines(logPrefix) from
 * their own constructors; that call times the subclass's extractLines and logs the duration.
 */
package io.lornelix.admin.sampling;

import io.lornelix.VTable;
import io.lornelix.admin.CardinalitySampling;
import io.lornelix.tree.Line;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractTableSampling extends CardinalitySampling {

   private static final Logger LOGGER = LogManager.getLogger(AbstractTableSampling.class);

   private final VTable vtable;
   protected Line line;
   protected final String user;

   public AbstractTableSampling(VTable vtable, String user) {
      this.vtable = vtable;
      this.user = user;
      // Runs inside the superclass constructor, before subclass field initialisers, so a subclass
      // field assigned in initLines keeps its value only if it has no initialiser of its own.
      initLines();
   }

   public AbstractTableSampling(VTable vtable) {
      this(vtable, null);
   }

   @Override
   public VTable getVTable() {
      return vtable;
   }

   protected void extractLines(final String logPrefix) {
      long start = System.currentTimeMillis();
      try {
         extractLines();
      } finally {
         long end = System.currentTimeMillis();
         LOGGER.info(logPrefix + "sampling on table (" + vtable.getFullName() + ")  took: (" + (end - start) + "ms)");
      }
   }

   protected abstract void extractLines();
   protected abstract void initLines();
}
