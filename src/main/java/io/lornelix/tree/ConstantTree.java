/*
 * Wraps one operand and keeps its first evaluated value in cached, returning it on later calls
 * whatever line is passed. Type, source text and both visitor kinds go straight to the operand, so
 * the wrapper does not show up in them.
 */
package io.lornelix.tree;

import io.lornelix.collection.Str;

import java.time.Instant;

public class ConstantTree extends FuncTree {

	/**
	 * One slot holds a boxed Long, Double, Instant or Str, whichever eval ran first, so each
	 * instance must be read through one eval kind or the cast fails with ClassCastException.
	 */
	private Object cached;

	public ConstantTree (Tree op) {
		setOperand(0, op);
	}

	public boolean isConstant () {return true;}

	@Override
	public long evalLong (Line line) {
		if (cached == null) {
			cached = getOperand(0).evalLong(line);
		}
		return (Long) cached;
	}

	@Override
	public Instant evalTimestamp (Line line) {
		// A null result is not remembered, so an operand yielding null is evaluated again on every
		// call.
		if (cached == null) {
			cached = getOperand(0).evalTimestamp(line);
		}
		return (Instant) cached;
	}

	@Override
	public double evalDouble (Line line) {
		if (cached == null) {
			cached = getOperand(0).evalDouble(line);
		}
		return (Double) cached;
	}

	@Override
	public Str evalStr (Line line) {
		if (cached == null) {
			cached = getOperand(0).evalStr(line);
		}
		return (Str) cached;
	}

	@Override
	public SQL.Type getType () {
		return getOperand(0).getType();
	}

	@Override
	public void getSource (StringBuilder sb, SourceGeneration generation) {
		getOperand(0).getSource(sb, generation);
	}

	public void visit (ConverterVisitor visitor) {
		getOperand(0).visit(visitor);
	}

	@Override
	public void visit (TreeVisitor visitor) {
		getOperand(0).visit(visitor);
	}

}
