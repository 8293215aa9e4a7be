package io.lornelix.memory;

import java.io.Serializable;

/**
 * Represent an object that can compute its memory size.
 */
public interface Sizable extends Serializable {

    /**
     * Compute the memory size.
     *
     * @return the memory size
     */
    long getMemorySize();
}
