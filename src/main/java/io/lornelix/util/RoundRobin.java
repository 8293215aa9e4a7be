/*
 * Hands out indices 0 to modulo-1 in turn; with modulo 3 the calls return 0, 1, 2, 0.
 */
package io.lornelix.util;

/**
 *
 * Stateful round-robin counter
 */
public class RoundRobin {

    private volatile int current = -1;

    public synchronized int next(int modulo) {
        current = (current + 1) % modulo;
        return current;
    }

    @Override
    public String toString() {
        return Integer.toString(current);
    }
}
