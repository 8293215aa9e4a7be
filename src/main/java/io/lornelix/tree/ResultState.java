/*
 * States a Results carries; it starts INSERT and may become UPDATE.
 */
package io.lornelix.tree;

public enum ResultState {
   NONE,
   INSERT,
   UPDATE;

}
