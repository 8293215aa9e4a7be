/*
 * Maps each privilege name to its integer value in PrivilegeEntryPoint and looks names up
 * case-insensitively; the last two constants are combined masks.
 */
package io.lornelix.admin.privilege;

/**
 * Mapping between privileges bitmask and names
 */
public enum PrivilegeNames {
    SELECT(PrivilegeEntryPoint.SELECT),
    INSERT(PrivilegeEntryPoint.INSERT),
    DELETE(PrivilegeEntryPoint.DELETE),
    UPDATE(PrivilegeEntryPoint.UPDATE),
    OWNER(PrivilegeEntryPoint.OWNER),
    MONITOR_QUERIES(PrivilegeEntryPoint.MONITOR_QUERIES),
    MONITOR_ADMIN(PrivilegeEntryPoint.MONITOR_ADMIN),
    MONITOR_ANALYZER(PrivilegeEntryPoint.MONITOR_ANALYZER),
    MONITOR_LOG(PrivilegeEntryPoint.MONITOR_LOG),
    /**
     * 960 is 64+128+256+512, every monitor bit.
     */
    MONITOR_ALL(PrivilegeEntryPoint.MONITOR_ALL),
    /**
     * 15 is 1+2+4+8, so OWNER (16) is excluded.
     */
    ALL(PrivilegeEntryPoint.ALL);

    private final int value;

    PrivilegeNames(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }


    public static PrivilegeNames getByName(String s) {
        for (PrivilegeNames p : PrivilegeNames.values()) {
            if (p.name().equalsIgnoreCase(s)) {
                return p;
            }
        }
        // A null or unmatched name yields null instead of throwing.
        return null;
    }

}
