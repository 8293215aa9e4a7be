/*
 * Writes a starter configuration file in properties syntax. It starts with a short comment header
 * and the cluster name option, followed by the base, path and YARN option groups. Each option is
 * written as a comment line with its description, then key = default. Groups are separated by two
 * lines that each hold a single space.
 */
package io.lornelix.conf;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public class DumpTemplate {
    /**
     * Options in the order they are written in the base section of the template.
     */
    public static final ConfOption[] BASE_OPTIONS = new ConfOption[]{
            ConfBaseOptions.NODES_REQUESTED,
            ConfBaseOptions.NODES_CONNECT_MIN_NODES,
            ConfBaseOptions.WAREHOUSE,
            ConfStorageOptions.PARTITIONS,
            ConfBaseOptions.CORES,
            ConfQueryOptions.QUERIES
    };

    public static final ConfOption[] PATH_OPTIONS = new ConfOption[]{
            ConfHistoryOptions.LOG_DIR,
            ConfHistoryOptions.HIVE_LOG_DIR,
            ConfHistoryOptions.HISTORY_DIR,
            ConfHistoryOptions.HISTORY_EXPORT
    };

    public static final ConfOption[] SPILL_OPTIONS = new ConfOption[]{
            ConfSpillOptions.SPILL_ENABLE,
            ConfSpillOptions.SPILL_MEMORY_SIZE,
            ConfOtherOptions.CACHE_MB
    };

    public static final ConfOption[] LIMIT_OPTIONS = new ConfOption[]{
            ConfLimitOptions.RESULT_MAX,
            ConfLimitOptions.GLOBAL_RESULT_MAX,
            ConfLimitOptions.INDEX_MAX_MEM,
            ConfLimitOptions.TABLE_MAX_MEM
    };

    public static final ConfOption[] YARN_OPTIONS = new ConfOption[]{
            ConfYarnOptions.RESOURCE_MANAGER,
            ConfYarnOptions.DIRECTORY,
            ConfYarnOptions.NAME,
            ConfYarnOptions.MEMORY
    };

    /**
     * A null path writes to standard output; otherwise the file is created or overwritten.
     */
    public static void dump(final String outputPath) throws IOException {
        try (
                OutputStream outputStream = (outputPath == null ? System.out : new FileOutputStream(outputPath));
                PrintWriter pw = new PrintWriter(outputStream)
        ) {
            pw.println("#");
            pw.println("# See documentation https://docs.acmedata.example/latest/standalone-deployment/references/configuration-files/lornelix-conf ");
            pw.println("#");
            pw.println(" ");

            // CLUSTER NAME
            writeOption(pw, ConfBaseOptions.CLUSTER_NAME);

            pw.println(" ");
            pw.println(" ");

            for (ConfOption opt : BASE_OPTIONS) {
                writeOption(pw, opt);
            }

            pw.println(" ");
            pw.println(" ");

            for (ConfOption opt : PATH_OPTIONS) {
                writeOption(pw, opt);
            }

            pw.println(" ");
            pw.println(" ");

            for (ConfOption opt : YARN_OPTIONS) {
                writeOption(pw, opt);
            }

        }
    }

    private static void writeOption(PrintWriter w, ConfOption option) throws IOException {
        writeOption(w, option, false);
    }

    /**
     * With doComment true, the assignment line itself is prefixed with #, leaving the option
     * documented but inactive. The default is appended by string concatenation, so a null default
     * appears as the word null.
     */
    private static void writeOption(PrintWriter w, ConfOption option, boolean doComment) throws IOException {
        w.println("# " + option.getDescription());
        if (doComment) {
            w.println("# " + option.getKey() + " = " + option.getDefaultValue());
        } else {
            w.println(option.getKey() + " = " + option.getDefaultValue());
        }
    }

}
