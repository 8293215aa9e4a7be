package io.lornelix.tree;

/**
 * Statement built by {@link ParserNoPrivileges}: no privilege is checked on it, nor on the
 * sub-queries parsed for it.
 */
public class SQLNoPrivileges extends SQL {

  public SQLNoPrivileges() {
    super();
  }

  @Override
  boolean checksPrivileges() {
    return false;
  }
}
