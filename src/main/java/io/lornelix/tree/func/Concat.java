/*
 * SQL CONCAT node that evaluates every operand as a string and appends their bytes into one Str.
 * When a configuration flag is on and the two operands are a DISTINCT aggregate and a MAX
 * aggregate, evalStr instead adds their long values and returns the sum as text. The operands may
 * come in either order and each may be wrapped in a cast. implicitCast runs the inherited step
 * first, then doImplicitCast.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.ArrayByte;
import io.lornelix.collection.Str;
import io.lornelix.conf.ConfDatavizOptions;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.OpCast;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.util.SafeCast;

public class Concat extends FuncTree {
	
	/**
	 * The flag is read from configuration once, when the node is created.
	 */
	private final boolean powerBIbug = ConfDatavizOptions.POWERBI_BUG_CONCAT.getBoolean();

	@Override
	public SQL.Type getType() {
		return SQL.Type.STRING;
	}

	@Override
	public Str evalStr(Line line) {
		if(checkPowerBIbug()){
			long v1 = ops[0].evalLong(line);
			long v2 = ops[1].evalLong(line);
			// For example, aggregate values 3 and 4 give the string "7", not "34".
			return new Str(String.valueOf(v1+v2));
		}
		// The starting capacity is eight bytes per operand.
		ArrayByte res = new ArrayByte().init(ops.length*8);
		for(Tree op : ops)
			res.add(op.evalStr(line));
		// Only the first size bytes of the buffer belong to the result.
		return new Str(res.get, 0, res.size);
	}

	@Override
	public long evalLong(Line line) {
		return 0;
	}
	
	@Override
	public void implicitCast() {
		super.implicitCast();
		doImplicitCast();
	}
	
	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);		
	}
	
	public boolean checkPowerBIbug(){
		// The special case needs exactly two operands; any other count takes the normal
		// concatenation path.
		if(powerBIbug && ops.length==2){
			Tree t1 = ops[0];
			Tree t2 = ops[1];
			// One cast level is looked through, so CAST(MAX(x)) still counts as a MAX aggregate.
			OpCast c1 = SafeCast.as(OpCast.class, ops[0]);
			if(c1!=null)//null cast test
				t1 = c1.op1;
			OpCast c2 = SafeCast.as(OpCast.class, ops[1]);
			if(c2!=null)//null cast test
				t2 = c2.op1;
			AggregateOp op1 = SafeCast.as(AggregateOp.class, t1);
			AggregateOp op2 = SafeCast.as(AggregateOp.class, t2);
			if(op1!=null && op2!=null &&
					((op1.is(AggregateOp.Funct.DISTINCT) && op2.is(AggregateOp.Funct.MAX)) || (op1.is(AggregateOp.Funct.MAX) && op2.is(AggregateOp.Funct.DISTINCT)))){
				return true;
			}
		}
		return false;
	}
}
