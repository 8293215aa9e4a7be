/*
 * Typed long result that carries an AggregateOp; copies keep the op and restart the long from the
 * starting value for algos.
 */
package io.lornelix.tree;

public class ResultLongConditionalWithType extends ResultLongWithType {
   private AggregateOp op;


   public ResultLongConditionalWithType () {
   }

   public ResultLongConditionalWithType (AggregateOp op) {
      this.op= op;
   }

   @Override
   public AggregateOp getConditionalAggregate () {
      return op;
   }

   @Override
   protected Result copy() {
      ResultLongConditionalWithType result = new ResultLongConditionalWithType (op);
      super.copy(result);
      result.longValues = LONG_INIT_VALUES[algos];
      return result;
   }
}
