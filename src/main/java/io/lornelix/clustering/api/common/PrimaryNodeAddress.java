/*
 * Immutable pairing of a primary node's address with the time it was recorded. Equality needs both
 * fields to match, so one address recorded at two moments gives two unequal values.
 */
package io.lornelix.clustering.api.common;

import java.util.Objects;

public class PrimaryNodeAddress {
    private final long lastUpdateTime;
    private final String address;

    public PrimaryNodeAddress(long lastUpdateTime, String address) {
        this.lastUpdateTime = lastUpdateTime;
        this.address = address;
    }

    public PrimaryNodeAddress(String address) {
        // Stamps with System.nanoTime, which orders values only within one JVM and is not
        // wall-clock time.
        this(System.nanoTime(), address);
    }

    public long lastUpdateTime() {
        return this.lastUpdateTime;
    }

    public String address() {
        return this.address;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof PrimaryNodeAddress) {
            final PrimaryNodeAddress anotherAddress = (PrimaryNodeAddress) obj;
            return (lastUpdateTime == anotherAddress.lastUpdateTime())
                    && (Objects.equals(address, anotherAddress.address()));
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Combines both fields, matching equals; a null address contributes zero.
        return 31 *
                Long.hashCode(lastUpdateTime) +
                Objects.hashCode(address);
    }
}
