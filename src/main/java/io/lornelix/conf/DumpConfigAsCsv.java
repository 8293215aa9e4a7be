/*
 * Writes a CSV reference of all configuration options. For each listed class it takes the fields
 * declared with type ConfOption and builds one twelve-column row from the option itself and, if
 * present, its Documentation annotation. All rows are sorted by category, sub-category and key,
 * then written after a header row. The Deprecates column is filled by reverse lookup in the
 * renamed and migrated tables of DeprecatedProperties.
 */
package io.lornelix.conf;

import com.opencsv.CSVWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public class DumpConfigAsCsv {

    private static final Comparator<String[]> CATEGORY_COMPARATOR = Comparator.comparing(line -> line[0]);
    private static final Comparator<String[]> SUB_CATEGORY_COMPARATOR = Comparator.comparing(line -> line[1]);
    private static final Comparator<String[]> KEY_COMPARATOR = Comparator.comparing(line -> line[2]);
    /**
     * Fields without a Documentation annotation keep an empty category and sub-category, so their
     * rows sort before every categorized row.
     */
    private static final Comparator<String[]> LINE_COMPARATOR = CATEGORY_COMPARATOR.thenComparing(SUB_CATEGORY_COMPARATOR).thenComparing(KEY_COMPARATOR);

    /**
     * The column order here fixes the array indexes used by both fillLine methods; inserting a
     * column means shifting those indexes too.
     */
    private static final String[] HEADER = new String[]{
            "Category", "Sub-Category", "Key", "Type", "Default Value", "Required", "Dynamic",
            "Possible Values", "Deprecates", "Deprecated Since", "Visible In Show Config", "Description"
    };

    private static final Class<?>[] CONFIG_CLASSES = new Class<?>[]{
            ConfAnalyserOptions.class, ConfBaseOptions.class, ConfDatavizOptions.class, ConfHistoryOptions.class, ConfJdbcOptions.class,
            ConfLimitOptions.class, ConfMonitoringOptions.class, ConfNetworkOptions.class, ConfOtherOptions.class, ConfQueryOptions.class,
            ConfSecurityOptions.class, ConfSpillOptions.class, ConfStorageOptions.class, ConfWebOptions.class, ConfYarnOptions.class,

            WarehouseConfiguration.class,
            DriversConfiguration.class
    };

    /**
     * Maps old key to new key. The renamed and migrated tables share no key, so putAll overwrites
     * nothing.
     */
    private static final Map<String, String> PROPERTY_DEPRECATES = new HashMap<>();

    static {
        PROPERTY_DEPRECATES.putAll(DeprecatedProperties.renamedProperties());
        PROPERTY_DEPRECATES.putAll(DeprecatedProperties.migratedProperties());
    }

    /**
     * A null path writes to standard output instead of a file.
     */
    public static void dump(String outputPath) throws IOException {
        try (
                OutputStream outputStream = null == outputPath ? System.out : new FileOutputStream(outputPath);
                CSVWriter csvWriter = new CSVWriter(new OutputStreamWriter(outputStream))
        ) {
            csvWriter.writeNext(HEADER);
            Arrays.stream(CONFIG_CLASSES)
                    .flatMap(DumpConfigAsCsv::generateLines)
                    .sorted(LINE_COMPARATOR)
                    .forEach(csvWriter::writeNext);
        }
    }

    private static Stream<String[]> generateLines(Class<?> clazz) {
        // Only fields whose declared type is exactly ConfOption qualify, and inherited fields are
        // not scanned.
        return Arrays.stream(clazz.getDeclaredFields())
                .filter(field -> ConfOption.class == field.getType())
                .map(field -> buildLine(clazz, field));
    }

    private static String[] buildLine(Class<?> clazz, Field field) {
        final String[] line = new String[HEADER.length];
        // Pre-filling with empty strings keeps the Documentation columns blank rather than null
        // when the field has no annotation.
        Arrays.fill(line, "");

        final ConfOption confOption = retrieveConfOption(clazz, field);
        fillLine(line, confOption);

        final Documentation documentation = field.getAnnotation(Documentation.class);
        if (null != documentation) {
            fillLine(line, documentation);
        }

        return line;
    }

    private static ConfOption retrieveConfOption(Class<?> clazz, Field field) {
        try {
            // Passing the Class as the target only works for static fields, where the target
            // argument is ignored.
            return (ConfOption) field.get(clazz);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void fillLine(String[] line, ConfOption confOption) {
        line[2] = confOption.getKey();
        // Options flagged to hide their value show a mask in the Default Value column instead of
        // the real default.
        final Object defaultValue = confOption.isNoValueInShowConfig() ? "*****" : confOption.getDefaultValue();
        line[4] = null == defaultValue ? "" : String.valueOf(defaultValue);
        line[6] = String.valueOf(ConfOptions.isDynamic(confOption));
        line[8] = String.join(",", retrieveDeprecates(confOption));
        line[10] = String.valueOf(confOption.isVisibleInShowConfig());
        line[11] = confOption.getDescription();
    }

    private static void fillLine(String[] line, Documentation documentation) {
        line[0] = documentation.category();
        line[1] = documentation.subCategory();
        line[3] = documentation.type().getSimpleName().toLowerCase();
        line[5] = String.valueOf(documentation.required());
        line[7] = String.join(",", documentation.possibleValues());
        line[9] = documentation.deprecatedSince();
    }

    /**
     * Collects every old key whose target equals this option's key. For the RESULT_MAX key that
     * gives both limit.select and result.max_size, in HashMap iteration order, which is not fixed.
     */
    private static String[] retrieveDeprecates(ConfOption confOption) {
        return PROPERTY_DEPRECATES.entrySet().stream()
                .filter(entry -> confOption.getKey().equals(entry.getValue()))
                .map(Map.Entry::getKey)
                .toArray(String[]::new);
    }

}
