/*
 * Base for tables that belong to a Schema: it fixes the table's directory and dotted full name at
 * construction, keeps version and access dates, and orders tables for sorting. The creation date
 * can be set only once, and alias changes are mirrored into the schema's alias registry.
 * Subclasses supply drop and unload.
 */
package io.lornelix;

import com.google.common.annotations.VisibleForTesting;

import io.lornelix.file.IO;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

public abstract class AbstractTable implements Comparable<AbstractTable> {

  private final String name;

  public String alias;

  protected final Schema schema;

  protected String dirPath;

  protected int version;

  protected int previousVersion = 0;

  protected LocalDateTime creationDate;

  protected long creationTS;

  protected LocalDateTime lastAccessDate;

  /**
   * Starts at LocalDateTime.MIN, which is earlier than any time touch() records.
   */
  protected LocalDateTime lastAccessDateSaved = LocalDateTime.MIN;

  private final String fullName;


  public AbstractTable(final String name, final Schema schema) {
    version = 0;
    this.name = name;
    this.schema = schema;
    dirPath = getDirPath(schema, name);
    fullName = schema.getName() + "." + getName();
  }

  public void touch() {
    lastAccessDate = LocalDateTime.now();
  }

  public LocalDateTime getLastAccessDate() {
    return lastAccessDate;
  }

  public LocalDateTime getCreationDate() {
    return creationDate;
  }

  public LocalDateTime getLastAccessDateSaved() {
    return lastAccessDateSaved;
  }

  public long getCreationTimeStamp() {
    return creationTS;
  }

  public void setCreationDate(final LocalDateTime creationDate) {
    // Only the first date is kept and later calls return early, so creationTS stays paired with
    // it. The first argument must be non-null, because atZone is called on it.
    if (this.creationDate != null) {
      return;
    }
    this.creationDate = creationDate;
    // Epoch seconds, reading the date as UTC: 1970-01-01T00:01 gives 60.
    creationTS = creationDate.atZone(ZoneOffset.UTC).toEpochSecond();
  }

  public String getDirPath() {
    return dirPath;
  }

  public Schema getSchema() {
    return schema;
  }

  public String getName() {
    return name;
  }

  public String getFullName() {
    return fullName;
  }

  public String getQuotedFullName() {
    // Each part is wrapped in backticks, so schema s and table t give `s`.`t`.
    return "`" + schema.getName() + "`.`" + getName() + "`";
  }

  public boolean isVTable() {
    return true;
  }

  public boolean isVModel() {
    return false;
  }

  abstract void drop() throws IOException;

  abstract long unload();

  @VisibleForTesting
  public void resetVersionForTestPurpose() {
    this.version = 0;
  }

  protected void addToSchema() throws IOException {
    schema.add(this);
  }

  public static String getDirPath(final Schema schema, final String name) {
    // The schema directory at index 0 plus the table name, for example <schemaDir>/orders.
    return Schemas.getDirPath(schema.getName(), 0) + "/" + name;
  }

  public static boolean isTableDirectory(final String name, final Schema schema) throws IOException {
    final String dir = getDirPath(schema, name);
    return VTable.isTableDirectory(dir);
  }

  public static boolean isModelDirectory(final String name, final Schema schema) throws IOException {
    final String dir = getDirPath(schema, name);
    // A directory counts as a model when it holds a _vmodel file.
    return IO.fileExists(dir + "/_vmodel");
  }

  public boolean saveIfOldVersion() throws IOException {
    return false;
  }

  @Override
  public int compareTo(final AbstractTable o) {
    // Tables of different subclasses sort by class name first, so each kind stays grouped. Within
    // a class, schema, then name, then version break ties.
    if (getClass() != o.getClass()) {
      return getClass().getName().compareTo(o.getClass().getName());
    }
    int res = schema.compareTo(o.schema);
    if (res != 0) {
      return res;
    }
    res = name.compareTo(o.name);
    return res != 0 ? res : version - o.version;
  }

  public boolean isView() {
    return false;
  }

  public String getAliasName() {
    return alias;
  }

  public void setAliasName(String aliasName) {
    // Removes the old alias from the schema first, so the schema does not keep pointing at this
    // table under the previous alias.
    removeAliasName();
    this.alias = aliasName;
    schema.addAlias(this, alias);
  }

  public void removeAliasName() {
    if (alias != null) {
      schema.removeAlias(alias);
    }
    alias = null;
  }

}
