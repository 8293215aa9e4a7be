/*
 * Records what a user may do on an object as a bitmask of operation codes, optionally narrowed per
 * operation to column positions held as ColumnPrivilege entries keyed by the same code. Grants and
 * revokes go through add and remove, which keep the bit and the column entry in step and expand
 * ALL and MONITOR_ALL into their single operations; can reads both back. With column support off,
 * only the bitmask counts. The state round-trips through JSON, and NoPrivilegeOn carries a user
 * with the table or schema and the reason access was refused.
 */
package io.lornelix.admin.privilege;

import io.lornelix.VTable;
import io.lornelix.file.JsonExportable;
import io.lornelix.file.JsonImportable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.json.JsonObject;
import javax.json.stream.JsonGenerator;

public class Privilege implements JsonExportable, JsonImportable<Privilege>
{
    private static final Set<Integer> UNSUPPORTED_COLUMNS_DEFAULT_VALUE = Collections.emptySet();


    /**
     * Bitmask of granted operation codes from PrivilegeEntryPoint; a set bit grants the operation
     * on the whole object unless fields narrows it.
     */
    public int bools;

    /**
     * Column limits per operation code; an operation with no entry here is not narrowed to any
     * column.
     */
    public Map<Integer, ColumnPrivilege> fields = new HashMap<>();

    private boolean supportColumnsPrivilege;

    /**
     * Leaves bools at 0 and column support off until load fills them.
     */
    public Privilege()
    {
    }

    public Privilege(int bools)
    {
        this(bools, true);
    }


    public Privilege(int bools, boolean supportColumnsPrivilege)
    {
        this.bools = bools;
        this.supportColumnsPrivilege = supportColumnsPrivilege;
    }


    /**
     * Stores the map itself, so later add and remove calls change the map passed in.
     */
    public void setFields(Map<Integer, ColumnPrivilege> fields)
    {
        this.fields = fields;
    }

    public void add(int priv)
    {
        add(priv, UNSUPPORTED_COLUMNS_DEFAULT_VALUE);
    }

    /**
     * The bit is set before the column check, so the operation is granted even without column
     * support. With an empty set no entry is made or changed, so an earlier limit stays: after
     * add(SELECT, {2}) then add(SELECT), can(SELECT, {5}) is still false.
     */
    public void add(int priv, Set<Integer>  columns)
    {
        bools |= priv;

        if (!supportColumnsPrivilege)
        {
            return;
        }

        // A combined privilege (ALL or MONITOR_ALL)
        // also grants each of its single operations on the same columns.
        if (priv == PrivilegeEntryPoint.ALL)
        {
            add(PrivilegeEntryPoint.SELECT, columns);
            add(PrivilegeEntryPoint.INSERT, columns);
            add(PrivilegeEntryPoint.DELETE, columns);
            add(PrivilegeEntryPoint.UPDATE, columns);
        }
        if (priv == PrivilegeEntryPoint.MONITOR_ALL)
        {
            add(PrivilegeEntryPoint.MONITOR_ADMIN, columns);
            add(PrivilegeEntryPoint.MONITOR_ANALYZER, columns);
            add(PrivilegeEntryPoint.MONITOR_QUERIES, columns);
            add(PrivilegeEntryPoint.MONITOR_LOG, columns);
        }

        // Merges into the entry for priv, creating it on first use; for ALL the positions end up
        // both under ALL and under each single operation.
        if (!columns.isEmpty())
        {
            ColumnPrivilege columnPrivilege = fields.get(priv);
            if (columnPrivilege == null)
            {
                columnPrivilege = new ColumnPrivilege(priv);
                fields.put(priv, columnPrivilege);
            }
            columnPrivilege.add(columns);
        }
    }

    public void remove(int priv)
    {
        remove(priv, UNSUPPORTED_COLUMNS_DEFAULT_VALUE);
    }

