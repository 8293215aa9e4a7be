/*
 * Maps keys to values with a fixed-size array of singly linked chains. put and get pick a chain
 * from the key's hashCode and walk it with equals. The iterator yields values bucket by bucket.
 * The table never grows, so chains lengthen as entries are added.
 */
package io.lornelix.collection;

import java.util.Iterator;

public class HashIndex<K, T> implements Iterable<T> {

  static class Node<K, T> {
    K key;
    T value;
    Node<K,T> next;

    Node() {}
  }

  static class HIterator<K,T> implements Iterator<T> {
    int pos;
    Node<K,T> node;
    HashIndex<K, T> hash;

    @Override
    public boolean hasNext() {
      // hasNext does the advancing: it moves to the next node and, at a chain's end, to the next
      // non-empty bucket. next only returns the current value, so each next must follow exactly
      // one hasNext, and a second hasNext skips a value.
      if (node != null) {
        node = node.next;
      }
      if (node == null) {
        while (pos < hash.tab.length && hash.tab[pos] == null) {
          pos++;
        }
        if (pos >= hash.tab.length) {
          return false;
        }
        node = hash.tab[pos++];
      }
      return true;
    }

    @Override
    public T next() {
      return node.value;
    }

    @Override
    public void remove() {

    }
  }

  Node<K, T>[] tab;
  int capacity;

  HashIndex() {
    this(524280);
  }

  HashIndex(int capacity) {
    tab = new Node[capacity];
    this.capacity = capacity;
  }

  int getIndex(K key) {
    // The bucket is the hash masked by capacity - 1; e.g. capacity 16 and hash 37 give 37 & 15 =
    // 5.
    return (key.hashCode() & (capacity - 1));
  }

  T get(K key) {
    int index = getIndex(key);
    Node<K,T> node = tab[index];
    if (node == null) {
      return null;
    }
    while (node != null) {
      if (node.key.equals(key)) {
        return node.value;
      }
      node = node.next;
    }
    return null;
  }


  void put(K key, T value) {
    int index = getIndex(key);
    Node<K,T> node = tab[index];
    Node<K,T> lastnode = node;
    if (node == null) {
      // An empty bucket gets its first node directly; key and value are set below.
      tab[index] = node = new Node<>();
    } else {
      // Stops at a node with an equal key, whose value is then replaced, or past the tail with
      // lastnode holding the last node so a new one is appended.
      while (node != null && !node.key.equals(key)) {
        lastnode = node;
        node = node.next;
      }
    }
    if (node == null) {
      node = new Node<>();
      lastnode.next = node;
    }
    node.key = key;
    node.value = value;
  }

  public Iterable<T> values() {
    return this;
  }

  @Override
  public Iterator<T> iterator() {
    HIterator<K, T> it = new HIterator<>();
    it.hash = this;
    return it;
  }
}
