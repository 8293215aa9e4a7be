/*
 * Records the tables whose read and write locks this request holds, in two separate sets, with an
 * optional parent context. Adding a table twice or removing one that is absent changes nothing.
 * The own checks look only at this context's sets, never at the parent. The sets are plain
 * HashSets.
 */
package io.lornelix.server;

import io.lornelix.Schemas;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * Default implementation of a request context, tracking owned read and write locks
 */
public class DefaultRequestContext implements RequestContext {

  private final Set<Schemas.SchemaTable> ownedReadLocks = new HashSet<>();
  private final Set<Schemas.SchemaTable> ownedWriteLocks = new HashSet<>();
  private final RequestContext parentContext;

  /**
   * A null parent becomes an empty Optional in parentContext.
   */
  DefaultRequestContext(final RequestContext parentContext) {
    this.parentContext = parentContext;
  }

  @Override
  public Optional<RequestContext> parentContext() {
    return Optional.ofNullable(parentContext);
  }

  @Override
  public void addOwnedReadLock(final Schemas.SchemaTable schemaTable) {
    ownedReadLocks.add(schemaTable);
  }

  @Override
  public void removeOwnedReadLock(final Schemas.SchemaTable schemaTable) {
    ownedReadLocks.remove(schemaTable);
  }

  @Override
  public boolean ownReadLock(final Schemas.SchemaTable schemaTable) {
    return ownedReadLocks.contains(schemaTable);
  }

  @Override
  public void addOwnedWriteLock(final Schemas.SchemaTable schemaTable) {
    ownedWriteLocks.add(schemaTable);
  }

  @Override
  public void removeOwnedWriteLock(final Schemas.SchemaTable schemaTable) {
    ownedWriteLocks.remove(schemaTable);
  }

  @Override
  public boolean ownWriteLock(final Schemas.SchemaTable schemaTable) {
    return ownedWriteLocks.contains(schemaTable);
  }
}