    /**
     * Without column support the column argument is ignored and only the bit is cleared.
     */
    public void remove(int priv, Set<Integer> columns)
    {
        if (!supportColumnsPrivilege)
        {
            bools &= ~priv;
            return;
        }
        // A combined privilege (ALL or MONITOR_ALL)
        // also revokes each of its single operations on the same columns.
        if (priv == PrivilegeEntryPoint.ALL)
        {
            remove(PrivilegeEntryPoint.SELECT, columns);
            remove(PrivilegeEntryPoint.INSERT, columns);
            remove(PrivilegeEntryPoint.DELETE, columns);
            remove(PrivilegeEntryPoint.UPDATE, columns);
        }
        if (priv == PrivilegeEntryPoint.MONITOR_ALL)
        {
            remove(PrivilegeEntryPoint.MONITOR_ADMIN, columns);
            remove(PrivilegeEntryPoint.MONITOR_ANALYZER, columns);
            remove(PrivilegeEntryPoint.MONITOR_QUERIES, columns);
            remove(PrivilegeEntryPoint.MONITOR_LOG, columns);
        }

        // With column support, an empty set clears the bit and any column entry; otherwise the bit
        // is cleared only when a stored column entry loses its last column.
        if (!columns.isEmpty())
        {
            // If no entry exists for priv nothing changes and the bit stays set. Example: entry
            // SELECT {1, 2}; removing {1} leaves {2} with the bit set, then removing {2} drops the
            // entry and clears the bit.
            ColumnPrivilege columnPrivilege = fields.get(priv);
            if (columnPrivilege != null)
            {
                columnPrivilege.remove(columns);
                // If no column is left, we remove the operation from the bits.
                if (columnPrivilege.getColumns().isEmpty())
                {
                    fields.remove(priv);
                    bools &= ~priv;
                }
            }
        }
        else
        {
            fields.remove(priv);
            bools &= ~priv;
        }
    }


    public boolean can(int priv)
    {
        return can(priv, UNSUPPORTED_COLUMNS_DEFAULT_VALUE);
    }

    /**
     * Any shared bit counts, so a priv made of several bits passes when one of them is granted.
     * Example: bit set and entry {1, 3}: columns {3} gives true, {4} gives false; with no entry
     * any columns give true.
     */
    public boolean can(int priv, Set<Integer> columns)
    {
        boolean asRightOnTable = (bools & priv) > 0;
        if (!asRightOnTable)
        {
            return false;
        }
        else if (!supportColumnsPrivilege)
        {
            return true;
        }
        // Get the associated fields.
        ColumnPrivilege columnPrivilege = fields.get(priv);

        if (columnPrivilege == null)
        {
            return true;
        }

        return columnPrivilege.can(columns);
    }

    public boolean supportColumnsPrivilege()
    {
        return supportColumnsPrivilege;
    }

    /**
     * Compares the same three fields that hashCode hashes, so equal objects hash alike.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Privilege privilege = (Privilege) o;
        return bools == privilege.bools &&
                supportColumnsPrivilege == privilege.supportColumnsPrivilege &&
                Objects.equals(fields, privilege.fields);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(bools, fields, (supportColumnsPrivilege));
    }

    /**
     * Describes a refused access: the user is fixed at construction, while table, schema and
     * reason are set through chained setters returning this object.
     */
    public static class NoPrivilegeOn
    {
        private String user;

        private VTable vTable;
        private String schema;

        private String reason;

        public NoPrivilegeOn(String user)
        {
            this.user = user;
        }

        public String getUser()
        {
            return user;
        }

        public VTable getTable()
        {
            return vTable;
        }

        public NoPrivilegeOn setTable(VTable vTable)
        {
            this.vTable = vTable;
            return this;
        }

        public String getSchema()
        {
            return schema;
        }

        public NoPrivilegeOn setSchema(String schema)
        {
            this.schema = schema;
            return this;
        }

        public String getReason()
        {
            return reason;
        }

        public NoPrivilegeOn setReason(String reason)
        {
            this.reason = reason;
            return this;
        }
    }

    /**
     * Writes name-value pairs only, so the caller must have opened the enclosing JSON object; each
     * operation gets an object named after its code holding the ColumnPrivilege output.
     */
    @Override
    public void save(JsonGenerator gene)
    {
        gene.write("bools", bools);
        gene.write("supportColumnsPrivilege", supportColumnsPrivilege);
        gene.writeStartObject("fields");
        for (Integer fieldKey : fields.keySet())
        {
            gene.writeStartObject(String.valueOf(fieldKey));
            ColumnPrivilege columnPriv = fields.get(fieldKey);
            columnPriv.save(gene);
            gene.writeEnd();
        }
        gene.writeEnd();
    }


    /**
     * Keys entries by the operation stored inside each columnprivilege object, not by the JSON
     * key, and adds them to the map already held.
     */
    @Override
    public Privilege load(JsonObject object)
    {
        bools = object.getInt("bools");
        supportColumnsPrivilege = object.getBoolean("supportColumnsPrivilege");
        JsonObject fieldsJSON = object.getJsonObject("fields");

        for (String operation : fieldsJSON.keySet())
        {
            JsonObject columnsJSON = fieldsJSON.getJsonObject(operation).getJsonObject("columnprivilege");

            ColumnPrivilege columnPrivilege = new ColumnPrivilege();
            columnPrivilege.load(columnsJSON);
            fields.put(columnPrivilege.getOperation(), columnPrivilege);
        }

        return this;
    }

}
