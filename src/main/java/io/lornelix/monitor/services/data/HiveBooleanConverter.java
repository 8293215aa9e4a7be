package io.lornelix.monitor.services.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts the numeric values of columns typed BOOLEAN in the schema to booleans (non-zero is true).
 */
public class HiveBooleanConverter {

    /**
     * Mutates the row arrays in place. A null cell in a BOOLEAN column stays null; a non-Number cell throws.
     * intValue truncates, so 2 becomes true and 0.7 becomes 0, which is false.
     */
    public static void convert(String[][] schema, List<Object[]> rows) {
        List<Integer> boolPosition = findBooleanColumn(schema);
        if (boolPosition.isEmpty()) {
            return;
        }

        for (Object[] row : rows) {
            for (int pos : boolPosition) {
                if (row[pos] != null) {
                    row[pos] = (((Number) row[pos]).intValue() != 0);
                }
            }
        }
    }


    /**
     * The type match ignores case. Indexes are returned in column order, and the list is empty
     * when there is no BOOLEAN column.
     */
    private static List<Integer> findBooleanColumn(String[][] schema) {
        List<Integer> boolPosition = new ArrayList<>();
        for (int i = 0; i < schema.length; i++) {
            if ("BOOLEAN".equalsIgnoreCase(schema[i][1])) {
                boolPosition.add(i);
            }
        }
        return boolPosition;
    }
}
