/*
 * Describes one join of a query: its joined table and alias, the join kind flags, the left and
 * right expressions, and the ON tree. generatetOnClause renders the ON source and, through
 * createSqlPhrase, stores the whole join text in sql, so the table, alias and flags must be set
 * before it runs. equals, hashCode and match compare joins by kind, table, schema and the source
 * text of left and right, and equals also compares the alias.
 */
package io.lornelix.tree;

import io.lornelix.AbstractTable;
import io.lornelix.VTable;
import io.lornelix.util.SafeCast;

import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class GenericJoin {

  public static String GENERATED_ALIAS_NAME = "idxma_join_";

  protected String sql;

  protected Tree joinTree;

  protected Tree left;
  protected Tree right;

  /** joined table. */
  protected AbstractTable table;
  protected String tableName;
  protected String schemaName;

  protected TableAlias alias;
  /**
   * Alias in effect before the first rename; stays null if the alias was never renamed.
   */
  private String originalAlias;

  protected boolean isRight = false;
  protected boolean isInner = true;
  protected boolean isCross = false;

  protected boolean isSubquery = false;

  public String getSql() {
    return sql;
  }

  public Tree getLeft() {
    return left;
  }

  public Tree getRight() {
    return right;
  }

  public void setLeft(Tree left) {
    this.left = left;
  }

  public void setRight(Tree right) {
    this.right = right;
  }

  public boolean isRight() {
    return isRight;
  }

  public void setIsRight(boolean isRight) {
    this.isRight = isRight;
  }

  public boolean isInner() {
    return isInner;
  }

  public void setIsInner(boolean isInner) {
    this.isInner = isInner;
  }

  public boolean isCross() {
    return isCross;
  }

  public void setIsCross(boolean isCross) {
    this.isCross = isCross;
  }

  public boolean isSubQuery() {
    return isSubquery;
  }

  public void setIsSubQuery(boolean isSubquery) {
    this.isSubquery = isSubquery;
  }

  public Optional<VTable> getVTable() {
    // Empty when no table is set or the table is not a VTable.
    return (table != null && table.isVTable()) ? Optional.of((VTable) table) : Optional.empty();
  }

  public boolean isSameTable(VTable vt) {
    return vt.getName().equals(tableName) && vt.getSchema().getName().equals(schemaName);
  }

  public String getQuotedTableName() {
    StringBuilder sb = new StringBuilder();
    addQuotedName(sb);
    return sb.toString();
  }

  public String getTableName() {
    return tableName;
  }

  public String getSchemaName() {
    return schemaName;
  }

  public void addQuotedName(StringBuilder sb) {
    sb.append("`").append(schemaName).append("`.`").append(tableName).append("`");
  }

  /**
   * Copies the schema and table names used by quoting and comparisons, and replaces the subquery
   * flag with the table's own.
   */
  public void setTable(VTable table) {
    this.schemaName = table.getSchema().getName();
    this.tableName = table.getName();
    this.table = table;
    isSubquery = table.isSubQuery();
  }

  public void setSql(String sql) {
    this.sql = sql;
  }

  public void setAlias(TableAlias alias) {
    this.alias = alias;
  }

  public TableAlias getAlias() {
    return alias;
  }

  public String getOriginalAlias() {
    return originalAlias;
  }

  /**
   * Does nothing without an alias; only the first rename records originalAlias, so after renames a
   * to b to c it still holds a.
   */
  public void renameAlias(String alias) {
    if (this.alias == null) return;
    String oldAlias = this.alias.getAlias();
    if (originalAlias == null) {
      this.originalAlias = oldAlias;
    }
    this.alias.renameAlias(alias);
  }

  public String getJoinOperation() {
    // Cross wins over inner, and a join that is neither is rendered as LEFT; isRight does not
    // change the keyword.
    if (isCross) {
      return " CROSS JOIN ";
    }
    if (isInner) {
      return " INNER JOIN ";
    }
    return " LEFT JOIN ";
  }

  public boolean isCachable() {
    // A missing left side is accepted, but a missing right side makes the join not cachable.
    if (left != null) {
      if (!left.isCachable()) {
        return false;
      }
    }
    return right != null ? right.isCachable() : false;
  }

  /**
   * Generate the on clause.
   * 
   * @param t
   *          table that can be shunted.
   */
  public void generatetOnClause(AbstractTable t) {
    if (joinTree != null) {
      // The table's name, or null without a table, is passed to source generation; with no join
      // tree the phrase is built without an ON part.
      Tree.SourceGeneration gen = new Tree.SourceGeneration(t != null ? t.getName() : null, true, true, false, true);
      createSqlPhrase(joinTree.getSource(gen));
    } else {
      createSqlPhrase(null);
    }
  }

  private void createSqlPhrase(String clause) {
    // For an inner join on schema s, table t, alias a and clause x = y this builds " INNER JOIN
    // `s`.`t` `a` ON x = y "; a null or empty clause drops the ON part.
    StringBuilder sb = new StringBuilder();
    sb.append(getJoinOperation());
    sb.append("`").append(schemaName).append("`.`").append(tableName).append("` ");
    if (alias != null) {
      sb.append("`").append(alias.getAlias()).append("` ");
    }
    if (!StringUtils.isEmpty(clause)) {
      sb.append("ON ").append(clause).append(" ");
    }
    sql = sb.toString();
  }

  public boolean match(GenericJoin j) {
    // Compares like equals but ignores the alias; left and right must be non-null on both joins.
    if (isRight != j.isRight) return false;
    if (isInner != j.isInner) return false;
    if (isCross != j.isCross) return false;
    if (!Objects.equals(tableName, j.tableName)) return false;
    if (!Objects.equals(schemaName, j.schemaName)) return false;
    if (!left.getSource().equals(j.left.getSource())) return false;
    if (!right.getSource().equals(j.right.getSource())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Includes the alias, in line with equals(Object).
    int hash = 7;
    hash = 29 * hash + Objects.hashCode(left.getSource());
    hash = 29 * hash + Objects.hashCode(right.getSource());
    hash = 29 * hash + Objects.hashCode(this.tableName);
    hash = 29 * hash + Objects.hashCode(this.schemaName);
    hash = 29 * hash + Objects.hashCode(this.alias);
    hash = 29 * hash + (this.isRight ? 1 : 0);
    hash = 29 * hash + (this.isInner ? 1 : 0);
    hash = 29 * hash + (this.isCross ? 1 : 0);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    return equals(obj, true);
  }

  public boolean equalsWithoutAlias(Object obj) {
    return equals(obj, false);
  }

  private boolean equals(Object obj, boolean checkAlias) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // A null from SafeCast.as, for an object of another type, means not equal.
    GenericJoin other = SafeCast.as(GenericJoin.class, obj);
    if (other == null) {
      return false;
    }
    if (isRight != other.isRight) return false;
    if (isInner != other.isInner) return false;
    if (isCross != other.isCross) return false;

    if (!Objects.equals(tableName, other.tableName)) return false;
    if (!Objects.equals(schemaName, other.schemaName)) return false;
    if (checkAlias && !Objects.equals(alias, other.alias)) return false;
    if (!Objects.equals(left.getSource(), other.left.getSource())) return false;
    if (!Objects.equals(right.getSource(), other.right.getSource())) return false;
    return true;
  }
}
