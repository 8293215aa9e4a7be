package io.lornelix.tree.func;

/**
 * Alias of Isnull that inherits its evaluation and visitor dispatch unchanged.
 */
public class Is_null extends Isnull {

}
