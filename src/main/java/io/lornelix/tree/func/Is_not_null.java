package io.lornelix.tree.func;

/**
 * Alias of Isnotnull that inherits its evaluation and visitor dispatch unchanged.
 */
public class Is_not_null extends Isnotnull {

}
