/*
 * Sorts spill line entries by an SQL ORDER BY: for each entry it builds a key array with one value
 * per element of sql.orders, then streams the entries sorted by those keys. Keys come from one of
 * three paths: the entry's first result (calcTop), replaying printDim of the dimension selects
 * into an in-memory DataOutput (printDim), or parsing zero-separated fields of the entry's key
 * bytes. In grouped queries, non-dimension order columns are evaluated against the shared Line,
 * whose results are set to each entry's value first. compare walks the keys column by column,
 * applying direction and null placement.
 */
package io.lornelix;

import io.lornelix.collection.ArrayByte;
import io.lornelix.collection.Str;
import io.lornelix.server.spill.LineEntry;
import io.lornelix.tree.Line;
import io.lornelix.tree.Results;
import io.lornelix.tree.SQL;
import io.lornelix.tree.ValStr;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

public class OrderByHelper {

	private OrderByHelper() {
		super();
	}

	public static Stream<LineEntry> orderBy(Line line, SQL sql, Iterable<LineEntry> rows) {
		return orderBy(line, sql, rows, false, false, null);
	}

	/**
	 * Returns null when rows is null; size, when given, receives the entry count. Every entry and
	 * its keys are held in memory before sorting.
	 */
	public static Stream<LineEntry> orderBy(Line line, SQL sql, Iterable<LineEntry> rows, boolean calcTop,
			boolean printDim, AtomicInteger size) {
		if (rows == null) {
			return null;
		}
		List<OrderRow> orows = new ArrayList<>();
		FakeDataStream fds = new FakeDataStream();
		for (LineEntry l : rows) {
			Object[] row = new Object[sql.orders.length];
			OrderRow orow = new OrderRow(l, row);
			orows.add(orow);
			// Must precede filling the keys, because evalValue and printDim read this entry's
			// results through line.
			line.results = l.getValue();
			if (calcTop) {
				fillCalcTopRow(sql, l, row);
			} else if (printDim) {
				fillDimensionRow(sql, l, row, line, fds);
			} else {
				fillRow(sql, l, row, line);
			}
		}
		if (size != null) {
			size.set(orows.size());
		}
		// The sort runs only when the stream is consumed; entries with equal keys keep input
		// order, since Stream.sorted is stable on an ordered stream.
		return orows.stream().sorted((first, second) -> compare(sql, first, second)).map(or -> or.row);
	}

