/*
 * Field variant that, when a table alias is attached, qualifies its name with the alias instead of
 * the table, in both plain and backtick-quoted forms. It carries the alias through cloning and
 * through JSON save and load. Its identity is alias plus name, while nativeEquals compares names
 * only.
 */
package io.lornelix;

import io.lornelix.tree.TableAlias;

import java.io.IOException;
import java.util.Objects;

import javax.json.JsonObject;
import javax.json.stream.JsonGenerator;

public class AliasField extends Field {

  private TableAlias alias;

  public AliasField(TableAlias alias) {
    this.alias = alias;
  }

  /**
   * Copies the name, type and dimension and value flags, then copies the remaining state through
   * initFrom with the table copied.
   */
  public static AliasField createFrom(Field field, TableAlias alias) {
    AliasField aliasField = new AliasField(alias);
    aliasField.init(field.name, field.type, field.isDim, field.isVal);
    aliasField.initFrom(field, true);
    return aliasField;
  }

  public TableAlias getAlias() {
    return alias;
  }

  public String getFullOriginalName() {
    return super.getFullName();
  }

  @Override
  public String getFullName() {
    // Alias a and field price give a.price. Without an alias, the Field form is used.
    if (alias != null) {
      return alias.getAlias() + "." + name;
    }
    return super.getFullName();
  }

  public String getFullPath() {
    return super.getFullName();
  }

  @Override
  public String getFullQuotedName() {
    if (alias != null) {
      return "`" + alias.getAlias() + "`.`" + name + "`";
    }
    return super.getFullQuotedName();
  }

  @Override
  public String getFullQuotedName(String table) {
    if (alias != null) {
      return "`" + alias.getAlias() + "`.`" + name + "`";
    }
    return super.getFullQuotedName(table);
  }

  @Override
  public String getFullName(String table) {
    if (alias != null) {
      return alias.getAlias() + "." + name;
    }
    return super.getFullName(table);
  }

  @Override
  public Field clone(boolean copyTable) {
    AliasField fi =new AliasField(alias);
    fi.init(name, type, isDim, isVal);
    fi.initFrom(this, copyTable);
    return fi;
  }

  @Override
  public int hashCode() {
    // Kept consistent with equals, which ignores type, flags and table.
    return Objects.hash(alias, name);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    AliasField other = (AliasField) obj;
    return Objects.equals(alias, other.alias) && Objects.equals(name, other.name);
  }

  /**
   * Unlike equals, this accepts any Field subclass and ignores the alias, so only names are
   * compared.
   */
  public boolean nativeEquals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof Field)) {
      return false;
    }
    Field other = (Field) obj;
    return Objects.equals(this.name, other.name);
  }


  @Override
  protected void saveExtra(final JsonGenerator gene) throws IOException {
    if (alias != null) gene.write("alias", alias.getAlias());
  }

  @Override
  protected Field doLoad(final int version, final JsonObject object) {
    super.doLoad(version, object);
    String aliasName = object.getString("alias");
    // The rebuilt alias carries only its name; its first constructor argument is null.
    alias = aliasName != null ? new TableAlias(null, aliasName) : null;
    return this;
  }
}
