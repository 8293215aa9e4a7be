/*
 * Delegated aggregate typed as DOUBLE that marks itself as an aggregate and, when aggregates are
 * collected, adds itself whole instead of descending into its operands.
 */
package io.lornelix.tree.func.delegation;

import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;

import java.util.List;

public class AggregateFunctionTree extends DelegationTree {

  @Override
  public SQL.Type getType() {
    return SQL.Type.DOUBLE;
  }

  @Override
  public boolean isAggregate() {
    return true;
  }

  @Override
  public void getReferencesOrAggregates(List<Tree> aggregates) {
    aggregates.add(this);
  }
}
