/*
 * Wraps an ArrayList in a Serializable holder that a spill map can store as one value; add and the
 * serialization hooks lock the instance, while get and getList read without locking.
 */
package io.lornelix.server.spill.list;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class JCSList<V> implements Serializable
{
    private final ArrayList<V> list;

    public JCSList() {
        this.list = new ArrayList<>();
    }

    /**
     * Called by Java serialization; holding the monitor keeps an add from changing the list while
     * its fields are written.
     */
    private void writeObject(final ObjectOutputStream out) throws IOException {
        synchronized(this) {
            out.defaultWriteObject();
        }
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        synchronized(this) {
            in.defaultReadObject();
        }
    }

    public List<V> getList() {
        return this.list;
    }

    public V get(final int i) {
        return this.list.get(i);
    }

    public boolean add(final V e) {
        synchronized(this) {
            return list.add(e);
        }
    }
}
