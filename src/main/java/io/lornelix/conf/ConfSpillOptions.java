/*
 * Declares the spill-to-disk options and the setters that apply changes to them. Every setter here
 * stores the new value with setOverride and then calls SpillMapFactory.optionsChange, so the
 * factory is notified after each stored change. The enable and path setters run a check first, and
 * the enable check throws before anything is stored. The purgatory size and disk element count are
 * declared with bounds 0..Integer.MAX_VALUE through the builder, and the statistics threshold has
 * no setter but is marked dynamic.
 */
package io.lornelix.conf;

import io.lornelix.server.spill.SpillMapFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfSpillOptions {
    private static final Logger LOGGER = LogManager.getLogger(ConfSpillOptions.class);
    @Documentation(category = "Spill To Disk", type = boolean.class)
    public static final ConfOption SPILL_ENABLE = new ConfOption(
            "spill.enable",
            true,
            "Enable spill to disk.",
            v -> updateEnable(v)
    );

    @Documentation(category = "Spill To Disk", type = double.class)
    public static final ConfOption SPILL_MEMORY_SIZE = new ConfOption(
            "spill.memory.size.mb",
            512L,
            "Maximum size (in Mb) in memory before spilling result on disk.",
            v -> updateSpillMemorySize(v)
    );
    @Documentation(category = "Spill To Disk", type = Integer.class)
    public static final ConfOption SPILL_PURGATORY_SIZE = new ConfOption.ConfOptionBuilder(
            "spill.disk.purgatory.size",
            1000L,
            "Number of line allowed in purgatory.")
            .withVisibleInShowConfig(false)
            .withMin(0L)
            .withMax((long) Integer.MAX_VALUE)
            .withSetter(v -> updatePurgatory(v))
            .build();
    @Documentation(category = "Spill To Disk", type = Integer.class)
    public static final ConfOption SPILL_DISK_MAX_ELEMENT = new ConfOption.ConfOptionBuilder(
            "spill.disk.max.element",
            5000000,
            "Maximum number of elements to put on the disk")
            .withVisibleInShowConfig(false)
            .withMin(0L)
            .withMax((long) Integer.MAX_VALUE)
            .withSetter(v -> updateDiskMaxElement(v))
            .build();

    /**
     * The default path comes from ConfBaseOptions.buildTemporaryPath and is evaluated once, when
     * this class is initialized.
     */
    @Documentation(category = "Spill To Disk", type = String.class)
    public static final ConfOption SPILL_DISK_PATH = new ConfOption(
            "spill.disk.path",
            ConfBaseOptions.buildTemporaryPath("indexima-cache"),
            "Path where spill to disk occurs.",
            ConfSpillOptions::updatePath
    );

    /**
     * Hidden debug switch; its setter forwards each change to SpillMapFactory like the other
     * options.
     */
    @Documentation(category = "Spill To Disk", type = boolean.class)
    public static final ConfOption SPILL_STATISTICS = new ConfOption.ConfOptionBuilder(
            "debug.spill.statistics.enable",
            false,
            "Print statistic at the end of a request / query about map utilization"
    )
            .withVisibleInShowConfig(false)
            .withSetter(v -> updateStats(v))
            .build();

    /**
     * No setter is attached, so a change is stored without any call to
     * SpillMapFactory.optionsChange.
     */
    @Documentation(category = "Spill To Disk", type = long.class)
    public static final ConfOption SPILL_STATISTICS_THRESHOLD = new ConfOption.ConfOptionBuilder(
            "debug.spill.statistics.threshold",
            1000,
            "Store statistic each X threshold to avoid overhead from getting time"
    )
            .withVisibleInShowConfig(false)
            .withDynamic(true)
            .build();

    /**
     * The support check runs only when enabling, so "true" is refused while
     * SpillMapFactory reports the last checked path as unsupported. Throwing before setOverride
     * leaves the stored value and the factory untouched.
     */
    public static void updateEnable(String value) {
        if (value != null && Boolean.parseBoolean(value.trim()) && !SpillMapFactory.isLastCheckedSupported()) {
            throw new IllegalArgumentException("Current " + SPILL_DISK_PATH.getKey() + " is not supported.");
        }
        SPILL_ENABLE.setOverride(value);
        SpillMapFactory.optionsChange();
    }

    /**
     * The value is in MB, and bytes are computed only for the warning. The threshold is 10 GB,
     * which is 10240 MB. For example, 20480 MB gives 21474836480 bytes, so the warning is logged.
     * The value is parsed before it is stored, so a non-numeric value leaves the option and the
     * factory untouched.
     */
    private static void updateSpillMemorySize(String value) {
        double bytes = Double.parseDouble(value) * 1024 * 1024;
        SPILL_MEMORY_SIZE.setOverride(value);
        // 10 * 1024 * 1024 is 10485760, which fits in an int, and multiplying by 1024L widens to
        // long, giving 10737418240 without overflow.
        if (bytes > 10 * 1024 * 1024 * 1024L) {
            LOGGER.warn("You are gonna use a maximum of more than 10GB of memory before spilling result on disk (spill.memory.size.mb)");
        }
        SpillMapFactory.optionsChange();
    }

    /**
     * Runs the factory's path check on the new value before storing it, so if that check throws,
     * SPILL_DISK_PATH keeps its old value and the factory is not notified.
     */
    public static void updatePath(String value) {

        SpillMapFactory.checkPathAsSpillPath(value);
        SPILL_DISK_PATH.setOverride(value);
        SpillMapFactory.optionsChange();
    }

    /**
     * Stores the string as given without parsing it here, then notifies the factory; the purgatory
     * and disk element setters below follow the same two steps.
     */
    public static void updateStats(String value) {
        SPILL_STATISTICS.setOverride(value);
        SpillMapFactory.optionsChange();
    }

    public static void updatePurgatory(String value) {
        SPILL_PURGATORY_SIZE.setOverride(value);
        SpillMapFactory.optionsChange();
    }

    public static void updateDiskMaxElement(String value) {
        SPILL_DISK_MAX_ELEMENT.setOverride(value);
        SpillMapFactory.optionsChange();
    }

}
