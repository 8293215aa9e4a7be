/*
 * A ResultDouble whose getType reports DOUBLE, which makes ResultDouble.addResults count rows for
 * COUNT instead of folding through addValue, and whose save tags its output with TYPE_ID 5.
 */
package io.lornelix.tree;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public class ResultDoubleWithType extends ResultDouble {
	public static final int TYPE_ID = 5;
	
	@Override
	public SQL.Type getType() {
		return SQL.Type.DOUBLE;
	}

	@Override
	protected Result copy() {
		ResultDoubleWithType result = new ResultDoubleWithType();
		super.copy(result);
		
		result.doubleValues = DOUBLE_INIT_VALUES[algos];
		
		return result;
	}

	@Override
	public void save(DataOutput dos) throws IOException {
		dos.write(TYPE_ID);
		dos.writeDouble(doubleValues);
	}

	@Override
	public Result load(DataInputStream dis) throws IOException {
		doubleValues = dis.readDouble();
		
		return this;
	}
}
