/*
 * Join holds one join's key columns as two parallel lists of trees, left and right, and collapses
 * each side into a single tree with concatTrees. A multi-column key becomes a Concat of
 * string-cast columns, so a composite key compares as one value. leftCols and rightCols stay null
 * until setJoinTree creates them empty, so getFields and getAllFields need it called first. The
 * joined table and alias come from the parent class, and getIndex lazily derives the first
 * underlying table of that VTable. collectFields and findJoinKey gather the column references to
 * one table that this join or other non-cross joins read, and set aside duplicates.
 */
package io.lornelix.tree;

import com.foundationdb.sql.parser.ValueNode;

import io.lornelix.AbstractTable;
import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.tree.func.Concat;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Join extends GenericJoin {

	private final static Logger LOGGER = LogManager.getLogger(Join.class);

	private int identifier;
	private List<Tree> leftCols;
	private List<Tree> rightCols;
	private SQL.Type type;
	/**
	 * Cached first underlying table of the joined VTable, filled lazily by getIndex or replaced
	 * through setIndex.
	 */
	public Table index;
	private boolean isOldFormat = false;
	private boolean isFilter = false;
	private ValueNode joinClause;
	/**
	 * Source text of the right tree, captured by setRight whenever a non-null tree is set; a null
	 * tree keeps the previous text.
	 */
	private String rightSource;

	/**
	 * Only sets the table from the given table's VTable when none is set yet, so later calls keep
	 * the first table.
	 */
	public void ensureLoaded(Table from) {
		if (table != null) {
			return;
		}
		setTable(from.getVTable());
	}
	
	public ValueNode getJoinClause() {
		return joinClause;
	}

	public void setJoinClause(ValueNode joinClause) {
		this.joinClause = joinClause;
	}

	public int getIdentifier() {
		return identifier;
	}

	public void setIdentifier(int identifier) {
		this.identifier = identifier;
	}

	/**
	 * False whenever getIndex cannot derive a table.
	 */
	public boolean isJoinOn(VTable vt) {
		Table t = getIndex();
		return t != null && t.getVTable().equals(vt);
	}

	/**
	 * Stays null if the table is unset, is not a VTable or lists no tables, and is then recomputed
	 * on the next call.
	 */
	public Table getIndex() {
		if (index == null) {
			index = table != null && table.isVTable() && !((VTable)table).getTables().isEmpty() ? ((VTable)table).getTables().get(0) : null;
		}
		return index;
	}

	public void setIndex(Table index) {
		this.index = index;
	}

	public boolean isOldFormat() {
		return isOldFormat;
	}

	public void setIsOldFormat(boolean isOldFormat) {
		this.isOldFormat = isOldFormat;
	}

	public boolean isFilter() {
		return isFilter;
	}

	public void setIsFilter(boolean isFilter) {
		this.isFilter = isFilter;
	}
	
	public SQL.Type getType() {
		return type;
	}

	public List<Tree> getLeftCols() {
		return leftCols;
	}

	public List<Tree> getRightCols() {
		return rightCols;
	}

	public void switchTable(VTable table, TableAlias alias) {
		setTable(table);
		setAlias(alias);
	}

	public boolean isDimensionTable() {
		return deepSearchDimension(table);
	}

	/**
	 * Follows nested subqueries down to the innermost VTable and asks it; a null or non-VTable
	 * table counts as a dimension table. Example: VTable A whose subquery reads VTable B, which
	 * has no subquery, returns B.isDimensionTable().
	 */
	private static boolean deepSearchDimension(AbstractTable t) {
		if (t == null || !t.isVTable()) {
			return true;
		} else if (((VTable) t).getSubQuery() == null) {
			return ((VTable) t).isDimensionTable();
		} else {
			return deepSearchDimension(((VTable) t).getSubQuery().getVTable());
		}
	}

	public boolean isExternalTable() {
		return table != null && table.isVTable() ? ((VTable) table).isExternal() : false;
	}

	/**
	 * Collects references from both column lists, passing the same list as both output arguments
	 * of getReferences, then keeps those whose schema and table name match t.
	 */
	public List<Field> getFields(VTable t) {
		String schema = t.getSchema().getName();
		String tabName = t.getName();
		List<RefTree> toAdd = new LinkedList<RefTree>();
		leftCols.stream().forEach(tree -> tree.getReferences(toAdd, toAdd));
		rightCols.stream().forEach(tree -> tree.getReferences(toAdd, toAdd));
		return toAdd
				.stream()
				.filter(ref -> ref.isInTable(schema, tabName))
				.map(ref -> ref.field)
				.collect(Collectors.toList());
	}

	public List<RefTree> getAllFields() {
		List<RefTree> toAdd = new LinkedList<RefTree>();
		leftCols.stream().forEach(tree -> tree.getReferences(toAdd, toAdd));
		rightCols.stream().forEach(tree -> tree.getReferences(toAdd, toAdd));
		return toAdd;
	}

	/**
	 * right goes through setRight so rightSource is refreshed; type follows the left tree and is
	 * left unchanged when leftCols is null.
	 */
	public void concatTrees(){
		left = concatTree(leftCols);
		setRight(concatTree(rightCols));
		if (left != null) {
			this.type = left.getType();
		}
	}

	/**
	 * A single column is returned as is; two or more become a Concat whose operands are cast to
	 * STRING unless already STRING. Example: a LONG column id and a STRING column code give
	 * Concat(CAST(id as STRING), code).
	 */
	private Tree concatTree(List<Tree> trees) {
		if (trees == null) {
			return null;
		}
		if (trees.size() == 1) {
			return trees.get(0);
		} else {
			FuncTree concat = new Concat();
			concat.ops = new Tree[trees.size()];
			for (int n = 0; n < concat.ops.length; n++) {
				Tree tree = trees.get(n);
				if (tree.getType() != SQL.Type.STRING) {
					concat.ops[n] = OpCast.createCast(tree, Field.Type.STRING, false);
				} else {
					concat.ops[n] = tree;
				}
			}
			return concat;
		}
	}

	/**
	 * Starts from the joinRefs that match this join's alias and the table's VTable name, then adds
	 * other joins' key columns for this alias, then this join's right-side references to that
	 * table. A reference already present by isSameField goes to duplicateRefs instead. When
	 * rightCols is null only the first two sources are used.
	 */
	public List<RefTree> collectFields(Table table, List<RefTree> joinRefs, List<RefTree> duplicateRefs, List<Join> joins) {
		VTable vt = table.vtable;
		List<RefTree> joinRefWithKey = joinRefs.stream().filter(ref -> ref.matchAlias(alias) && ref.getVTable().getName().equals(vt.getName())).collect(Collectors.toList());
		List<RefTree> others = findJoinKey(table, this, joins);
		others.stream().forEach(t -> {
			if (!contains(t, joinRefWithKey)) {
				joinRefWithKey.add(t);
			} else {
				duplicateRefs.add(t);
			}
		});
		if (rightCols == null) return joinRefWithKey;
		List<RefTree> rights = new LinkedList<>();
		rightCols.forEach(tree -> tree.getReferences(rights, null));
		List<RefTree> toAdd = rights.stream().filter(t -> t.getVTable().getName().equals(vt.getName())).collect(Collectors.toList());
		toAdd.stream().forEach(t -> {
			if (!contains(t, joinRefWithKey)) {
				joinRefWithKey.add(t);
			} else {
				duplicateRefs.add(t);
			}
		});
		return joinRefWithKey;
	}

	/**
	 * Only the left columns of other joins are scanned; this join and cross joins are skipped. A
	 * column read through another alias of the table is that alias's join key, not this one's.
	 */
	private List<RefTree> findJoinKey(Table t, Join current, List<Join> joins) {
		List<RefTree> toAdd = new LinkedList<>();
		for (Join j : joins) {
			if (j != current && !j.isCross()) {
				j.leftCols.stream()
				.filter(tree -> tree.isInTable(t.vtable.getSchema().getName(), t.vtable.getName()))
				.forEach(tree -> tree.getReferences(null, toAdd));
			}
		}
		toAdd.removeIf(ref -> !ref.matchAlias(current.alias));
		return toAdd;
	}

	/**
	 * Compares with isSameField rather than equals, so two distinct RefTree objects for the same
	 * field count as a match.
	 */
	private boolean contains(RefTree t, List<RefTree> list) {
		for (RefTree tt : list) {
			if (t.isSameField(tt)) {
				return true;
			}
		}
		return false;
	}
	
	public Tree getJoinTree() {
		return joinTree;
	}

	/**
	 * Also replaces both column lists with new empty lists, dropping any columns gathered before.
	 */
	public void setJoinTree(Tree joinTree) {
		this.joinTree = joinTree;
		leftCols = new ArrayList<>();
		rightCols = new ArrayList<>();
	}
	
	public String getRightSource() {
		return rightSource;
	}

	@Override
	public void setRight(Tree tree) {
		this.right = tree;
		if (right != null) {
			rightSource = right.getSource();
		}
	}
}
