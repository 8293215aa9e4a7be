package io.lornelix.model;

/**
 * A schema (database) of the warehouse, as seen by the metadata integrations (Atlas).
 */
public interface ISchema {

  String getName();
}
