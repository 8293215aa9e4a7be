/*
 * CONCAT_WS node: the first operand is the separator, evaluated once per row. The remaining
 * operands are appended in order with the separator between them. It does not apply the parent's
 * aggregate special case.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.ArrayByte;
import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.Line;

public class Concat_ws extends Concat {

	@Override
	public Str evalStr(Line line) {
		ArrayByte res = new ArrayByte().init(ops.length*8);
		Str sep = ops[0].evalStr(line);
		for(int i=1;i<ops.length;i++){
			// The separator is skipped before the first value, so ('-', a, b, c) gives "a-b-c".
			if(i>1)
				res.add(sep);
			res.add(ops[i].evalStr(line));
		}
		return new Str(res.get, 0, res.size);
	}
	
	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);		
	}
}
