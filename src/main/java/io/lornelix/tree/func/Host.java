/*
 * Resolves the operand string with InetAddress and returns the host name, which can mean a DNS
 * lookup on each evaluation.
 */
package io.lornelix.tree.func;

import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.ValStr;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Host extends FuncTree {

	@Override
	public SQL.Type getType() {
		return SQL.Type.STRING;
	}

	@Override
	public Str evalStr(Line arg) {
		try {
			String host = ops[0].evalStr(arg).toString();
			// A literal IP address triggers a reverse lookup, and if that fails getHostName
			// returns the address text itself.
			return new Str(InetAddress.getByName(host).getHostName());
		} catch (UnknownHostException unknHE) {
			// Only an unknown host maps to NULL, and other exceptions propagate.
			return ValStr.NULL;
		}
	}

	@Override
	public long evalLong(Line arg) {
		return 0;
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}

}
