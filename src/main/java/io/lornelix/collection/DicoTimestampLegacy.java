/*
 * Treats the long values of DicoLongLegacy as timestamps and converts them to and from text with
 * TimestampParser.
 */
package io.lornelix.collection;

import io.lornelix.util.TimestampParser;

import java.time.Instant;

public class DicoTimestampLegacy extends DicoLongLegacy {

    public DicoTimestampLegacy(int capacity) {
        super(capacity);
    }

    public DicoTimestampLegacy() {
        super();
    }


    @Override
    public AbstractDico doCopy() {
        DicoTimestampLegacy l = new DicoTimestampLegacy(16);
        l.copy(this);
        return l;
    }

    @Override
    public Str getStr(int id) {
        Instant l = getTimestamp(id);
        // The check is by reference, so only the exact Constants.NULL_INSTANT object that
        // getTimestamp returns is shown as NULL_STR.
        if (l == Constants.NULL_INSTANT) {
            return Constants.NULL_STR;
        }
        return new Str(TimestampParser.formatDateTime(l));
    }

    /**
     * Parse a Str into epoch milliseconds
     */
    @Override
    public long fromStr(Str sword) {
        try {
            // Parsed text becomes epoch milliseconds. Any exception, whether from parsing or from
            // a null sword, leads to Long.MIN_VALUE.
            Instant t = TimestampParser.turnToInstant(sword.toString());
            return t.toEpochMilli();
        } catch (Exception exc) {
            // Do nothing! a null value will be returned
        }
        return Long.MIN_VALUE;
    }

    @Override
    public long fromString(String sword) {
        try {
            // Same path as fromStr, but it takes a String directly, so no Str conversion is
            // needed.
            Instant t = TimestampParser.turnToInstant(sword);
            return t.toEpochMilli();
        } catch (Exception exc) {
            // Do nothing! a null value will be returned
        }
        return Long.MIN_VALUE;
    }
}
