package io.lornelix.tree.func;

import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.ValStr;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * UNHEX(str): the inverse of {@link io.lornelix.tree.func.Hex}. Each pair of hexadecimal digits of
 * the operand becomes one byte of the result ("4142" gives "AB"). A null operand, an odd number of
 * digits or a character that is not a hexadecimal digit gives NULL.
 */
public class Unhex extends FuncTree {

  @Override
  public Str evalStr(Line arg) {
    Str str = ops[0].evalStr(arg);
    if (str == null || ValStr.NULL.equals(str)) {
      return ValStr.NULL;
    }
    try {
      return new Str(Hex.decodeHex(str.toString()));
    } catch (DecoderException e) {
      return ValStr.NULL;
    }
  }

  /**
   * The decoded bytes read as a big-endian unsigned number ("0102" gives 258), NULL
   * (Long.MIN_VALUE) when the operand does not decode.
   */
  @Override
  public long evalLong(Line arg) {
    Str str = evalStr(arg);
    if (ValStr.NULL.equals(str)) {
      return Long.MIN_VALUE;
    }
    long v = 0;
    for (int i = 0; i < str.length(); i++) {
      v = (v << 8) | (str.byteAt(i) & 0xFF);
    }
    return v;
  }

  @Override
  public SQL.Type getType() {
    return SQL.Type.STRING;
  }

  @Override
  public void visit(ConverterVisitor visitor) {
    // Operands are rendered only when the converter asks for them, as for the other functions.
    if (visitor.visit(this)) {
      for (io.lornelix.tree.Tree op : ops) {
        if (op != null) {
          op.visit(visitor);
        }
      }
    }
  }
}