	/**
	 * Equal values move on to the next column; Long.MIN_VALUE, NaN and null or ValStr.NULL count
	 * as SQL null, and nullFirst places nulls before non-nulls whatever isAsc says. Example:
	 * ascending with nullFirst false, first 5 and second MIN_VALUE returns -1, so 5 sorts first.
	 * All columns equal gives 0.
	 */
	public static int compare(SQL sql, OrderRow first, OrderRow second) {
		for (int n = 0; n < sql.orders.length; n++) {
			SQL.Order order = sql.orders[n];
			switch (order.type) {
			case LONG:
				long lval0 = (Long) first.selectRow[n];
				long lval1 = (Long) second.selectRow[n];
				if (lval0 == lval1) {
					continue;
				}
				// Two MIN_VALUE values were already caught by the equality test, so at most one
				// side is null here.
				boolean firstIsNull = lval0 == Long.MIN_VALUE;
				boolean secondIsNull = lval1 == Long.MIN_VALUE;
				if (!firstIsNull && !secondIsNull) {
					return order.isAsc ? Long.compare(lval0, lval1) : Long.compare(lval1, lval0);
				} else {
					if (order.nullFirst) {
						return firstIsNull ? -1 : 1;
					} else {
						return firstIsNull ? 1 : -1;
					}
				}
			case DOUBLE:
				double dval0 = (Double) first.selectRow[n];
				double dval1 = (Double) second.selectRow[n];
				// NaN never equals itself, so two NaNs pass this test and need the both-null check
				// below.
				if (dval0 == dval1) {
					continue;
				}
				firstIsNull = Double.isNaN(dval0);
				secondIsNull = Double.isNaN(dval1);
				if (firstIsNull && secondIsNull) {
					continue;
				}
				if (!firstIsNull && !secondIsNull) {
					return order.isAsc ? Double.compare(dval0, dval1) : Double.compare(dval1, dval0);
				} else {
					if (order.nullFirst) {
						return firstIsNull ? -1 : 1;
					} else {
						return firstIsNull ? 1 : -1;
					}
				}
			case STRING:
				Str str0 = (Str) first.selectRow[n];
				Str str1 = (Str) second.selectRow[n];
				if (Objects.equals(str0, str1)) {
					continue;
				}
				firstIsNull = (str0 == null || ValStr.NULL.equals(str0));
				secondIsNull = (str1 == null || ValStr.NULL.equals(str1));
				if (firstIsNull && secondIsNull) {
					continue;
				}
				if (!firstIsNull && !secondIsNull) {
					return order.isAsc ? str0.compareTo(str1) : str1.compareTo(str0);
				} else {
					if (order.nullFirst) {
						return firstIsNull ? -1 : 1;
					} else {
						return firstIsNull ? 1 : -1;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Evaluates select sel with the evaluator matching the order's type against line and stores
	 * the result at row[n].
	 */
	private static void evalValue(SQL sql, SQL.Order order, Object[] row, int n, int sel, Line line) {
		switch (order.type) {
		case LONG:
			row[n] = sql.select[sel].evalLong(line);
			break;
		case DOUBLE:
			row[n] = sql.select[sel].evalDouble(line);
			break;
		case STRING:
			row[n] = sql.select[sel].evalStr(line);
			break;
		}
	}

	/**
	 * In a grouped query an order on a non-dimension select is evaluated; every other order parses
	 * field order.id of the key. Example: key bytes a,0,1,2,0 with order.id 1 read the field
	 * starting after the first zero.
	 */
	private static void fillRow(SQL sql, LineEntry entry, Object[] row, Line line) {
		for (int n = 0; n < row.length; n++) {
			SQL.Order order = sql.orders[n];
			if (sql.isGroup && !sql.selectDim[order.isel]) {
				evalValue(sql, order, row, n, order.isel, line);
				continue;
			}
			switch (order.type) {
			case LONG:
				row[n] = getLong(entry.getKey().get, order.id);
				break;
			case DOUBLE:
				row[n] = getDouble(entry.getKey().get, order.id);
				break;
			case STRING:
				row[n] = getStr(entry.getKey().get, order.id);
				break;
			}
		}
	}

	/**
	 * Index of the first order whose isel is col, or -1 when that select is not ordered on.
	 */
	private static int pickOrder(SQL sql, int col) {
		for (int n = 0; n < sql.orders.length; n++) {
			if (col == sql.orders[n].isel) {
				return n;
			}
		}
		return -1;
	}

	private static void fillDimensionRow(SQL sql, LineEntry entry, Object[] row, Line line, FakeDataStream fdl) {
		// Running offset into the key bytes, advanced by each dimension's printDim return; every
		// dimension is printed, ordered or not, so later ones start at the right place.
		int p = 0;
		for (int n = 0; n < sql.select.length; n++) {
			boolean isVal = !sql.selectDim[n];
			int idx = pickOrder(sql, n);
			SQL.Order order = idx >= 0 ? sql.orders[idx] : null;
			if (order != null && sql.isGroup && isVal) {
				evalValue(sql, order, row, idx, n, line);
			} else if (!isVal) {
				switch (sql.selectType[n]) {
				case LONG:
					try {
						p += sql.select[n].printDim(line, entry.getKey().get, p, fdl, SQL.Type.LONG);
					} catch (IOException e) {
					}
					if (order != null) {
						row[idx] = fdl.getLongValue();
					}
					break;
				case DOUBLE:
					try {
						p += sql.select[n].printDim(line, entry.getKey().get, p, fdl, SQL.Type.DOUBLE);
					} catch (IOException e) {
					}
					if (order != null) {
						row[idx] = fdl.getDoubleValue();
					}
					break;
				case STRING:
					try {
						p += sql.select[n].printDim(line, entry.getKey().get, p, fdl, SQL.Type.STRING);
					} catch (IOException e) {
					}
					if (order != null) {
						row[idx] = fdl.getStrValue();
					}
					// String bytes accumulate in the buffer, so it is cleared after each string dimension.
					fdl.reset();
					break;
				}
			}
		}
	}

	/**
	 * Every order column takes a value from result 0 of the entry, chosen only by the order's
	 * type; the string is cloned.
	 */
	private static void fillCalcTopRow(SQL sql, LineEntry entry, Object[] row) {
		Results r = entry.getValue();
		for (int n = 0; n < row.length; n++) {
			SQL.Order order = sql.orders[n];
			switch (order.type) {
			case LONG:
				row[n] = r.getResult(0).getLongValues();
				break;
			case DOUBLE:
				row[n] = r.getResult(0).getDoubleValues();
				break;
			case STRING:
				row[n] = r.getResult(0).getStr().clone();
				break;
			}
		}
	}

	/**
	 * Field 0 starts at byte 0; field k starts just after the k-th zero byte. Example: bytes
	 * a,0,b,0 with dimId 1 meet a zero at index 1, so the field starts at index 2. Null when there
	 * are fewer than dimId zero bytes.
	 */
	private static Str getStr(byte[] dim, int dimId) {
		if (dimId == 0) {
			return new Str(dim, 0, -1);
		}
		int i = 0;
		for (int n = 0; n < dim.length; n++) {
			if (dim[n] == 0) {
				i++;
			}
			if (i == dimId) {
				return new Str(dim, n + 1, -1);
			}
		}
		return null;
	}

	private static long getLong(byte[] dim, int dimId) {
		return ConvertUtils.strToLong(getStr(dim, dimId));
	}

	private static double getDouble(byte[] dim, int dimId) {
		return ConvertUtils.strToDouble(getStr(dim, dimId));
	}

	/**
	 * Pairs an entry with its sort keys; selectRow is indexed like sql.orders.
	 */
	static class OrderRow {
		final LineEntry row;
		final Object[] selectRow;

		OrderRow(LineEntry row, Object[] selectRow) {
			this.row = row;
			this.selectRow = selectRow;
		}
	}

	/**
	 * Keeps only what writeLong, writeDouble and write(byte[], int, int) receive; every other
	 * write is dropped. The long and double stay until overwritten, while bytes accumulate until
	 * reset.
	 */
	private static class FakeDataStream implements DataOutput {

		private ArrayByte res;

		private double dvalue;

		private long value;

		public FakeDataStream() {
			res = new ArrayByte().init(128);
		}

		public long getLongValue() {
			return value;
		}

		@Override
		public void writeLong(long v) {
			value = v;
		}

		@Override
		public void writeFloat(float v) {
			// Not implemented
		}

		public double getDoubleValue() {
			return dvalue;
		}

		@Override
		public void writeDouble(double v) {
			dvalue = v;
		}

		@Override
		public void writeBytes(String s) {
			// Not implemented
		}

		@Override
		public void writeChars(String s) {
			// Not implemented
		}

		@Override
		public void writeUTF(String s) {
			// Not implemented
		}

		public void reset() {
			// Allocates a fresh buffer rather than reusing the old one.
			res = new ArrayByte().init(128);
		}

		public Str getStrValue() {
			// Spans only the first size bytes of the buffer array.
			return new Str(res.get, 0, res.size);
		}

		@Override
		public void write(int b) {
			// Not implemented
		}

		@Override
		public void write(byte[] b) {
			// Not implemented
		}

		@Override
		public void write(byte[] b, int off, int len) {
			res.add(b, off, len);
		}

		@Override
		public void writeBoolean(boolean v) {
			// Not implemented
		}

		@Override
		public void writeByte(int v) {
			// Not implemented
		}

		@Override
		public void writeShort(int v) {
			// Not implemented
		}

		@Override
		public void writeChar(int v) {
			// Not implemented
		}

		@Override
		public void writeInt(int v) {
			// Not implemented
		}
	}

}
