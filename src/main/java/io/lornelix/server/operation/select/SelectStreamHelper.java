/*
 * Reads rows that arrive as a binary stream in select-column order. Strings are zero-terminated
 * UTF-8 bytes, and longs and doubles are fixed-width DataInputStream values. readLine turns a row
 * into column objects. readAllDimensions and readSelectDimensions instead build a key in which
 * every value is text followed by a zero byte, the layout SelectResultComputer splits apart.
 */
package io.lornelix.server.operation.select;

import io.lornelix.ConvertUtils;
import io.lornelix.collection.ArrayByte;
import io.lornelix.server.Request;
import io.lornelix.server.RequestHelper;
import io.lornelix.tree.SQL;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
class SelectStreamHelper {

  static Object[] readLine(Request request, DataInputStream dataInputStream, ArrayByte buf) throws IOException {
    SQL sql = request.getSql();
    Object[] line = new Object[sql.getSelectLength()];
    for (int n = 0; n < sql.getSelectLength(); n++) {
      switch (sql.getSelectType(n)) {
        case STRING:
          line[n] = RequestHelper.getObject(request, readStr(dataInputStream, buf), n);
          break;
        case LONG:
          line[n] = RequestHelper.getObject(request, dataInputStream.readLong(), n);
          break;
        case DOUBLE:
          line[n] = RequestHelper.getObject(request, dataInputStream.readDouble(), n);
          break;
      }
    }
    return line;
  }

  static ArrayByte readAllDimensions(Request request, DataInputStream dataInputStream) throws IOException {
    SQL sql = request.getSql();
    // The starting capacity is never more than 8 bytes, and is 0 for a statement with no columns.
    ArrayByte dim = new ArrayByte().init(Math.min(8, sql.getSelectLength() * 8));
    for (int n = 0; n < sql.getSelectLength(); n++) {
      readDimValue(dim, sql.getSelectType(n), dataInputStream);
    }
    return dim.cloneAndCompact();
  }

  /**
   * Only dimension columns are read, so the stream must carry just those values; a non-dimension
   * column consumes no bytes here.
   */
  static ArrayByte readSelectDimensions(Request request, DataInputStream dataInputStream) throws IOException {
    SQL sql = request.getSql();
    ArrayByte dim = new ArrayByte().init(Math.min(8, sql.getSelectLength() * 8));
    for (int n = 0; n < sql.getSelectLength(); n++) {
      if (sql.getSelectDim(n)) {
        readDimValue(dim, sql.getSelectType(n), dataInputStream);
      }
    }
    return dim.cloneAndCompact();
  }

  private static void readDimValue(ArrayByte dim, SQL.Type type, DataInputStream dataInputStream) throws IOException {
    switch (type) {
      case STRING:
        addStr(dataInputStream, dim);
        break;
      case LONG: {
        long l = dataInputStream.readLong();
        // Numbers go into the key as text, so every key is a run of zero-terminated strings.
        dim.add(ConvertUtils.longToStr(l));
        break;
      }
      case DOUBLE: {
        double d = dataInputStream.readDouble();
        dim.add(ConvertUtils.doubleToStr(d));
        break;
      }
    }
    // each dimension value is zero-terminated
    dim.add((byte) 0);
  }

  /**
   * Resets the caller's buffer before each string so one buffer serves a whole row.
   */
  private static String readStr(DataInputStream dataInputStream, ArrayByte buf) throws IOException {
    buf.size = 0;
    addStr(dataInputStream, buf);
    return new String(buf.get, 0, buf.size, StandardCharsets.UTF_8);
  }

  private static void addStr(DataInputStream dataInputStream, ArrayByte buf) throws IOException {
    // Reading stops at a zero byte, or at end of stream where read() returns -1. Bytes 128 to 255
    // come back as positive ints and are kept.
    for (int c; 0 < (c = dataInputStream.read()); ) {
      buf.add((byte) c);
    }
  }

}
