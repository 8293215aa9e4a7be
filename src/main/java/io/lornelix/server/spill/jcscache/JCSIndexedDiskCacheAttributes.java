package io.lornelix.server.spill.jcscache;

import io.lornelix.conf.ConfSpillOptions;

import org.apache.commons.jcs.auxiliary.disk.behavior.IDiskCacheAttributes;
import org.apache.commons.jcs.auxiliary.disk.indexed.IndexedDiskCacheAttributes;

/**
 * Disk cache attributes taken from the spill options instead of a configuration file.
 */
public class JCSIndexedDiskCacheAttributes extends IndexedDiskCacheAttributes {

    public JCSIndexedDiskCacheAttributes() {
        int maxPurgatorySize = ConfSpillOptions.SPILL_PURGATORY_SIZE.getInt();
        int maxKeySize = ConfSpillOptions.SPILL_DISK_MAX_ELEMENT.getInt();
        String diskPath = ConfSpillOptions.SPILL_DISK_PATH.getString();

        super.setDiskPath(diskPath);
        // Don't optimize the disk files on shutdown.
        super.setOptimizeOnShutdown(false);
        // Maximum number of keys kept on disk.
        super.setMaxKeySize(maxKeySize);
        // The disk limit counts elements rather than bytes.
        super.setDiskLimitType(IDiskCacheAttributes.DiskLimitType.COUNT);
        // Becomes the permit count of the purgatory semaphore in
        // JCSIndexedDiskCache.initPurgatory.
        super.setMaxPurgatorySize(maxPurgatorySize);

    }

}
