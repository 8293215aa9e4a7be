/*
 * Returns the MD5 digest of the operand's UTF-8 bytes as a STRING of hex characters. evalLong
 * always gives 0.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

public class Md5 extends FuncTree {

	@Override
	public long evalLong(Line line) {
		return 0;
	}

	@Override
	public Str evalStr(Line line) {
		String val = ops[0].evalStr(line).toString();
		// md5Hex always gives 32 lowercase hex characters, whatever the length of the input.
		String md5 = DigestUtils.md5Hex(val.getBytes(StandardCharsets.UTF_8));
		return new Str(md5);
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
