/*
 * Adapts a java.text.NumberFormat to ValueConverter's floating-point parser interface, so that
 * values follow that format's conventions. Both methods pass the string and the same format
 * instance to DoubleParser.
 */
package io.lornelix.server.load;

import io.lornelix.ValueConverter;
import io.lornelix.util.DoubleParser;

import java.text.NumberFormat;

class NumberFormatFloatingDecimalParser implements ValueConverter.FloatingDecimalParser {

    private final NumberFormat numberFormat;

    NumberFormatFloatingDecimalParser(NumberFormat numberFormat) {
        this.numberFormat = numberFormat;
    }

    @Override
    public float parseFloat(String str) throws NumberFormatException {
        return DoubleParser.parseFloat(str, numberFormat);
    }

    @Override
    public double parseDouble(String str) throws NumberFormatException {
        return DoubleParser.parseDouble(str, numberFormat);
    }
}
