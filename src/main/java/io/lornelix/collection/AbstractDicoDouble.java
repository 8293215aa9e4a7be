package io.lornelix.collection;

import io.lornelix.ConvertUtils;
import io.lornelix.Dictionary;

public interface AbstractDicoDouble extends AbstractDico {

   @Override
   default int add(Object sword) {
      return addDouble(toDouble(sword));
   }

   public int addDouble(double value);

   @Override
   default Integer getId(Object value) {
      return getId(toDouble(value));
   }

   public Integer getId(double value);

   default double toDouble(Object value) {
      // NaN stands both for null-like input and for any type not matched below.
      if (Constants.isNullValue(value)) {
         return Double.NaN;
      }
      if (value instanceof Number) {
         return ((Number) value).doubleValue();
      }
      if (value instanceof ByteArray) {
         return ConvertUtils.byteToDouble((ByteArray) value);
      }
      if (value instanceof Str) {
         return ConvertUtils.strToDouble((Str) value);
      }
      if (value instanceof String) {
         return ConvertUtils.stringToDouble((String) value);
      }
      return Double.NaN;
   }

   @Override
   default Str getStr(int id) {
      return ConvertUtils.doubleToStr(getDouble(id));
   }

   @Override
   default long getLong(int id) {
      // A Java cast truncates toward zero, so 2.9 reads as 2 and -2.9 as -2, and NaN casts to 0.
      return (long) getDouble(id);
   }
   
   @Override
   default Dictionary.Type getType() {
      return Dictionary.Type.DOUBLE;
   }


}
