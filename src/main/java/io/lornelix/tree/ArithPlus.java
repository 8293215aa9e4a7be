/*
 * Addition that doubles as string concatenation: the long path propagates a Long.MIN_VALUE
 * sentinel, and evalStr returns the numeric sum as text for LONG or DOUBLE types and joins both
 * operand strings for any other type.
 */
package io.lornelix.tree;

import io.lornelix.collection.ArrayByte;
import io.lornelix.collection.Str;

public class ArithPlus extends Arith {
    @Override
    public long evalLong(Line line) {
        long v1 = op1.evalLong(line);
        long v2 = op2.evalLong(line);
        if ((v1 == Long.MIN_VALUE) || (v2 == Long.MIN_VALUE))
            return Long.MIN_VALUE;
        return v1 + v2;
    }

    @Override
    public double evalDouble(Line line) {
        return op1.evalDouble(line) + op2.evalDouble(line);
    }

    @Override
    public Str evalStr(Line line) {
        // getType comes from both operands, so numeric sums print through String.valueOf, e.g. 1.5
        // + 2 as DOUBLE gives "3.5".
        switch (getType()) {
            case LONG:
                return new Str(String.valueOf(evalLong(line)));
            case DOUBLE:
                return new Str(String.valueOf(evalDouble(line)));
        }

        // We must concatenate op1 and op2
        Str first = op1.evalStr(line);
        Str second = op2.evalStr(line);
        // The buffer is sized to both lengths, e.g. "ab" and "cde" need 5 bytes, and the result
        // wraps its bytes from 0 to size.
        ArrayByte res = new ArrayByte().init(first.length() + second.length());
        res.add(first);
        res.add(second);
        return new Str(res.get, 0, res.size);
    }

    @Override
    public String getName() {
        return "+";
    }
}
