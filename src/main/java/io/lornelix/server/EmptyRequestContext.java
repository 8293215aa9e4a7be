/*
 * A context that has no parent, records no locks and reports that it owns none. Add and remove
 * calls do nothing.
 */
package io.lornelix.server;

import io.lornelix.Schemas;

import java.util.Optional;

final class EmptyRequestContext implements RequestContext {

  @Override
  public Optional<RequestContext> parentContext() {
    return Optional.empty();
  }

  @Override
  public void addOwnedReadLock(final Schemas.SchemaTable schemaTable) {
  }

  @Override
  public void removeOwnedReadLock(final Schemas.SchemaTable schemaTable) {
  }

  @Override
  public boolean ownReadLock(final Schemas.SchemaTable schemaTable) {
    return false;
  }

  @Override
  public void addOwnedWriteLock(final Schemas.SchemaTable schemaTable) {
  }

  @Override
  public void removeOwnedWriteLock(final Schemas.SchemaTable schemaTable) {
  }

  @Override
  public boolean ownWriteLock(final Schemas.SchemaTable schemaTable) {
    return false;
  }
}
