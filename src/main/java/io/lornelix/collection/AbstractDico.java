/*
 * Core contract for a dictionary that stores values under int ids, reads them back as Str, long,
 * double or Instant, reports its memory use, and saves, loads and copies itself.
 */
package io.lornelix.collection;

import io.lornelix.ConvertUtils;
import io.lornelix.Dictionary;
import io.lornelix.server.ClientChannel;

import java.io.DataInputStream;
import java.io.IOException;
import java.time.Instant;

public interface AbstractDico extends Cloneable {

   String getName();

   void setName(String name);

   void clear();

   void init();

   int size();

   int add(Object sword);

   Str getStr(int id);
   long getLong(int id);
   double getDouble(int id);

   default Instant getTimestamp(int id) {
      // Long.MIN_VALUE is the null marker here, so it maps to Constants.NULL_INSTANT instead of
      // being converted.
      long l = getLong(id);
      return l == Long.MIN_VALUE ? Constants.NULL_INSTANT : ConvertUtils.convertTimestamp(l);
   }

   Integer getId(Object sword);

   long getMemorySize();

   long getTotalElementCount();

   void save(ClientChannel channel) throws IOException;

   AbstractDico load(DataInputStream input) throws IOException;

   AbstractDico doCopy();

   void copy(AbstractDico dico);

   boolean isModified();
   
   default Dictionary.Type getType() {
      return Dictionary.Type.BYTE;
   }
}
