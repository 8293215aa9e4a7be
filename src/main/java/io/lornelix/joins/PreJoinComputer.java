/*
 * Buffers a table's incoming rows in a temporary pre-join table, then joins them against the
 * joined tables and pushes each resulting row, joined columns filled, to the insert function of
 * the requesting execution. The constructor builds private copies of the table's joins and copies
 * some joined tables into local temporary tables. It then creates the buffer table and repoints
 * the joins' references to it. Callers insert lines under the write lock, call compute when the
 * buffer is full or on close, then truncate. Two volatile flags halt all work, one set on an
 * index-too-big error and one on any other error or stop; close drops the temporary tables.
 */
package io.lornelix.joins;

import io.lornelix.Field;
import io.lornelix.Index;
import io.lornelix.Table;
import io.lornelix.Table.JoinRow;
import io.lornelix.VTable;
import io.lornelix.ValueConverter;
import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.ConfStorageOptions;
import io.lornelix.exception.IndexTooBigException;
import io.lornelix.joins.JoinTask.JoinExecution;
import io.lornelix.server.Master;
import io.lornelix.server.PartitionManager;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.tree.Join;
import io.lornelix.tree.Line;
import io.lornelix.tree.Line.JoinIndex;
import io.lornelix.tree.RefTree;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PreJoinComputer implements Closeable {
	private static final Logger LOGGER = LogManager.getLogger(PreJoinComputer.class);

	/**
	 * Ensure synchronization while creating temp tables
	 */
	private static final Object CREATE_TMP_TABLE_LOCK = new Object();

	/**
	 * Shared by all instances, so every temporary table name, buffers and cluster copies alike,
	 * gets a distinct suffix.
	 */
	private static final AtomicLong PRE_JOIN_TABLE_COUNTER = new AtomicLong();

	private final Table table;
	private final JoinComputer joinComputer;
	private final Line line;
	private String joinTempTable;
	private VTable tempVTable;
	private Table tempTable;

	/**
	 * Rows inserted since the last compute; reset to 0 only when compute runs to its end.
	 */
	private int joinSize = 0;

	/** The joins this computer reads, in the order of the table's joins. */
	private final List<Join> ownJoins;

	/** Copies of joined tables read from the cluster, dropped on close. */
	private final List<VTable> clusterCopies = new ArrayList<>();

	/**
	 * Its write lock is taken by a worker around insert and compute, so one worker at a time works
	 * on this computer.
	 */
	final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private volatile boolean tooBigStop = false;
	private volatile boolean emergencyStop = false;

	public PreJoinComputer(Table table) {
		this.table = table;

		table.ensureJoinBuilded();

		// Joins of its own, since their references are repointed: the table's ones are shared
		// with the queries and the other loads running meanwhile.
		List<Join> parsed = table.parseJoins();
		// Falls back to the table's shared joins when parsing gives null.
		ownJoins = parsed != null ? parsed : table.getJoins();
		ownJoins.stream().forEach(j -> j.ensureLoaded(table));
		table.getFields().stream().forEach(f -> f.ensureLoaded(table));
		try {
			// A failure here does not abort construction: it sets the emergency stop, and the
			// first shouldStop check drops the work.
			for (Join j : ownJoins) {
				readFromCluster(j);
			}
		} catch (Exception e) {
			setInError(e);
		}

		line = new Line();
		joinComputer = new JoinComputer(ownJoins.toArray(new Join[0]));

		// Must run before setup, which looks fields up on the temporary table.
		createTmpTable();

		// Repoints the ON-clause references to this table onto the temporary table, so the join
		// reads the buffered rows.
		ownJoins.stream().forEach(j -> setup(j, ownJoins));
	}

	public void stop() {
		// Set before closing so loops in compute end at their next check.
		emergencyStop = true;
		try {
			close();
		} catch (IOException ex) {
			// not important
		}
	}

	@Override
	public void close() throws IOException {
		for (VTable copy : clusterCopies) {
			copy.drop();
		}
		tempVTable.drop();
		joinComputer.close();
	}

	/**
	 * A joined table whose rows are spread over the nodes is read from all of them, as a SELECT's
	 * join does: its rows, answered by a SELECT of the cluster, fill a temporary copy that the join
	 * then reads instead of the partitions of this node. So is one whose main index only stores (ALL)
	 * a column the join reads, since the join reads the keys of that index: the copy keys them all.
	 */
	private void readFromCluster(Join j) throws IOException {
		final Table joined = j.getIndex();
		// By operator precedence, returns when there is no joined table, or when it is whole on
		// this node (flag, or partition count at least the configured one) and no stored column is
		// read.
		if (joined == null || (joined.hasFlag(Table.Flag.ALL_DATA_ON_NODE)
				|| PartitionManager.getPartitions(joined.getVTable()).getCount() >= ConfStorageOptions.PARTITIONS.getInt())
				&& !readsStoredColumn(j, joined)) {
			return;
		}
		final VTable copyVTable = new VTable(joined.getVTable().getName() + "_prejoin_" + PRE_JOIN_TABLE_COUNTER.getAndIncrement(),
				joined.getVTable().getSchema());
		copyVTable.setFlag(VTable.Flag.PRE_JOIN, true);
		clusterCopies.add(copyVTable);
		// The columns keep the joined table as theirs, so the join and the pre-joined fields find them.
		final List<Field> fields = new ArrayList<>();
		final StringBuilder select = new StringBuilder();
		for (Field f : joined.getFieldArray()) {
			// Only plain fields are copied, each as a key column numbered in order; for plain
			// fields a and b this gives dims 0 and 1 and SELECT `a`, `b`.
			if (f.isPlainField()) {
				Field cf = f.clone();
				cf.setDimIdentifier(fields.size());
				cf.isDim = true;
				fields.add(cf);
				select.append(select.length() == 0 ? "SELECT `" : ", `").append(f.getName()).append('`');
			}
		}
		final Table copy = copyVTable.createDimensionTable(fields);
		copy.create();
		copyVTable.updateTimestampFieldPrecision();

		final Master master = Master.get();
		final Request request = master.createPrivilegedRequest(select + " FROM " + joined.getVTable().getQuotedFullName());
		final List<Object[]> rows = master.executeProcessAndCleanRequest(request, r -> {
			RequestHelper.checkRequestError(r);
			// Long.MAX_VALUE as the limit takes every row of the answer.
			return r.getResults(Long.MAX_VALUE);
		});
		final ValueConverter converter = new ValueConverter(false, true);
		for (Object[] row : rows) {
			final Object[] dims = converter.extractDims(copy, row);
			// Each row goes to the partition computed from its key values, with its stored values
			// extracted separately.
			copy.insertRow(PartitionManager.computePartitionIndex(dims), dims, converter.extractValues(copy, row));
		}
		copyVTable.fastCommit();

		// Repoints this private join to the copy, then only the references on the joined table's
		// vtable to the copy's fields.
		j.setIndex(copy);
		final List<RefTree> refs = new ArrayList<>();
		j.getLeft().getDeepReferences(refs, refs);
		j.getRight().getDeepReferences(refs, refs);
		for (RefTree ref : refs) {
			if (ref.getVTable() == joined.getVTable()) {
				ref.field = copy.getFieldNoCheck(ref);
			}
		}
		LOGGER.info("Pre-join of {} reads the {} rows of {} from the cluster", table.getFullName(), rows.size(),
				joined.getVTable().getFullName());
	}

	/**
	 * Whether a column of the joined table that the join's ON clause or a pre-joined field reads is
	 * one its main index stores, not one of its keys.
	 */
	private boolean readsStoredColumn(Join j, Table joined) {
		final List<RefTree> refs = new ArrayList<>();
		j.getLeft().getDeepReferences(refs, refs);
		j.getRight().getDeepReferences(refs, refs);
		// Fields point at the table's shared joins, so the private join is mapped back to its
		// shared one by position.
		final Join own = table.getJoins().get(ownJoins.indexOf(j));
		// True if any reference or pre-joined field resolves to a non-key column of the joined
		// table.
		return Stream.concat(refs.stream().filter(r -> r.getVTable() == joined.getVTable()).map(joined::getField),
				table.getFields().stream().filter(f -> own.equals(f.getJoin())).map(joined::getField))
				.anyMatch(f -> f != null && !f.isDimension());
	}

	private void setup(Join j, List<Join> list) {
		List<RefTree> refs = new LinkedList<>();
		j.getLeft().getReferences(refs, refs);
		j.getRight().getReferences(refs, refs);
		refs.stream().filter(r -> r.isInTable(table.vtable.getSchema().getName(), table.vtable.getName()))
				.forEach(this::setup);
	}

	private void setup(RefTree r) {
		r.set(tempTable.vtable, tempTable.getFieldNoCheck(r));
	}

	private void createTmpTable() {
		this.joinTempTable = table.vtable.getName() + "_prejoin_" + PRE_JOIN_TABLE_COUNTER.getAndIncrement();
		this.tempVTable = new VTable(joinTempTable, table.vtable.getSchema());
		tempVTable.setFlag(VTable.Flag.PRE_JOIN, true);
		try {
			List<Field> fields = new LinkedList<>();
			int p = 0;
			List<Field> expressions = new LinkedList<>();
			for (Field f : table.fields) {
				Field tf = f.clone();
				ensureTable(tf);
				// Clones point at the shared joins; the private join at the same index is swapped
				// in so compute finds it among line.joins by identity.
				int join = table.getJoins().indexOf(tf.getJoin());
				if (join >= 0) {
					tf.setJoin(ownJoins.get(join));
				}

				if (tf.getCalculationTree() != null) {
					expressions.add(tf);
				}
				// Every column becomes a key numbered in table field order, so position p of a
				// computed row matches field p of the temporary table.
				tf.setDimIdentifier(p++);
				tf.isDim = true;
				fields.add(tf);
			}

			// The swap of references to the temporary table, the rendering of the source and the
			// swap back happen as one step under a lock held by every instance.
			synchronized (CREATE_TMP_TABLE_LOCK) {
				for (Field tf : expressions) {
					List<RefTree> refs = new LinkedList<>();
					tf.getCalculationTree().getReferences(refs, refs);
					refs.forEach(this::ensureTable);
					String newSource = tf.getCalculationTree().getSource(tempVTable.getName(), true, true);
					// The expression is stored as source rewritten against the temporary table's
					// name, and the parsed tree is dropped.
					tf.setCalculationSource(newSource);
					tf.setCalcTree(null);
					refs.forEach(this::revertTable);
				}
			}

			tempTable = tempVTable.createDimensionTable(fields);
			tempTable.create();
			tempVTable.updateTimestampFieldPrecision();

		} catch (Exception ex) {
			LOGGER.error("Unable to create temp table from computing pre-joins.", ex);
			throw new IllegalStateException("Unable to create temp table from computing pre-joins.", ex);
		}
	}

	private void ensureTable(RefTree tf) {
		if (tf.getTableName() == null || tf.getTableName().equals(table.vtable.getName())) {
			tf.setVTable(tempVTable);
		}
	}

	private void revertTable(RefTree tf) {
		if (tf.getTableName() == null || tf.getTableName().equals(tempVTable.getName())) {
			tf.setVTable(table.vtable);
		}
	}

	private void ensureTable(Field tf) {
		if (tf.getTableName() == null || tf.getTableName().equals(table.vtable.getName())) {
			tf.setTable(tempVTable);
		}
	}

	public boolean shouldStop() {
		return emergencyStop || tooBigStop;
	}

	public boolean isEmergencyStop() {
		return emergencyStop;
	}

	public boolean isTooBigStop() {
		return tooBigStop;
	}

	public void insertLine(Object[] row) throws IOException {
		// Once too big, further rows are ignored without error.
		if (tooBigStop) {
			return;
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Insert line for prejoin " + Arrays.toString(row));
		}
		try {
			// Every row goes to partition 0 as keys only, with no stored values.
			tempTable.insertRow(0, row, new Object[0]);
			joinSize++;
		} catch (IndexTooBigException ex) {
			LOGGER.error("Index too big, stopping join computation on " + tempTable.getFullName());
			// Flagged before rethrowing so the current row fails and later submits are refused.
			tooBigStop = true;
			// we rethrow ex
			throw ex;
		}
	}

	private void prepare() throws IOException {
		// The commit makes the buffered rows visible in the index before the join reads it.
		tempVTable.fastCommit();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Commit done, table size = " + table.getCount());
		}
		Index index = tempTable.indexes[0];
		line.setIndex(index);
		joinComputer.setUp(line);
	}

	public int getJoinSize() {
		return joinSize;
	}

	public boolean readyToCompute() {
		// True only at exactly JOIN_SIZE rows, e.g. 500 of 500, not 501.
		return joinSize == ConfBaseOptions.JOIN_SIZE.getInt();
	}

	public void acquireLock() {
		lock.writeLock().lock();
	}

	public void releaseLock() {
		lock.writeLock().unlock();
	}

	public void compute(JoinExecution execution, ValueConverter converter) throws Exception {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Computing prejoin on " + joinSize + " lines, table size = " + table.getCount());
		}
		prepare();
		int irow = 0;
		final Object[] row = new Object[tempTable.fields.length];
		// Walks each virtual row of the buffer index; a row with count 0 holds nothing and is
		// skipped.
		while (irow < line.getIndex().size_vrows) {
			if (shouldStop()) {
				return;
			}
			final long count = line.getIndex().getCount(irow);
			if (count == 0) {
				irow++;
				continue;
			}
			line.pkey = line.getIndex().getIndexKeyPosition(irow);

			// A null result means no joined row matched, so nothing is emitted for this row.
			JoinRow[] joinRows = joinComputer.joinTables(line);

			if (joinRows == null) {
				irow++;
				continue;
			}

			// Each match combination fills row, pushed count times since a key row stands for
			// count identical inserted lines; count 3 with 2 combinations pushes 6 rows.
			while (compute(joinRows, row)) {
				for (int i = 0; i < count; i++) {
					addRow(execution, row, converter);
					if (shouldStop()) {
						return;
					}
				}
				// Cleared because a joined column with no matching field keeps the value already
				// in row, which must start null for the next combination.
				Arrays.fill(row, null);
			}
			irow++;
		}
		// Reached only without a stop; an early return leaves joinSize unchanged.
		joinSize = 0;
	}

	public void setInError(Exception e) {
		LOGGER.error("Pre-join computer encountered an error, stop it", e);
		emergencyStop = true;
	}

	public void addRow(JoinExecution exec, Object[] row, ValueConverter converter) throws IOException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Pushing line = " + Arrays.toString(row));
		}
		exec.insertRowFunction.doInsert(exec.vtable, exec.table, row, null, null, exec.requestId, converter);
	}

	public boolean compute(JoinRow[] joinRows, Object[] row) {
		if (shouldStop()) {
			return false;
		}
		// False ends the caller's loop over combinations for this row.
		if (!joinComputer.setJoinLine(line, joinRows)) {
			return false;
		}

		int p = 0;
		for (Field f : tempTable.fields) {
			if (f.getJoin() != null) {
				row[p] = getValue(f, f.getJoin(), line, row[p]);
			} else {
				row[p] = getValue(f, line, row[p]);
			}
			p++;
		}
		return true;
	}

	public void truncate() throws IOException {
		tempVTable.fastTruncate();
	}

	private Object getValue(Field f, Line line, Object value) {
		// Columns without a join are read back from the buffer index as strings.
		return line.getIndex()
				.getStr(f.getDimIdentifier(), line.key, line.pkey, line.getDimensionSize(f.getDimIdentifier())).toString();
	}

	private Object getValue(Field f, Join j, Line line, Object value) {
		JoinIndex join = get(j, line);
		if (join == null || join.getIndex() == null) {
			return null;
		}
		// A field absent from the joined table keeps the value passed in.
		Field ff = j.getIndex().getField(f);
		if (ff != null) {
			return join.getIndex().getStr(ff.getDimIdentifier(), join.key, join.pkey, join.getDimensionSize(ff.getDimIdentifier()))
					.toString();
		}
		return value;
	}

	private JoinIndex get(Join j, Line line) {
		for (JoinIndex join : line.joins) {
			// Matched by identity, which is why fields must hold the private joins.
			if (j == join.getJoin()) {
				return join;
			}
		}
		return null;
	}

}
