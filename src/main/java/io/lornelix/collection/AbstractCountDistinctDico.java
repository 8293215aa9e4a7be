/*
 * Dictionary contract that pairs each local id returned by add with a separately stored global id.
 */
package io.lornelix.collection;

public interface AbstractCountDistinctDico extends AbstractDico {

   int getGlobalId(int id);

   ArrayInt getGlobalIds();

   void setGlobalId(int id, int gid);

   default int addGlobal(Object data, int gid) {
      // Locking this keeps add and setGlobalId together against other code that locks the same
      // dictionary.
      synchronized (this) {
         int id = add(data);
         setGlobalId(id, gid);
         return id;
      }
   }

   default int addGlobal(Object data) {
      synchronized (this) {
         int id = add(data);
         setGlobalId(id, id);
         return id;
      }
   }
}
