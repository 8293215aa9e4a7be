/*
 * Byte-backed dictionary: every incoming value is turned into bytes by toByte before it is added
 * or looked up, and numeric and time reads parse the stored string.
 */
package io.lornelix.collection;

import io.lornelix.ConvertUtils;
import io.lornelix.util.TimestampParser;

import java.nio.charset.StandardCharsets;
import java.time.Instant;

public interface AbstractDicoBytes extends AbstractDico {

   @Override
   default int add(Object sword) {
      return addBytes(toByte(sword));
   }

   public int addBytes(byte[] value);

   @Override
   default Integer getId(Object value) {
      return getId(toByte(value));
   }

   public Integer getId(byte[] value);

   default byte[] toByte(Object value) {
      if (Constants.isNullValue(value)) {
         return Constants.NULL_BYTES;
      }
      if (value instanceof Str) {
         return ((Str) value).toBytes();
      } else if (value instanceof ByteArray) {
         return ((ByteArray) value).getData();
      } else {
         // Any other type falls back to its toString encoded as UTF-8; for example the Integer 42
         // becomes the two bytes of the text "42".
         return value.toString().getBytes(StandardCharsets.UTF_8);
      }
   }

   @Override
   default long getLong(int id) {
      return ConvertUtils.strToLong(getStr(id));
   }

   @Override
   default double getDouble(int id) {
      return ConvertUtils.strToDouble(getStr(id));
   }
   
   /**
    * Replaces the base timestamp read, which goes through getLong, by parsing the stored text
    * directly.
    */
   @Override
   default Instant getTimestamp(int id) {
      return TimestampParser.turnToInstant(getStr(id).toString());
   }
}
