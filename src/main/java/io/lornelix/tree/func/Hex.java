/*
 * Renders the operand as uppercase hexadecimal. Long operands are rendered by numeric value, and
 * all others by the bytes of their string form through Commons Codec.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

public class Hex extends FuncTree {

	@Override
	public Str evalStr(Line arg) {
		if (ops[0].getType() == SQL.Type.LONG) {
			// Long.toHexString reads the value as unsigned, so -1 becomes FFFFFFFFFFFFFFFF.
			return new Str(Long.toHexString(ops[0].evalLong(arg)).toUpperCase());
		} else {
			Str str = ops[0].evalStr(arg);
			byte[] bytes = str.toBytes();
			// Passing false makes encodeHex emit uppercase digits.
			String encode = new String(org.apache.commons.codec.binary.Hex.encodeHex(bytes, false));
			return new Str(encode);
		}
	}

	@Override
	public long evalLong(Line arg) {
		return 0;
	}

	@Override
	public SQL.Type getType() {
		return SQL.Type.STRING;
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}

}
