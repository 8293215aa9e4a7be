package io.lornelix.server.load;

import io.lornelix.tree.LoadParameters;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class LoadHelper {
    public static final long NO_LIMIT = -1;
    private static final Pattern DIRECTORY_SEPARATOR_PATTERN = Pattern.compile("[/\\\\]");

    private LoadHelper() {
        // helper class
    }

    /**
     * Calculate the limit associated to a load operation
     *
     * @param loadParameters parameter
     * @return limit
     */
    public static long retrieveLimit(LoadParameters loadParameters) {
        String dataSample = loadParameters.getDataSample();

        // A null or empty sample means NO_LIMIT (-1). Any other text must parse as a long, or
        // NumberFormatException propagates.
        return StringUtils.isEmpty(dataSample) ? NO_LIMIT : Long.parseLong(dataSample);
    }

    /**
     * Calculate the prefix row string that can be added at start of the row during load
     *
     * @param loadParameters
     * @param dir
     * @return prefix row string
     */
    public static String getPrefixRow(LoadParameters loadParameters, String dir) {
        return getPrefixRow(loadParameters, dir, null);
    }

    /**
     * Calculate the prefix row string that can be added at start of the row during load
     *
     * @param loadParameters
     * @param dir
     * @param prefix
     * @return prefix row string
     */
    public static String getPrefixRow(LoadParameters loadParameters, String dir, String prefix) {
        // Only path segments containing '=' contribute, with just their value. With separator ",",
        // "a=1/b=2" gives "1,2", and prefix "p" gives "p,1,2".
        int ie;
        boolean first = true;

        if (dir.isEmpty()) {
            return prefix == null ? "" : prefix;
        }

        String dataSep = loadParameters.getDataSep(); // separator
        StringBuilder sb = new StringBuilder();

        if (prefix != null) {
            sb.append(prefix);
        }

        String[] parts = DIRECTORY_SEPARATOR_PATTERN.split(dir);  // split on / or \
        for (String part : parts) {
            if ((ie = part.indexOf('=')) != -1) { // metadata = value
                // Before the first value, the separator is not added again when the prefix already
                // ends with it, so a prefix ending in the separator is not doubled.
                if (!first || (sb.length() > 0 && !sb.toString().endsWith(dataSep))) {
                    sb.append(dataSep);
                }
                first = false;
                sb.append(part.substring(ie + 1));
            }
        }
        return sb.toString();
    }

}
