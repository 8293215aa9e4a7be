/*
 * Strips quote characters from field names. unQuoteFieldName removes only backticks, while
 * unQuoteAny also removes single and double quotes; both can trim the result. Blank input, null
 * included, is returned unchanged.
 */
package io.lornelix.util;

import org.apache.commons.lang3.StringUtils;

public class FieldEscaper {

    private FieldEscaper() {
    }

    public static String unQuoteFieldName(String field) {
        return unQuoteFieldName(field, false);
    }

    public static String unQuoteFieldName(String field, boolean trim){
        if(StringUtils.isBlank(field)) {
            return field;
        }
        // Every backtick is removed wherever it appears, so "`a`.`b`" becomes "a.b".
        field = field
                .replaceAll("`", "");
        if(trim){
            field = field.trim();
        }
        return field;
    }

    public static String unQuoteAny(String field) {
        return unQuoteAny(field, false);
    }
    public static String unQuoteAny(String field, boolean trim){
        if(StringUtils.isBlank(field)) {
            return field;
        }
        field = field
                .replaceAll("`", "")
                .replaceAll("\"", "")
                .replaceAll("'", "");
        if(trim){
            field = field.trim();
        }
        return field;
    }

}
