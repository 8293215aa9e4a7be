/*
 * Callback taking one row as an Object array, allowed to throw IOException.
 */
package io.lornelix;

import java.io.IOException;

public interface LineConsumer {

    public void accept(Object[] line) throws IOException;

}
