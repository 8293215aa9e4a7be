/*
 * Int-backed dictionary: toInteger converts incoming values to an int for add and getId, and
 * string and double reads go through getLong.
 */
package io.lornelix.collection;

import io.lornelix.ConvertUtils;
import io.lornelix.Dictionary;

public interface AbstractDicoInteger extends AbstractDico {

   @Override
   default int add(Object sword) {
      return addInteger(toInteger(sword));
   }

   public int addInteger(int value);

   @Override
   default Integer getId(Object value) {
      return getId(toInteger(value));
   }

   public Integer getId(int value);

   default int toInteger(Object value) {
      // Integer.MIN_VALUE is the null marker, and it is also returned for unmatched types such as
      // ByteArray.
      if (Constants.isNullValue(value)) {
         return Integer.MIN_VALUE;
      }
      // intValue narrows: a Double 3.7 becomes 3, and a Long above the int range keeps only its
      // low 32 bits.
      if (value instanceof Number) {
         return ((Number) value).intValue();
      }
      if (value instanceof Str) {
         return ConvertUtils.strToInteger((Str) value);
      }
      if (value instanceof String) {
         return ConvertUtils.stringToInteger((String) value);
      }
      return Integer.MIN_VALUE;
   }

   @Override
   default Str getStr(int id) {
      return ConvertUtils.longToStr(getLong(id));
   }
   
   @Override
   default double getDouble(int id) {
      // Widening to double is exact for every int; the null marker gives NaN.
      return ConvertUtils.longToDouble(getLong(id));
   }
   
   @Override
   default Dictionary.Type getType() {
      return Dictionary.Type.INT;
   }
}
