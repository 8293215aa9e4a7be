/*
 * String constant that keeps the same text both as a Str and as a String; the constructors and
 * setStr set the two together. Casts parse the String: failed numeric parses give ValNum's null
 * sentinels, a failed timestamp parse gives Constants.NULL_INSTANT, and booleans follow
 * Boolean.parseBoolean. Source output wraps the text in single quotes after Hive's
 * escapeSQLString, or writes bare NULL when the Str is the null marker.
 */
package io.lornelix.tree;

import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.util.TimestampParser;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.apache.hadoop.hive.ql.parse.BaseSemanticAnalyzer;

/**
 * This class is used to represent a string
 */
public class ValStr extends Constant {
    /**
     * The literal text NULL, which Tree.evalStr also returns as its fallback.
     */
    public static final Str NULL = new Str("NULL");
    public static final String NULL_STRING = ValStr.NULL.toString();
    public static final String EMPTY_STRING = "";
    public static final Str EMPTY = new Str(EMPTY_STRING);

    /**
     * Text forms of ValNum's numeric null sentinels.
     */
    public static final Str STR_NULL_LONG = new Str(String.valueOf(Long.MIN_VALUE));

    public static final Str STR_NULL_DOUBLE =
            new Str(String.valueOf(Double.NaN));

    private Str str;
    private String strValue;

    /**
     * Leaves str and strValue null until setStr is called.
     */
    public ValStr() {
    }

    /**
     * Constructor for the ValStr object
     *
     * @param str String to use
     */
    public ValStr(Str str) {
        this.strValue = str.toString();
        this.str = str;
    }

    public ValStr(String strValue) {
        this.str = new Str(strValue);
        this.strValue = strValue;
    }

    public void setStr(String strValue) {
        this.strValue = strValue;
        this.str = new Str(strValue);
    }

    public String getValue() {
        return strValue;
    }

    @Override
    public SQL.Type getType() {
        return SQL.Type.STRING;
    }

    @Override
    public Str evalStr(Line line) {
        return str;
    }

    @Override
    public long evalLong(Line line) {
        return castToLong();
    }

    @Override
    public double evalDouble(Line line) {
        return castToDouble();
    }

    @Override
    public Instant evalTimestamp(Line line) {
        return castToInstant(true);
    }

    @Override
    public void visit(ConverterVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void getSource(StringBuilder sb, SourceGeneration generation) {
        if (Constants.isNullValue(this.str)) {
            sb.append("NULL");
        }
        else {
            sb.append('\'');
            // Escaping goes through Hive's escapeSQLString, so quotes and special characters
            // inside the value do not end the literal.
            sb.append(BaseSemanticAnalyzer.escapeSQLString(str.toString()));
            sb.append('\'');
        }
    }

    @Override
    public void getSourceLowerCase(StringBuilder sb, String fromtableName) {
        if (Constants.isNullValue(this.str)) {
            sb.append("NULL");
        }
        else {
            sb.append('\'');

            // Lower-cases the text before escaping, so values differing only in case render the
            // same.
            sb.append(BaseSemanticAnalyzer.escapeSQLString(str.toString().toLowerCase()));
            sb.append('\'');
        }
    }

    @Override
    public Str castToString() {
        return str;
    }

    @Override
    public long castToLong() {
        try {
            // Accepts integer text only: "12" gives 12, while "12.5" or "abc" give NULL_LONG.
            return Long.parseLong(strValue);
        }
        catch (NumberFormatException e) {
            return ValNum.NULL_LONG;
        }
    }

    @Override
    public double castToDouble() {
        try {
            // Accepts anything Double.parseDouble does, e.g. "1e3" gives 1000.0; unparsable text
            // gives NaN.
            return Double.parseDouble(strValue);
        }
        catch (NumberFormatException e) {
            return ValNum.NULL_DOUBLE;
        }
    }

    @Override
    public Instant castToInstant(boolean isDateTime) {
        try {
            Instant t = TimestampParser.turnToInstant(strValue);
            // Any exception from parsing yields NULL_INSTANT. When isDateTime is false, the
            // instant is truncated to whole days.
            return isDateTime ? t : TimestampParser.truncatedTo(t, ChronoUnit.DAYS);
        }
        catch (Exception exc) {
            return Constants.NULL_INSTANT;
        }
    }

    @Override
    public boolean castToBoolean() {
        // Only "true", in any letter case, gives true; "1" or "yes" give false.
        return Boolean.parseBoolean(strValue);
    }

}
