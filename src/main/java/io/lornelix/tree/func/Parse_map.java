/*
 * Reads the value for a key from a string of key=value pairs separated by commas, such as "{a=1,
 * b=2}". A missing key or any exception gives ValStr.EMPTY.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Str;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.ValStr;

public class Parse_map extends FuncTree {

	@Override
	public SQL.Type getType() {
		return SQL.Type.STRING;
	}

	@Override
	public Str evalStr(Line line) {
		try {
			String str = ops[0].evalStr(line).toString();
			String key = ops[1].evalStr(line).toString();
			// The search is a plain substring search for key followed by "=", so key "a" would
			// also match inside "ba=1".
			int i = str.indexOf(key + '=');
			if (i == -1) {
				return ValStr.EMPTY;
			}
			int j = str.indexOf(',', i + 1);
			if (j == -1) {
				// For the last pair the final character of the whole string is dropped. In "{a=1,
				// b=2}" key b gives substring(8, 9), which is "2" without the "}".
				j = str.length() - 1;
			}
			return new Str(str.substring(i + 1 + key.length(), j));
		} catch (Exception e) { // function calculation exception
			return ValStr.EMPTY;
		}
	}

	@Override
	public long evalLong(Line line) {
		return 0;
	}
}
