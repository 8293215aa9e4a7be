package io.lornelix.atlas;

/**
 * Facts about the DDL statement that created an entity, sent to Atlas with the entity.
 */
public interface IAtlasProperties {

  /** The user who ran the statement. */
  String getOwner();

  /** The text of the statement. */
  String getStatement();

  /** When the statement ran, in milliseconds since the epoch. */
  long getCreationTime();
}
