/*
 * Long-backed dictionary: toLong converts incoming values to a long for add and getId, and string
 * and double reads are derived from getLong.
 */
package io.lornelix.collection;

import io.lornelix.ConvertUtils;
import io.lornelix.Dictionary;

import java.time.Instant;

public interface AbstractDicoLong extends AbstractDico {

   @Override
   default int add(Object sword) {
      return addLong(toLong(sword));
   }

   public int addLong(long value);

   @Override
   default Integer getId(Object value) {
      return getId(toLong(value));
   }

   public Integer getId(long value);

   default long toLong(Object value) {
      // Long.MIN_VALUE is the null marker, the same value AbstractDico.getTimestamp maps to
      // Constants.NULL_INSTANT; unmatched types get it too.
      if (Constants.isNullValue(value)) {
         return Long.MIN_VALUE;
      }
      if (value instanceof Number) {
         return ((Number) value).longValue();
      }
      // Instants are kept as epoch milliseconds, so any sub-millisecond part is dropped.
      if (value instanceof Instant) {
         return ((Instant) value).toEpochMilli();
      }
      if (value instanceof ByteArray) {
         return ConvertUtils.byteToLong((ByteArray) value);
      }
      if (value instanceof Str) {
         return fromStr((Str) value);
      }
      if (value instanceof String) {
         return fromString((String) value);
      }
      return Long.MIN_VALUE;
   }

   /**
    * Kept as a separate default method, so an implementation can override text parsing alone.
    */
   default long fromStr(Str value) {
      return ConvertUtils.strToLong(value);
   }
   
   default long fromString(String value) {
      return ConvertUtils.stringToLong(value);
   }

   @Override
   default Str getStr(int id) {
      return ConvertUtils.longToStr(getLong(id));
   }

   @Override
   default double getDouble(int id) {
      return ConvertUtils.longToDouble(getLong(id));
   }

   @Override
   default Dictionary.Type getType() {
      return Dictionary.Type.LONG;
   }
}
