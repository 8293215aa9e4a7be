/*
 * Keeps a dictionary of byte strings. The bytes live in one growing buffer, and an HMap built with
 * this object as its Key finds a string's id by comparing the key against positions in that
 * buffer. For variable-size rows, an offset list records where each row starts. doAdd is the
 * insertion path: it returns the existing id or assigns the next one. save and load write and read
 * the same sequence of list or count, optional global ids, buffer and map. A modified flag is
 * raised by each change and cleared by save and load.
 */
package io.lornelix.collection;

import io.lornelix.file.IO;
import io.lornelix.memory.Memory;
import io.lornelix.memory.Sizable;
import io.lornelix.server.ClientChannel;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class GenericDico implements HMap.Key, Sizable, AbstractDico {

  /** If variable size, list to get the address of each row in the String buffer, otherwise is nul */
  protected ArrayLong list;
  /** The String buffer. The sequence of all strings in the dico, separated by \0. */
  protected BigArrayByte buf;

  /** Hash map to find strings. */
  protected HMap map;

  /**
   * Starts true so a newly built dictionary counts as unsaved.
   */
  protected final AtomicBoolean modified = new AtomicBoolean(true);

  /** The number of elements in the dictionary */
  protected final AtomicInteger numberOfElts = new AtomicInteger(0);
  
  /** Optional list to get the global index in a main dictionary */
  protected ArrayInt listGlobal;

  protected String name;


  protected GenericDico(int size) {
    init(size, false);
  }


  protected GenericDico() {
    // Nothing to do
  }
  
  protected GenericDico(int size, boolean allowResize) {
    init(size, allowResize);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }


  public boolean shouldAddZero() {
    return false;
  }

  public boolean variableSize() {
    return false;
  }

  @Override
  public int size() {
    return numberOfElts.get();
  }

  public BigArrayByte getBuffer() {
    return buf;
  }

  public HMap getMap() {
    return map;
  }

  @Override
  public void init() {
    init(16, true);
  }
  
  public void init(int size, boolean allowResize) {
    // list is created before initListWithFirstIndexValue so it gets seeded with offset 0; entry i
    // then holds the start of row i and entry i+1 its end.
    if (variableSize()) {
      list = new ArrayLong().init(32);
    }
    initListWithFirstIndexValue();
    numberOfElts.set(0);
    buf = new BigArrayByte().init(1024);
    // Passing this makes the map call back equals, addBuf, getBufferData and hashCode(pos) against
    // this dictionary's buffer.
    map = new HMap(this, size, allowResize);
    setAsModified();
  }

  @Override
  public void clear() {
    buf.clear();
    numberOfElts.set(0);
    if (list != null) {
      list.clear();
    }
    initListWithFirstIndexValue();
    map.clear();
    setAsModified();
    if (listGlobal != null) {
      listGlobal.clear();
    }
  }

  @Override
  public void copy(AbstractDico aDico) {
    GenericDico dico = (GenericDico) aDico;
    if (dico.list != null) {
      list = dico.list.clone();
    }
    buf = dico.buf.clone();
    // map.copy(this) binds the copied map to this object, so its lookups read the cloned buffer
    // rather than the source's.
    map = dico.map.copy(this);
    numberOfElts.set(dico.numberOfElts.get());
    setAsModified();
  }



  @Override
  public synchronized void save(ClientChannel out) throws IOException {
    if (numberOfElts.get() == 0) {
      IO.save(out, (ArrayLong) null);
    } else if (variableSize()) {
      // The final end offset is left out; load restores it from the buffer length.
      IO.save(out, list, list.size - 1);
    } else {
      out.writeInt(numberOfElts.get());
    }
    if (listGlobal != null) {
      IO.save(out, listGlobal);
    }
    IO.save(out, buf);
    map.save(out);
    setAsNotModified();
  }

  @Override
  public GenericDico load(DataInputStream in) throws IOException {
    if (variableSize()) {
      list = IO.load(in, (ArrayLong) null, 1);
    } else {
      numberOfElts.set(in.readInt());
    }
    // Global ids are read only when listGlobal already exists, so it must be set up before load
    // just as it was before save.
    if (listGlobal != null) {
      listGlobal = IO.load(in, (ArrayInt) null);
    }
    buf = IO.load(in);
    map.load(in);
    setAsNotModified();
    if (list != null) {
      if (buf.size == 0) {
        list.get[0] = 0;
        numberOfElts.set(0);
      } else {
        // The last slot gets the buffer length as the end of the last row; e.g. a loaded list of
        // size 4 gives 3 elements.
        list.get[list.size - 1] = buf.size;
        numberOfElts.set(list.size - 1);
      }
    }
    return this;
  }


  @Override
  public int addBufLimitInt(byte[] key) {
    // HMap's default addBuf forwards here, so a subclass must override addBuf for put to store
    // keys.
    throw new UnsupportedOperationException("Use instead .addBuf(...)");
  }

  @Override
  public long getMemorySize() {
    long lsize = list != null ? Memory.getSize(list) : 0;
    long lgsize = listGlobal != null ? Memory.getSize(listGlobal) : 0;
    return Memory.getStructSize(this) + lsize + Memory.getSize(buf) + Memory.getSize(map) + lgsize;
  }

  @Override
  public long getTotalElementCount() {
    return size();
  }

  @Override
  public boolean isModified() {
    return modified.get();
  }

  @Override
  public byte getBufferData(long pos) {
    return buf.getByte(pos);
  }

  public boolean allowResize() {
    return map.allowResize();
  }

  public int getCapacity() {
    return map.getCapacity();
  }

  private void setAsModified() {
    modified.set(true);
  }

  protected void setAsNotModified() {
    modified.set(false);
  }

  private void initListWithFirstIndexValue() {
    if (list == null) {
      return;
    }
    list.add(0);
  }

  protected synchronized int doAdd(byte[] word) {
    Integer id = map.get(word);
    if (id != null) {
      return id;
    }
    int nextId = numberOfElts.incrementAndGet();
    // With an offset list the id is list.size - 1, so the seeded list [0] yields id 0; otherwise
    // the id is the count before this add.
    int idValue = list != null ? list.size - 1 : nextId - 1;
    long idx = map.put(word, idValue);
    if (list != null) {
      // idx is where the map stored the word; e.g. a 2-byte word at 10 with a zero terminator
      // records end offset 13.
      long pos = shouldAddZero() ? idx + word.length + 1 : idx + word.length;
      list.add(pos);
    }
    if (listGlobal != null) {
      // -1 marks a row that has no global id yet until setGlobalId fills it.
      listGlobal.add(-1);
    }
    setAsModified();
    return idValue;
  }

  @Override
  public boolean equals(byte[] key, long pos) {

    // Fails when the key would run past the buffer end; e.g. a 3-byte key at pos 8 with buf.size
    // 10 needs byte 10, so false.
    if (pos + key.length - 1 >= buf.size) {
      return false;
    }
    int n = 0;
    while (n < key.length && key[n] == buf.getByte(pos + n)) {
      n++;
    }
    return n == key.length;
  }

  public void setGlobalId(int id, int gid) {
    // Requires listGlobal to exist and id to be a row already added.
    listGlobal.get[id] = gid;
  }

  public int getGlobalId(int id) {
    return listGlobal.get[id];
  }

  public ArrayInt getGlobalIds() {
    return listGlobal;
  }


}
