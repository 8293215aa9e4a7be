package io.lornelix.server.load;

import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.collection.Constants;
import io.lornelix.conf.ConfSecurityOptions;
import io.lornelix.exception.LoadColumnException;
import io.lornelix.tree.parsers.ParserUtils;

import java.io.IOException;
import java.util.Arrays;

abstract class AbstractFileDataLoader extends AbstractDataLoader {

  AbstractFileDataLoader(LoadContext context, int masterNodeId, VTable vTable, int uniqueId, long limit, String user, String tableName) {
    super(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
  }

  @Override
  protected boolean isErrorFatal() {
    return false;
  }

  @Override
  protected boolean impersonateExecution() {
    return ConfSecurityOptions.IMPERSONATION.getBoolean();
  }

  LinePattern buildLinePattern() {
    String prefix = context.getPrefix();
    String suffix = context.getParams().getDataSuffix();
    int nbFields = computeFieldNumbers();

    // the line we will build
    String[] stringPattern = new String[nbFields];

    // put the suffix
    int suffixLength = 0;
    if (!suffix.isEmpty()) {
      String[] srow = suffix.split(context.getSeparator());
      suffixLength = srow.length;
      System.arraycopy(srow, 0, stringPattern, nbFields - suffixLength, suffixLength);
    }

    // put the prefix
    int start = 0;
    if (!prefix.isEmpty()) {
      String[] trow = prefix.split(context.getSeparator());
      System.arraycopy(trow, 0, stringPattern, 0, trow.length);
      start = trow.length;
    }

    // convert to best native Object
    Object[] objectPattern = new Object[nbFields];
    Arrays.fill(objectPattern, Constants.NULL_VALUE);

    int i = 0;
    for (Field field : vTable.getFields()) {
      if (!field.isCalculatedField()) {
        if (nbFields <= i) {
          break;
        }
        objectPattern[i] = convertValue(field, stringPattern[i]);
        i++;
      }
    }

    int expectedReadLength = objectPattern.length - start - suffixLength;

    return new LinePattern(objectPattern, start, suffixLength, expectedReadLength);
  }

  Object[] buildLine(LinePattern linePattern, Object[] readLine) {
    Object[] pattern = linePattern.pattern();
    Object[] line = Arrays.copyOf(pattern, pattern.length);

    int i = 0;
    for (Field field : vTable.getFields()) {
      if (!field.isCalculatedField()) {
        // inside the prefix, keep the pattern values
        if (linePattern.prefixLength() > i) {
          i++;
          continue;
        }

        // fill in the read values
        int readLineIndex = i - linePattern.prefixLength();
        if (readLine.length <= readLineIndex) {
          break;
        }
        line[i] = convertValue(field, readLine[readLineIndex]);
        i++;
      }
    }
    return line;
  }

  Object[] buildLine(LinePattern linePattern, GetValueFunction getValueFunction, int valueCount) throws IOException {
    Object[] pattern = linePattern.pattern();
    Object[] line = Arrays.copyOf(pattern, pattern.length);

    int i = 0;
    for (Field field : vTable.getFields()) {
      if (!field.isCalculatedField()) {
        // inside the prefix, keep the pattern values
        if (linePattern.prefixLength() > i) {
          i++;
          continue;
        }

        // fill in the read values
        int readLineIndex = i - linePattern.prefixLength();
        if (valueCount <= readLineIndex) {
          break;
        }
        line[i] = convertValue(field, getValueFunction.getValue(readLineIndex));
        i++;
      }
    }
    return line;
  }

  private Object convertValue(Field field, Object value) {
    try {
      // get the object from the file
      Object extractedObject = extractValueFromNativeType(field, value);

      // if string, execute escaping on null char \u0000
      Object escapedValue;
      if (Field.Type.STRING == field.getType() && (null != extractedObject)) {
        escapedValue = ParserUtils.escapeNullChar(extractedObject.toString());
      } else {
        escapedValue = extractedObject;
      }

      // extract real value
      return valueConverter.extractValue(field, escapedValue, false);
    } catch (Exception e) {
      // report the table and field in error
      throw new LoadColumnException(vTable.getName(), field.getName(), e);
    }
  }

  /** Cast the input value into a supported native type and extract the value */
  abstract Object extractValueFromNativeType(Field field, Object value);

  static class LinePattern {
    private final Object[] pattern;
    private final int prefixLength;
    private final int suffixLength;
    private final int expectedReadLength;

    LinePattern(Object[] pattern, int prefixLength, int suffixLength, int expectedReadLength) {
      this.pattern = pattern;
      this.prefixLength = prefixLength;
      this.suffixLength = suffixLength;
      this.expectedReadLength = expectedReadLength;
    }

    Object[] pattern() {
      return pattern;
    }

    int prefixLength() {
      return prefixLength;
    }

    int suffixLength() {
      return suffixLength;
    }

    int expectedReadLength() {
      return expectedReadLength;
    }
  }

  interface GetValueFunction {
    Object getValue(int index) throws IOException;
  }
}
