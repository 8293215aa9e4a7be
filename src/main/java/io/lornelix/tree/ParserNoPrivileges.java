/*
 * A Parser whose privilege hooks do nothing. checkPrivileges accepts any user,
 * checkSelectPrivileges returns null for every input, and buildSQL creates SQLNoPrivileges in
 * place of the default SQL.
 */
package io.lornelix.tree;

import com.foundationdb.sql.StandardException;

import io.lornelix.VTable;
import io.lornelix.admin.privilege.Privilege;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parser that skips all privilege checks.
 *
 */
public class ParserNoPrivileges extends Parser {

  public ParserNoPrivileges(final String s, final List<String> indexToUse, boolean isMaster) {
    super(s, indexToUse, isMaster, "");
  }

  @Override
  protected void checkPrivileges(final String user) throws StandardException {
  }

  @Override
  Privilege.NoPrivilegeOn checkSelectPrivileges(final String[] users, final Map<VTable, Set<String>> allAffectedColumns) {
    return null;
  }

  @Override
  protected SQL buildSQL() {
    return new SQLNoPrivileges();
  }
}
