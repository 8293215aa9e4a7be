/*
 * Places a value in one of N equal-width buckets between two bounds, with all four operands read
 * as longs. It returns 0 before the range and N+1 at or past its end. Equal bounds or a
 * non-positive N give Long.MIN_VALUE.
 */
package io.lornelix.tree.func;

import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;

public class Width_bucket extends FuncTree {

    @Override
    public SQL.Type getType() {
        return SQL.Type.LONG;
    }

    @Override
    public long evalLong(Line line) {
        // width_bucket ( expr, min_value, max_value, num_buckets )
        // width_bucket ( 25, 0, 40, 2 )
        // The result : 2

        long exprValue = ops[0].evalLong(line);
        long minValue  = ops[1].evalLong(line);
        long maxValue  = ops[2].evalLong(line);
        // Equal bounds would make the width zero and the division below undefined.
        if (minValue == maxValue) {
            return Long.MIN_VALUE;
        }
        long numBuckets = ops[3].evalLong(line);
        if (0L >= numBuckets) {
            return Long.MIN_VALUE;
        }
        // if expr < min then return 0
        // if expr >= max then return N+1
        // else return bucket_nb
        if (maxValue > minValue) {
            if (exprValue < minValue) {
                return 0L;
            } else if (exprValue >= maxValue) {
                return numBuckets + 1L;
            } else {
                // Multiplying before dividing keeps integer precision; e.g. expr 9 in 0..40 with 4
                // buckets gives 4*9/40 = 0, plus 1, so bucket 1.
                return numBuckets * (exprValue - minValue) / (maxValue - minValue) + 1L;
            }
        } else {
            // Reversed bounds count buckets downward from min; e.g. expr 30, min 40, max 0, 2
            // buckets gives 2*10/40 = 0, plus 1, so bucket 1. Values above min give 0, and values
            // at or below max give N+1.
            if (exprValue > minValue) {
                return 0L;
            } else if (exprValue <= maxValue) {
                return numBuckets + 1L;
            } else {
                return numBuckets * (minValue - exprValue) / (minValue - maxValue) + 1L;
            }
        }
    }
}
