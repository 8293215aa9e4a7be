package io.lornelix.server;

import io.lornelix.Schemas;

import java.util.Optional;

/**
 * Per-request record of table locks held. Contexts can be nested through a parent.
 */
public interface RequestContext {
    /**
     * @return an optional containing parent request-context if there is any
     * or an empty optional if there is no parent context
     */
    Optional<RequestContext> parentContext();

    /**
     * The lock-owning methods track ownership only. They do not take locks themselves.
     */
    void addOwnedReadLock(Schemas.SchemaTable tbl);

    void removeOwnedReadLock(Schemas.SchemaTable tbl);

    boolean ownReadLock(Schemas.SchemaTable tbl);

    void addOwnedWriteLock(Schemas.SchemaTable tbl);

    void removeOwnedWriteLock(Schemas.SchemaTable tbl);

    boolean ownWriteLock(Schemas.SchemaTable tbl);
}
