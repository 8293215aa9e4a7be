/*
 * OpCast converts its single operand from one SQL type to another. At construction it looks up a
 * cast function keyed by (output SQL type, input SQL type) in a static table of nine conversions
 * between LONG, DOUBLE and STRING. The eval methods switch on the output SQL type, call that
 * function through its matching interface, then convert the result to what the caller asked for.
 * Field types refine this: a TIMESTAMP or DATE field type makes strings parse as timestamps. The
 * function is transient and is looked up again after deserialization.
 */
package io.lornelix.tree;

import io.lornelix.ConvertUtils;
import io.lornelix.Field;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.util.TimestampParser;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class OpCast extends OpTree {

	private static final Map<Cast, CastFunction> FUNC_MAP;

	/**
	 * Key into FUNC_MAP; its typeOut drives every eval switch.
	 */
	private final Cast casting;
	private final Field.Type ftypeOut;
	private final Field.Type ftypeIn;
	/**
	 * When set, getSource prints only the operand, so the cast is absent from generated SQL.
	 */
	boolean isImplicit;
	/**
	 * Null when the (output, input) pair has no entry in FUNC_MAP.
	 */
	private transient CastFunction func;

	/**
	 * Parsed timestamp of a constant string operand, reused across rows by castTimestamp.
	 */
	private Object cachedCstValue;

	static {
		// keyed by (output type, input type)
		Map<Cast, CastFunction> aMap = new HashMap<OpCast.Cast, CastFunction>();
		aMap.put(new Cast(SQL.Type.LONG, SQL.Type.STRING), (CastLongFunction) (op,line) -> castStringToLong(op, line));
		aMap.put(new Cast(SQL.Type.LONG, SQL.Type.LONG), (CastLongFunction) (op,line) -> directLong(op, line));
		aMap.put(new Cast(SQL.Type.LONG, SQL.Type.DOUBLE), (CastLongFunction) (op,line) -> castDoubleToLong(op, line));
		aMap.put(new Cast(SQL.Type.DOUBLE, SQL.Type.STRING), (CastDoubleFunction) (op,line) -> castStringToDouble(op, line));
		aMap.put(new Cast(SQL.Type.DOUBLE, SQL.Type.LONG), (CastDoubleFunction) (op,line) -> castLongToDouble(op, line));
		aMap.put(new Cast(SQL.Type.DOUBLE, SQL.Type.DOUBLE), (CastDoubleFunction) (op,line) -> directDouble(op, line));
		aMap.put(new Cast(SQL.Type.STRING, SQL.Type.STRING), (CastStringFunction) (op,line) -> directString(op, line));
		aMap.put(new Cast(SQL.Type.STRING, SQL.Type.LONG), (CastStringFunction) (op,line) -> castLongToString(op, line));
		aMap.put(new Cast(SQL.Type.STRING, SQL.Type.DOUBLE), (CastStringFunction) (op,line) -> castDoubleToString(op, line));
		FUNC_MAP = Collections.unmodifiableMap(aMap);
	}
	
	public static OpCast toBoolean(Tree tree) {
		return new OpCast(tree, Field.Type.BIGINT, false);
	}

	/**
	 * The key uses SQL.getType of the requested field type and the operand's SQL type. For a
	 * BOOLEAN operand cast to a floating type, ftypeOut becomes BIGINT while casting keeps the
	 * floating SQL type.
	 */
	public OpCast(Tree treeIn, Field.Type fieldTypeOut, boolean implicit) {
		this.op1 = treeIn;
		casting = new Cast(SQL.getType(fieldTypeOut), treeIn.getType());
		ftypeIn = treeIn.getFieldType();
		if (ftypeIn == Field.Type.BOOLEAN && Field.Type.isFloating(fieldTypeOut)) {
			ftypeOut = Field.Type.BIGINT;
		} else {
			ftypeOut = fieldTypeOut;
		}
		isImplicit = implicit;
		func = FUNC_MAP.get(casting); 
	}

	/**
	 * Constants are converted at once through Constant.cast, so no OpCast node is built for them.
	 */
	public static Tree createCast(Tree treeIn, Field.Type fieldTypeOut, boolean implicit) {
		if (treeIn instanceof Constant) {
			return Constant.cast((Constant)treeIn, fieldTypeOut);
		}
		return new OpCast(treeIn, fieldTypeOut, implicit);
	}

	/**
	 * func is transient, so after default deserialization it is looked up again from the
	 * deserialized casting key.
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		ois.defaultReadObject();
		func = FUNC_MAP.get(casting);
	}

	public boolean isImplicit() {
		return isImplicit;
	}

	@Override
	public SQL.Type getType() {
		return casting.typeOut;
	}

	@Override
	public Field.Type getFieldType() {
		return ftypeOut;
	}
	
	public Field.Type getFieldTypeIn() {
		return ftypeIn;
	}
	
	/**
	 * Static bridges let the FUNC_MAP lambdas, which receive the node as an argument, share one
	 * map across all instances and reach the private instance methods.
	 */
	private static long castStringToLong(OpCast cast, Line line) {
		return cast.castStringToLong(line);
	}

	private static double castStringToDouble(OpCast cast, Line line) {
		return cast.castStringToDouble(line);
	}

	private static Str castLongToString(OpCast cast, Line line) {
		return cast.castLongToString(line);
	}
	
	/**
	 * Any parse exception maps to Long.MIN_VALUE, the same value stringToLong returns for empty
	 * text.
	 */
	private long tryStringAsTimestamp(String sval) {
		try {
			return TimestampParser.turnToInstant(sval).toEpochMilli();
		} catch (Exception e) {
			return Long.MIN_VALUE;
		}
	}
	
	private double tryStringAsTimestampDouble(String sval) {
		try {
			return TimestampParser.turnToInstant(sval).toEpochMilli();
		} catch (Exception e) {
			return Double.NaN;
		}
	}
	
	/**
	 * Empty text or ValStr.NULL_STRING give Long.MIN_VALUE. With TIMESTAMP on either side the text
	 * is parsed as a timestamp in epoch millis, otherwise as a decimal long, and on an exception
	 * it retries as a timestamp. Example: "42" with neither type TIMESTAMP gives 42, while text
	 * failing both parses gives Long.MIN_VALUE.
	 */
	private long stringToLong(String sval) {
		if (sval.length() == 0 || ValStr.NULL_STRING.equals(sval)) {
			return Long.MIN_VALUE;
		} else {
			try {
				if (ftypeIn == Field.Type.TIMESTAMP || ftypeOut == Field.Type.TIMESTAMP) {
					return TimestampParser.turnToInstant(sval).toEpochMilli();
				} else {
					return Long.parseLong(sval);
				}
			} catch (Exception e) {
				return tryStringAsTimestamp(sval);
			}
		}
	}
	
	/**
	 * Same steps as stringToLong, with Double.NaN as the missing value and timestamps given as
	 * epoch millis widened to double.
	 */
	private double stringToDouble(String sval) {
		if (sval.length() == 0 || ValStr.NULL_STRING.equals(sval)) {
			return Double.NaN;
		} else {
			try {
				if (ftypeIn == Field.Type.TIMESTAMP || ftypeOut == Field.Type.TIMESTAMP) {
					return TimestampParser.turnToInstant(sval).toEpochMilli();
				} else {
					return Double.parseDouble(sval);
				}
			} catch (Exception e) {
				return tryStringAsTimestampDouble(sval);
			}
		}
	}
	
	private long castStringToLong(Line line) {
		String sval = op1.evalStr(line).toString();
		return stringToLong(sval);
	}

	private double castStringToDouble(Line line) {
		String sval = op1.evalStr(line).toString();
		return stringToDouble(sval);
	}

	private Str castLongToString(Line line) {
		return ConvertUtils.longToStr(op1.evalLong(line));
	}

	private static long directLong(OpCast cast, Line line) {
		return cast.directLong(line);
	}

	private static double directDouble(OpCast cast, Line line) {
		return cast.directDouble(line);
	}
	
	private static Str directString(OpCast cast, Line line) {
		return cast.directString(line);
	}

	private long directLong(Line line) {
		return op1.evalLong(line);
	}

	private double directDouble(Line line) {
		return op1.evalDouble(line);
	}

	private Str directString(Line line) {
		return op1.evalStr(line);
	}
	
	private static double castLongToDouble(OpCast cast, Line line) {
		return cast.castLongToDouble(line);
	}

	private double castLongToDouble(Line line) {
		return ConvertUtils.longToDouble(op1.evalLong(line));
	}


	private static long castDoubleToLong(OpCast cast, Line line) {
		return cast.castDoubleToLong(line);
	}

	private long castDoubleToLong(Line line) {
		return ConvertUtils.doubleToLong(op1.evalDouble(line));
	}

	private static Str castDoubleToString(OpCast cast, Line line) {
		return cast.castDoubleToString(line);
	}

	private  Str castDoubleToString(Line line) {
		return ConvertUtils.doubleToStr(op1.evalDouble(line));
	}

	/**
	 * Goes through evalLong, so a null long maps to Constants.NULL_INSTANT and any other value is
	 * read as epoch milliseconds.
	 */
	@Override
	public Instant evalTimestamp(Line line) {
		long l = evalLong(line);
		return Constants.isNullValue(l) ? Constants.NULL_INSTANT : Instant.ofEpochMilli(l);
	}
	
	/**
	 * DOUBLE results are narrowed through ConvertUtils.doubleToLong. A STRING result with a DATE
	 * or TIMESTAMP field type goes through castTimestamp, where a null instant becomes
	 * Long.MIN_VALUE; other strings go through stringToLong. Example: a string operand cast as
	 * TIMESTAMP returns the parsed instant's epoch millis.
	 */
	@Override
	public long evalLong(Line line) {
		switch (casting.typeOut) {
		case LONG: return ((CastLongFunction)func).cast(this, line);
		case DOUBLE: return ConvertUtils.doubleToLong(((CastDoubleFunction)func).cast(this, line));
		case STRING:
			Str s = ((CastStringFunction)func).cast(this, line);
			if (ftypeOut == Field.Type.TIMESTAMP || ftypeOut == Field.Type.DATE) {
				Instant t = castTimestamp(s, ftypeOut == Field.Type.DATE);
				return Constants.isNullValue(t) ? Long.MIN_VALUE : t.toEpochMilli();
			} else {
				return stringToLong(s.toString());
			}
		// Any other output SQL type yields 0.
		default: return 0L;
		}
	}
	
	/**
	 * Mirrors evalLong, using Double.NaN for a missing timestamp, and also treats a null Instant
	 * from castTimestamp as missing.
	 */
	@Override
	public double evalDouble(Line line) {
		switch (casting.typeOut) {
		case LONG: return ConvertUtils.longToDouble(((CastLongFunction)func).cast(this, line));
		case DOUBLE: return ((CastDoubleFunction)func).cast(this, line);
		case STRING: 
			Str s = ((CastStringFunction)func).cast(this, line);
			if (ftypeOut == Field.Type.TIMESTAMP || ftypeOut == Field.Type.DATE) {
				Instant t = castTimestamp(s, ftypeOut == Field.Type.DATE);
				return (t == null || Constants.isNullValue(t)) ? Double.NaN : t.toEpochMilli();
			} else {
				return stringToDouble(s.toString());
			}
		default: return 0.0;
		}
	}
	
	/**
	 * For a ValStr operand the first parse is kept in cachedCstValue and returned on every later
	 * row. Because the cache test is on null, a parse that returned null is redone on the next
	 * call.
	 */
	private Instant castTimestamp(Str s, boolean asDate) {
		if (op1 instanceof ValStr) {
			// cache timestamp if constant
			if (cachedCstValue == null) {
				cachedCstValue = TimestampParser.castFormat(s, asDate);
			} 
			return (Instant) cachedCstValue;
		} else {
			return TimestampParser.castFormat(s, asDate);
		}
	}

	/**
	 * Numbers are formatted with ConvertUtils. A STRING result is reformatted as date-time or date
	 * text when the field type is TIMESTAMP or DATE, and any exception while doing so becomes
	 * Constants.NULL_STR. Any other output type gives null.
	 */
	@Override
	public Str evalStr(Line line) {
		switch (casting.typeOut) {
		case LONG: return ConvertUtils.longToStr(((CastLongFunction)func).cast(this, line));
		case DOUBLE: return ConvertUtils.doubleToStr(((CastDoubleFunction)func).cast(this, line));
		case STRING :
			Str s = ((CastStringFunction)func).cast(this, line);
			try {
				if (ftypeOut == Field.Type.TIMESTAMP) {
					Instant t = castTimestamp(s, false);
					return new Str(TimestampParser.formatDateTime(t));
				} else if (ftypeOut == Field.Type.DATE) {
					Instant t = castTimestamp(s, true);
					return new Str(TimestampParser.formatDate(t));
				} else {
					return s; 
				}
			} catch (Exception exc) {
				// Invalid timestamp
				return Constants.NULL_STR;
			}
		default: return null;
		}
	}

	/**
	 * Explicit casts print the field type name, which is BIGINT for a BOOLEAN operand cast to a
	 * floating type.
	 */
	@Override
	public void getSource(StringBuilder sb, Tree.SourceGeneration generation) {
		if (isImplicit) {
			op1.getSource(sb, generation);
		} else {
			sb.append("CAST(");
			if (op1 != null) {
				op1.getSource(sb, generation);
			}
			sb.append(" as ");
			if (ftypeOut != null) {
				sb.append(ftypeOut.name());
			}
			sb.append(')');
		}
	}
	
	/**
	 * equals and hashCode compare both SQL types, so separately built Cast objects with the same
	 * pair find the same function. Example: new Cast(LONG, STRING) finds the castStringToLong
	 * entry.
	 */
	static class Cast implements Serializable {

		private final SQL.Type typeOut;
		private final SQL.Type typeIn;

		public Cast(SQL.Type typeOut, SQL.Type typeIn) {
			this. typeOut = typeOut;
			this. typeIn = typeIn;
		}

		@Override
		public int hashCode() {
			int hash = 7;
			hash = 43 * hash + Objects.hashCode(this.typeOut);
			hash = 43 * hash + Objects.hashCode(this.typeIn);
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final Cast other = (Cast) obj;
			if (this.typeOut != other.typeOut) {
				return false;
			}
			if (this.typeIn != other.typeIn) {
				return false;
			}
			return true;
		}


	}
	
	/**
	 * Each interface returns one output type directly (Str, double or long), and the eval methods
	 * cast func to the one matching casting.typeOut.
	 */
	@FunctionalInterface
	static interface CastStringFunction extends CastFunction {
		Str cast(OpCast op, Line line);
	}

	@FunctionalInterface
	static interface CastDoubleFunction extends CastFunction {
		double cast(OpCast op, Line line);
	}
	
	@FunctionalInterface
	static interface CastLongFunction extends CastFunction {
		long cast(OpCast op, Line line);
	}

	/**
	 * Common supertype that lets FUNC_MAP hold all three kinds; it declares no method.
	 */
	static interface CastFunction {
	}

	@Override
	public void visit(ConverterVisitor visitor) {
		visitor.visit(this);
	}
}
