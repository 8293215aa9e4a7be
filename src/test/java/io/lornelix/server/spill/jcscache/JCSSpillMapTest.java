/*
 * Checks that a JCS-backed spill map can hold more than its memory budget by moving entries to
 * disk. Size, the key set, both getters and putIfAbsent must still see every entry, and clear must
 * leave no file in the spill directory.
 */
package io.lornelix.server.spill.jcscache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.conf.ConfSpillOptions;
import io.lornelix.server.spill.SpillMap;
import io.lornelix.server.spill.SpillMapFactory;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JCSSpillMapTest {

    @TempDir
    Path spillDir;

    @Test
    void keepsItsEntriesPastItsMemorySize() {
        ConfSpillOptions.SPILL_DISK_PATH.setOverride(spillDir.toString());
        ConfSpillOptions.SPILL_MEMORY_SIZE.setOverride("0.01"); // 10486 bytes
        // This is called after both overrides and before create, so the map is built with the
        // test's disk path and memory size.
        SpillMapFactory.optionsChange();
        SpillMap<Integer, String> map = SpillMapFactory.create(SpillMapFactory.Type.JCS_HEAP);
        assertEquals(SpillMapFactory.Type.JCS_HEAP, map.getType()); // not the hash map fallback
        // Each entry counts as its value's length plus 16 bytes for the key.
        map.setSizeEvaluator(new SpillMap.SizeEvaluator<Integer, String>() {
            @Override
            public long getValueSize(Integer key, String value) {
                return value.length();
            }

            @Override
            public long getKeySize(Integer key) {
                return 16;
            }
        });
        String value = "v".repeat(1000);
        // Values run 1001 to 1003 characters, about 1020 counted bytes per entry. So only about
        // ten of the 200 entries fit in 10486 bytes, and the rest must go to disk.
        for (int i = 0; i < 200; i++) {
            map.put(i, value + i);
        }

        assertTrue(map.numberOfEvictionOnDisk() >= 180, "spooled " + map.numberOfEvictionOnDisk());
        assertTrue(map.memoryUsage() < 10486, "in memory " + map.memoryUsage());
        assertEquals(200, map.size());
        assertEquals(200, map.keySet().size());
        for (int i = 0; i < 200; i++) {
            // Both getNoCopy and get must reach values that were moved to disk.
            assertEquals(value + i, map.getNoCopy(i));
            assertEquals(value + i, map.get(i));
        }
        // the key exists on disk or in memory: the stored value wins
        assertEquals(value + 0, map.putIfAbsent(0, "other"));
        assertNull(map.putIfAbsent(200, "new"));

        map.clear();
        assertEquals(0, spillDir.toFile().list().length, "disk files left after clear");
    }
}
