/*
 * ResultLong that also carries an AggregateOp, exposed through getConditionalAggregate and handed
 * to every copy.
 */
package io.lornelix.tree;

public class ResultLongConditional extends ResultLong {
   private AggregateOp op;


   public ResultLongConditional () {
   }

   public ResultLongConditional (AggregateOp op) {
      this.op= op;
   }

   @Override
   public AggregateOp getConditionalAggregate () {
      return op;
   }

   @Override
   protected Result copy() {
      ResultLongConditional result = new ResultLongConditional (op);
      super.copy(result);
      return result;
   }
}
