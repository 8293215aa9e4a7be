/*
 * Base for leaf literal nodes, which report themselves constant and childless and convert their
 * value to string, long, double, instant or boolean. cast turns a literal into the node kind
 * matching a Field.Type by calling one of those conversions.
 */
package io.lornelix.tree;

import io.lornelix.Field;
import io.lornelix.collection.Str;

import java.time.Instant;
import java.util.Collections;
import java.util.List;

public abstract class Constant extends Tree {

	@Override
	public boolean isConstant () {
		return true;
	}

	@Override
	public List<Tree> getChildren () {
		return Collections.emptyList();
	}

	public static Constant cast (final Constant c, final Field.Type type) {
		switch (type) {
		case STRING:
			return new ValStr(c.castToString());
		case TINYINT:
		case SMALLINT:
		case INT:
		case BIGINT:
			// All four integer widths share one LONG value; TINYINT and BIGINT both yield
			// castToLong() unchanged.
			return new ValNum(c.castToLong(), SQL.Type.LONG);
		case FLOAT:
		case DOUBLE:
			return new ValNum(c.castToDouble(), SQL.Type.DOUBLE);
		case TIMESTAMP:
			// The flag keeps time of day for TIMESTAMP and drops it for DATE, and is passed both
			// to the conversion and to the new ValInstant.
			return new ValInstant(c.castToInstant(true), true);
		case DATE:
			return new ValInstant(c.castToInstant(false), false);
		case BOOLEAN:
			return new ValBoolean(c.castToBoolean());
		default:
			// Types with no case return the input node itself; a null type throws
			// NullPointerException at the switch.
			return c;
		}

	}

	public abstract Str castToString ();

	public abstract long castToLong ();

	public abstract double castToDouble ();

	public abstract Instant castToInstant (boolean time);

	public abstract boolean castToBoolean ();

}
