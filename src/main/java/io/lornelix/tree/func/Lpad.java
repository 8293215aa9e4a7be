/*
 * Left-pads the first operand to the length given by the second, repeating the third operand as
 * padding. A string longer than the target is cut to it from the left.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

public class Lpad extends FuncTree {

	@Override
	public SQL.Type getType() {
		return SQL.Type.STRING;
	}

	@Override
	public Str evalStr(Line line) {
		String str = ops[0].evalStr(line).toString();
		int len = (int) ops[1].evalLong(line);
		// A string that is too long is truncated, so "hello" with length 3 gives "hel".
		if (str.length() > len) {
			return new Str(str.substring(0, len));
		}
		String pad = ops[2].evalStr(line).toString();
		StringBuilder sb = new StringBuilder(len);
		// With an empty pad nothing is added, so the string comes back unchanged even when it is
		// shorter than len.
		if (pad.length() > 0) {
			while (sb.length() + str.length() < len) {
				sb.append(pad);
			}
			// a multi-character pad may overshoot the requested length
			if (sb.length() + str.length() > len) {
				// For example "ab" padded to 5 with "xy" builds "xyxy" (4 + 2 > 5), trims it to
				// "xyx" and gives "xyxab".
				sb.setLength(len - str.length());
			}
		}
		sb.append(str);
		return new Str(sb);
	}

	@Override
	public long evalLong(Line line) {
		return 0;
	}
	
	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
	
}
